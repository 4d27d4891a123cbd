/*
 * Serializes the whole BasicCookieStore with Java object streams into one private file and reads
 * it back. getCookieStore returns an empty store when the file is missing or unreadable.
 * setCookieStore overwrites the file and only logs a failure.
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Keeps the config server's cookies in the app's private storage, so that they are sent again after a restart.
 */
class CookieHelper {
	private static final String FILE_NAME = "appnext_cookies";

	private Context context;

	private CookieHelper(Context context) {
		this.context = context;
	}

	static CookieHelper from(Context context) {
		return new CookieHelper(context);
	}

	BasicCookieStore getCookieStore() {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
			try {
				// The cast expects what setCookieStore wrote; any other content also ends in the
				// empty store.
				return (BasicCookieStore) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new BasicCookieStore();
		}
	}

	void setCookieStore(BasicCookieStore cookieStore) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			try {
				out.writeObject(cookieStore);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("appnext SDK", "could not save the cookies", e);
		}
	}
}
