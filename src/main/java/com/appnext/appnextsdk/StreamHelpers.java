package com.appnext.appnextsdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamHelpers {

	/**
	 * Skips all the bytes asked for, or up to the end of the stream: a plain skip may skip fewer,
	 * which breaks BitmapFactory.decodeStream.
	 */
	static class SkipSafeStream extends FilterInputStream {

		SkipSafeStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n) {
				long step = in.skip(n - skipped);
				if (step == 0) {
					if (read() < 0) {
						break;
					}
					step = 1;
				}
				skipped += step;
			}
			return skipped;
		}
	}
}
