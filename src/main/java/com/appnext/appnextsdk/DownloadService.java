/*
 * Runs each download on the IntentService worker thread. It fetches the intent's data URI with an
 * HTTP GET and writes the body to a file named after the URI's last path segment. Only after that
 * succeeds does it start the package installer, with the new-task flag that a start from a service
 * requires. A status other than 200, or any exception, is logged and ends the work without an
 * installer.
 */
package com.appnext.appnextsdk;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the APK at the intent's address into the app's external files folder, then starts the installer on it.
 */
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri uri = intent.getData();
		// Two addresses with the same last segment write to the same file, and the later download
		// replaces the earlier one.
		File file = new File(getExternalFilesDir(null), uri.getLastPathSegment());
		try {
			HttpGet get = new HttpGet(uri.toString());
			HttpResponse response = new DefaultHttpClient().execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Aborting releases the connection without reading the unwanted body.
				get.abort();
				Log.e("appnext SDK", "download failed: " + response.getStatusLine());
				return;
			}
			OutputStream out = new FileOutputStream(file);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("appnext SDK", "download failed", e);
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
