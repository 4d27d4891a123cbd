/*
 * Keeps one shared instance that asks a server for an ad configuration for a placement, parses the
 * first ad into an AdInfo, prefetches its thumbnail into a memory cache and reports through a
 * Listener. fetchConfig starts a ConfigTask only while no ad is held. The task's background step
 * posts the request with a shared cookie context, validates the ad and returns a status string.
 * onPostExecute then retries, reports success or reports failure. clearCurrentAd must run before
 * another fetch can start.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi" })
public class ConfigManager {

	private Context context;
	// Sends firsttime=1 on the first request this instance makes and firsttime=0 on every later
	// one.
	private boolean firstTime = true;
	private CookieHelper cookieProvider;
	private BasicHttpContext httpContext;
	private BasicCookieStore cookieStore;
	// Wrapped with Collections.synchronizedMap because downloadBitmap writes it on the task's
	// worker thread.
	private Map<String, Bitmap> bitmapCache;

	private Listener listener;
	private String placementId = null;
	private AdInfo currentAd;

	// Non-null for the 3 seconds after a retry is scheduled; inside that window every rejected ad
	// triggers another fetch without consulting canRetry.
	private Handler resetHandler = null;
	private boolean canRetry = true;
	private ConfigTask configTask = null;
	
	// Created lazily without locking; the first context passed in is kept and later ones are
	// ignored.
	private static ConfigManager instance;
	
	private ConfigManager(Context context) {
		this.context = context;
		this.bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

		// Initialize the cookie components
		cookieProvider = CookieHelper.from(this.context);
		cookieStore = cookieProvider.getCookieStore();
		httpContext = new BasicHttpContext();
		// Attaching the helper's cookie store to this context lets every POST send and receive the
		// same cookies.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	public static ConfigManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ConfigManager(context);
		}
		return instance;
	}

	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			resetHandler = null;
		}
	};

	// placementId is recorded even when a held ad skips the fetch. Any running task is cancelled
	// first so that only one is active. THREAD_POOL_EXECUTOR lets it run beside other AsyncTasks
	// instead of queueing on the serial default.
	public void fetchConfig(String placementId) {
		this.placementId = placementId;
		if (currentAd == null) {
			if (configTask != null) {
				configTask.cancel(true);
				configTask = null;
			}
			configTask = new ConfigTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				configTask.execute();
			}
		}
	}

	void clearCurrentAd() {
		currentAd = null;
	}

	AdInfo getCurrentAd() {
		return currentAd;
	}

	// Results: null ends the attempt, in most paths after onAdFailed. "package exist" or "json
	// error" mark a rejected ad for the retry logic. "" means currentAd was set. onThumbnailReady
	// and most onAdFailed calls run on the worker thread.
	private class ConfigTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... voids) {
			try {
				HttpParams params = new BasicHttpParams();
				params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpClient httpClient = new DefaultHttpClient(params);

				String firsttime = "&firsttime=0";
				if (firstTime) {
					firstTime = false;
					firsttime = "&firsttime=1";
				}
				HttpPost post;
				try {
					// The request carries the device's ANDROID_ID and encoded device info. Any
					// exception while building it, such as characters HttpPost rejects in
					// placementId, is logged and ends the attempt without calling the listener.
					post = new HttpPost(System.getProperty("appnext.server", "http://admin.appnext.com") + "/configuration.aspx?id=" + placementId + "&androidid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "&device=" + getDeviceInfo() + firsttime);
				} catch (Exception e) {
					Log.e("appnext SDK", "problem with the placementID");
					return null;
				}
				HttpResponse httpResponse;
				String responseData = null;
				try {
					httpResponse = httpClient.execute(post, httpContext);
					// Hands the store back to the helper after each request so cookies the server
					// set are passed on.
					cookieProvider.setCookieStore(cookieStore);
					responseData = EntityUtils.toString(httpResponse.getEntity());
				} catch (Exception e1) {
					if (listener != null)
						listener.onAdFailed();
					return null;
				}
				if (responseData != null) {
					// An exact match of this placeholder body, or an empty body, is treated as no
					// ad available.
					if (responseData.equals("{\"rnd\": {\"cb\":\"\"},}")) {
						if (listener != null)
							listener.onAdFailed();
						return null;
					} else if (responseData.equals("")) {
						if (listener != null)
							listener.onAdFailed();
						return null;
					} else {
						try {
							AdInfo newAd = new AdInfo();
							JSONObject jObj = new JSONObject(responseData);
							// Required fields come from the first entry of ads, and any missing
							// one throws JSONException and reports failure. A thumbnail starting
							// with // gets http: prepended.
							newAd.blurb = jObj.getJSONArray("ads").getJSONObject(0).getString("blurb");
							newAd.thumbnailUrl = jObj.getJSONArray("ads").getJSONObject(0).getString("thumbnail_url");
							if(newAd.thumbnailUrl.startsWith("//")) {
								newAd.thumbnailUrl = "http:"+newAd.thumbnailUrl;
							}
							newAd.title = jObj.getJSONArray("ads").getJSONObject(0).getString("title");
							newAd.caption = jObj.getJSONObject("text").getString("caption");
							newAd.play = jObj.getJSONObject("text").getString("play");
							newAd.campaign = jObj.getJSONArray("ads").getJSONObject(0).getString("campaign");
							newAd.id = jObj.getJSONArray("ads").getJSONObject(0).getString("id");
							newAd.packageName = jObj.getJSONArray("ads").getJSONObject(0).getString("androPck");
							newAd.activityName = jObj.getJSONArray("ads").getJSONObject(0).getString("androAct");
							newAd.shouldTerminate = jObj.getBoolean("shouldTerminate");
							try {
								newAd.pubAppAd = jObj.getJSONArray("ads").getJSONObject(0).getString("pubapp");
								newAd.pubApp = jObj.getString("pubapp");
							} catch (Exception e) {
							}
							try {
								// Optional fields fall back to an empty string, or to false for
								// webview, when absent.
								newAd.affLink = jObj.getJSONArray("ads").getJSONObject(0).getString("affLink");
							} catch (Exception e) {
								newAd.affLink = "";
							}
							try {
								newAd.affLinkAlt = jObj.getJSONArray("ads").getJSONObject(0).getString("affLink1");
							} catch (Exception e) {
								newAd.affLinkAlt = "";
							}
							try {
								newAd.androidApk = jObj.getJSONArray("ads").getJSONObject(0).getString("androApk");
							} catch (Exception e) {
								newAd.androidApk = "";
							}
							newAd.zoneId = jObj.getString("zoneid");
							newAd.rnd = jObj.getJSONObject("rnd").getString("cb");
							try {
								newAd.webview = jObj.getJSONObject("text").getBoolean("webview");
							} catch (Exception e) {
								newAd.webview = false;
							}
							// Every listed field must be non-empty, otherwise the ad counts as a
							// json error and goes to the retry path.
							if (!newAd.blurb.equals("") && !newAd.thumbnailUrl.equals("") && !newAd.caption.equals("") && !newAd.title.equals("") && !newAd.play.equals("") && !newAd.campaign.equals("") && !newAd.id.equals("") && !newAd.packageName.equals("") && !newAd.pubAppAd.equals("") && !newAd.pubApp.equals("")) {
								// An ad for a package already installed on the device is rejected,
								// so the retry path fetches again.
								if (isPackageInstalled(newAd.packageName)) {
									return "package exist";
								} else {
									// check secure.install_non_market_apps
									boolean allowedToDownload = false;
									try {
										allowedToDownload = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
									} catch (Settings.SettingNotFoundException e) {
										// ignore
									}
									// An APK-only ad, with androApk set and no affLink, is
									// rejected when installs from unknown sources are off or no
									// DownloadService resolves.
									if ((!newAd.androidApk.equals("")) && newAd.affLink.equals("") && (!allowedToDownload || !hasDownloadService())) {
										return "package exist";
									}
								}
							} else {
								return "json error";
							}
							// The thumbnail download blocks this worker thread and currentAd is
							// published only afterwards, so a successful thumbnail is already
							// cached by the time onAdLoaded fires.
							if (listener != null)
								listener.onThumbnailReady(newAd.thumbnailUrl);
							downloadBitmap(newAd.thumbnailUrl);
							currentAd = newAd;
						} catch (JSONException e) {
							if (listener != null)
								listener.onAdFailed();
							return null;
						}
					}
				} else {
					if (listener != null)
						listener.onAdFailed();
					return null;
				}
			} catch (Exception e) {
				return null;
			}
			return "";
		}
		
		/**
		 * The first rejection clears canRetry, opens a 3 second window and refetches, and
		 * rejections inside the window refetch again. The first rejection after the window
		 * restores canRetry and reports onAdFailed. Success also restores canRetry, and a null
		 * result does nothing here.
		 */
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			try {
				if (str != null) {
					if (str.equals("package exist") || str.equals("json error")) {
						if (resetHandler == null) {
							if (canRetry) {
								canRetry = false;
								// The Handler binds to the looper of the thread running
								// onPostExecute, which is where resetRunnable later clears it.
								resetHandler = new Handler();
								resetHandler.postDelayed(resetRunnable, 3000);
								fetchConfig(placementId);
							} else {
								canRetry = true;
								if (listener != null) listener.onAdFailed();
							}
						} else {
							fetchConfig(placementId);
						}
					} else {
						canRetry = true;
						if (listener != null) listener.onAdLoaded();
					}
				}
			} catch (Exception e) {
				// ignored
			}
		}
	}

	private String getDeviceInfo() {
		String android = "android";
		try {
			// Yields the URL-encoded form of "android <sdk> <manufacturer> <model>", with spaces
			// turned into plus signs, or plain "android" if encoding fails.
			android = URLEncoder.encode("android "+Build.VERSION.SDK_INT+" "+Build.MANUFACTURER+" "+Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return android;
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean hasDownloadService() {
		// get list of services with the right intent
		Intent i = new Intent(context, DownloadService.class);
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(i, PackageManager.MATCH_DEFAULT_ONLY);

		// true if at least one service is found
		return services.size() > 0;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	// A cache hit returns with no network work. Otherwise a GET with a 10 s connect timeout and a
	// 15 s read timeout runs on the calling thread. A non-200 status or any exception aborts the
	// request and yields null. Only non-null bitmaps are cached, so failures are retried on the
	// next call. The cache key is the untrimmed url and the request uses the trimmed one.
	Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		if (bitmapCache.containsKey(url)) {
			bitmap = bitmapCache.get(url);
		} else {
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);

			final HttpClient client = new DefaultHttpClient(httpParams);

			HttpGet getRequest = null;
			try {
				getRequest = new HttpGet(url.trim());
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HttpStatus.SC_OK) {
					getRequest.abort();
					return bitmap;

				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						bitmap = BitmapFactory.decodeStream(new StreamHelpers.SkipSafeStream(inputStream));
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				if (getRequest != null) {
					getRequest.abort();
				}
			} catch (IllegalStateException e) {
				if (getRequest != null) {
					getRequest.abort();
				}
			} catch (Exception e) {
				if (getRequest != null) {
					getRequest.abort();
				}
			}
			if (bitmap != null) {
				bitmapCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	boolean isBitmapCached(String url) {
		return bitmapCache.containsKey(url);
	}

	interface Listener {

		void onAdLoaded();

		void onThumbnailReady(String url);

		void onAdFailed();
	}
}
