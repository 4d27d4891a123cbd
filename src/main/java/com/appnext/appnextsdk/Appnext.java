/*
 * Connects one activity to the shared ConfigManager. setAppID starts a fetch for a placement, and
 * the results come back through onAdLoaded or onAdFailed, which show or hide a view through
 * hCallback. onAdClicked records that the user asked for the ad, so an ad that loads later opens
 * at once. showAd builds an AlertDialog whose positive button follows the affiliate link,
 * downloads the APK or opens the store page; it then clears the ad and fetches the next.
 */
package com.appnext.appnextsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

/**
 * Joins ConfigManager to the views: loads the ad for the placement id and shows it when the user asks for it.
 */
public class Appnext implements ConfigManager.Listener {
	private Activity activity;
	private ConfigManager configManager;
	/**
	 * Null until a view sets it, so until then load results change no view.
	 */
	private ViewVisibility hCallback;
	private String appId = "";
	private boolean adRequested = false;

	public Appnext(Activity activity) {
		this.activity = activity;
		configManager = ConfigManager.getInstance(activity.getApplicationContext());
		configManager.setListener(this);
	}

	public void setAppID(String appId) {
		this.appId = appId;
		// Drops the previous placement's ad so that openAd cannot show it while the new one loads.
		configManager.clearCurrentAd();
		configManager.fetchConfig(appId);
	}

	public String getAppID() {
		return appId;
	}

	public void setHCallback(ViewVisibility hCallback) {
		this.hCallback = hCallback;
	}

	public void onAdClicked() {
		// Only marks the request; openAd or the next onAdLoaded shows the ad, and showAd clears
		// the mark.
		adRequested = true;
	}

	public void openAd() {
		AdInfo ad = configManager.getCurrentAd();
		if (ad != null) {
			showAd(ad);
		}
	}

	private void showAd(final AdInfo ad) {
		// Cleared first so that the onAdLoaded which follows the fetch at the end does not open
		// another dialog by itself.
		adRequested = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(ad.caption);
		// The icon comes only from a cached thumbnail; without one the dialog shows with no icon.
		if (configManager.isBitmapCached(ad.thumbnailUrl)) {
			builder.setIcon(new BitmapDrawable(activity.getResources(), configManager.downloadBitmap(ad.thumbnailUrl)));
		}
		builder.setMessage(ad.title + "\n" + ad.blurb);
		builder.setPositiveButton(ad.play, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				play(ad);
			}
		});
		builder.show();
		// a shown ad is used up: load the next one
		configManager.clearCurrentAd();
		configManager.fetchConfig(appId);
	}

	private void play(AdInfo ad) {
		// Chooses the affiliate link first, then the APK through DownloadService, then the store
		// page; an empty string means absent, and a null field here would throw.
		if (!ad.affLink.equals("")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.affLink)));
		} else if (!ad.androidApk.equals("")) {
			activity.startService(new Intent(activity, DownloadService.class).setData(Uri.parse(ad.androidApk)));
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.packageName)));
		}
	}

	public void onAdLoaded() {
		if (hCallback != null) {
			hCallback.show();
		}
		// Answers a tap that came before the ad had loaded.
		if (adRequested) {
			openAd();
		}
	}

	public void onThumbnailReady(String url) {
		// the thumbnail is read from the cache when the ad shows
	}

	public void onAdFailed() {
		// called on ConfigManager's background thread too
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adRequested = false;
				if (hCallback != null) {
					hCallback.hide();
				}
			}
		});
	}
}
