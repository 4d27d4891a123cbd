/*
 * Tests the SDK through its public surface on a plain Robolectric activity. Each test writes ad
 * JSON into a temporary folder that AdServer serves, sets a placement, and idles the main looper
 * while the requests finish on background threads. The assertions read the server's request log,
 * ConfigManager's current ad, the icon's visibility, the latest AlertDialog and the intents
 * Robolectric recorded. setUp first resets the ConfigManager singleton so that no ad or listener
 * carries over between tests, and tearDown stops the server.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK joined as an app joins it (an Activity, Appnext, the views), against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AppnextTest {
	@Rule
	public TemporaryFolder ads = new TemporaryFolder();
	private AdServer server;
	private Activity activity;
	private Appnext appnext;
	private MoreGamesView moreGames;

	@Before
	public void setUp() throws Exception {
		restart();
		// Every ad from writeAd points its thumbnail at this file.
		Files.copy(Paths.get("src/main/resources/com/appnext/appnextsdk/imgs/r1.png"), ads.getRoot().toPath().resolve("thumb.png"));
		server = new AdServer(ads.getRoot(), 0);
		// The no-ad test later changes this property to reach a port with no server.
		System.setProperty("appnext.server", server.address());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		appnext = new Appnext(activity);
		moreGames = new MoreGamesView(activity);
		// Left unbound here, so that each test chooses between setAppext and bind.
		moreGames.attachToActivity();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Drops ConfigManager's singleton, as a restart of the app does. */
	private static void restart() throws Exception {
		Field instance = ConfigManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null.
		instance.set(null, null);
	}

	private void writeAd(String id, String adFields) throws Exception {
		// adFields is appended after pubapp inside the ad object, so it must start with a comma;
		// an empty string gives an ad with no link, which falls back to the store page.
		String json = "{'ads':[{'blurb':'Fly fast','thumbnail_url':'{server}/thumb.png','title':'Rocket Racer','campaign':'c1','id':'7',"
				+ "'androPck':'com.example.rocketracer','androAct':'.Main','pubapp':'p'" + adFields + "}],"
				+ "'text':{'caption':'More games','play':'Play'},'shouldTerminate':false,'pubapp':'p','zoneid':'z','rnd':{'cb':'1'}}";
		// Named after the placement, since AdServer answers id=X with X.json.
		Files.write(new File(ads.getRoot(), id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private AdInfo currentAd() {
		return ConfigManager.getInstance(activity).getCurrentAd();
	}

	private static View icon(ViewGroup view) {
		return view.getChildAt(0);
	}

	private static boolean shown(ViewGroup view) {
		return icon(view).getVisibility() == View.VISIBLE;
	}

	/** Runs the main looper until the condition holds; the SDK's requests run on background threads. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Each pass delivers the results that background threads posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails after five seconds instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Presses play on the dialog shown last, and gives the address of the activity it started. */
	private String play() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started no activity, as with an APK ad that starts a service.
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}

	@Test
	public void anAdLoadsForThePlacement() throws Exception {
		writeAd("p1", ",'affLink':'http://example.com/aff','affLink1':'http://example.com/alt'");
		appnext.setAppID("p1");
		moreGames.setAppext(appnext);
		moreGames.hide();
		waitFor(() -> shown(moreGames));
		// The first request names the placement and reports a first visit.
		assertTrue(server.log.get(0), server.log.get(0).contains("id=p1&") && server.log.get(0).contains("&firsttime=1"));
		AdInfo ad = currentAd();
		assertEquals("Rocket Racer", ad.title);
		assertEquals("More games", ad.caption);
		assertEquals("http://example.com/aff", ad.affLink);
		assertEquals("http://example.com/alt", ad.affLinkAlt);
		assertEquals("", ad.androidApk);
		assertTrue(ConfigManager.getInstance(activity).isBitmapCached(server.address() + "/thumb.png"));

		// Setting the same placement again fetches again: entry 0 is the config, entry 1 the
		// thumbnail and entry 2 the new config, which reports firsttime=0.
		appnext.setAppID("p1");
		waitFor(() -> server.log.size() == 3);
		assertTrue(server.log.get(2), server.log.get(2).contains("&firsttime=0"));
	}

	@Test
	public void noAdLeavesTheBoundViewHidden() throws Exception {
		moreGames.bind(appnext, "none");
		appnext.setAppID("none");
		// No file exists for the placement none, so the server sends the no-ad answer and the
		// bound view hides.
		waitFor(() -> !shown(moreGames));
		assertNull(currentAd());

		// An ad without blurb or the other fields also ends in a hidden view.
		Files.write(new File(ads.getRoot(), "broken.json").toPath(), "{'ads':[{'title':'no blurb'}]}".getBytes(StandardCharsets.UTF_8));
		moreGames.show();
		appnext.setAppID("broken");
		waitFor(() -> !shown(moreGames));

		// Nothing listens on this port, so the request itself fails.
		System.setProperty("appnext.server", "http://127.0.0.1:1");
		moreGames.show();
		appnext.setAppID("none");
		waitFor(() -> !shown(moreGames));
	}

	@Test
	public void anAdForAnInstalledAppIsSkipped() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.rocketracer";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		writeAd("p1", ",'affLink':'http://example.com/aff'");
		moreGames.bind(appnext, "p1");
		appnext.setAppID("p1");
		waitFor(() -> server.log.size() >= 3);
		assertTrue(shown(moreGames));
		// Moves the looper clock forward so delayed work runs; with the ad's app installed, the
		// view must end hidden and no ad remain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> !shown(moreGames));
		assertNull(currentAd());
	}

	@Test
	public void anApkOnlyAdNeedsNonMarketInstallsAndDownloadServiceThenDownloadsAndInstalls() throws Exception {
		// Any bytes will do, since they are only compared with the saved file.
		byte[] apk = "PK an APK".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(ads.getRoot(), "game.apk").toPath(), apk);
		writeAd("p1", ",'androApk':'{server}/game.apk'");
		moreGames.bind(appnext, "p1");
		appnext.setAppID("p1");
		// Without the non-market setting the APK-only ad is refused, so no current ad remains
		// after two requests.
		waitFor(() -> server.log.size() >= 2);
		assertNull(currentAd());
		ComponentName service = new ComponentName(activity, DownloadService.class);
		// With installs allowed but no DownloadService declared, the ad must still be refused.
		shadowOf(activity.getPackageManager()).removeService(service);
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		int requests = server.log.size();
		// Two more requests show that the SDK kept fetching.
		waitFor(() -> server.log.size() >= requests + 2);
		assertNull(currentAd());
		// With both conditions met, the ad loads.
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		waitFor(() -> currentAd() != null);

		icon(moreGames).performClick();
		// An APK ad starts a service rather than an activity, so play() gives null.
		assertNull(play());
		Intent download = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(service, download.getComponent());
		assertEquals(server.address() + "/game.apk", download.getDataString());
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install[0].getFlags());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
	}

	@Test
	public void aTapShowsTheAdAndPlayOpensItsLinkOrTheStorePage() throws Exception {
		writeAd("p1", ",'affLink':'http://example.com/aff'");
		appnext.setAppID("p1");
		moreGames.setAppext(appnext);
		waitFor(() -> currentAd() != null);
		// The fetch that follows the shown ad reads this version, which has no affLink, so the
		// second play falls back to the store page.
		writeAd("p1", "");
		icon(moreGames).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("More games", shadowOf(dialog).getTitle());
		assertEquals("Rocket Racer\nFly fast", shadowOf(dialog).getMessage());
		assertEquals("Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("http://example.com/aff", play());

		// showAd cleared the ad and fetched again, so this waits for the new one.
		waitFor(() -> currentAd() != null);
		icon(moreGames).performClick();
		assertEquals("market://details?id=com.example.rocketracer", play());
	}

	@Test
	public void aViewBoundToAnotherPlacementSwitchesToIt() throws Exception {
		writeAd("p2", ",'affLink':'http://example.com/p2'");
		AppsIconView apps = new AppsIconView(activity);
		apps.attachToActivity();
		apps.setAppext(appnext);
		icon(apps).performClick();
		// A view with no bound placement sends no request when tapped.
		assertTrue(server.log.isEmpty());

		// Binding sets the placement, so the tap loads p2 and its dialog opens once the ad
		// arrives.
		apps.bind(appnext, "p2");
		icon(apps).performClick();
		assertEquals("p2", appnext.getAppID());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("http://example.com/p2", play());
	}

	@Test
	public void aCookieThatTheServerSetIsSentAgainAfterARestart() throws Exception {
		moreGames.bind(appnext, "p1");
		appnext.setAppID("p1");
		// p1 has no file in this test, so only the cookie exchange matters; the hide shows that
		// the first request has finished.
		waitFor(() -> !shown(moreGames));
		restart();
		// The new ConfigManager must read the saved cookies back through CookieHelper.
		new Appnext(activity).setAppID("p1");
		waitFor(() -> server.log.size() == 2);
		// The first request carries no cookie, so AdServer sets visitor=1; the second request,
		// after the restart, sends it back.
		assertTrue(server.log.get(0), server.log.get(0).endsWith("cookie: null"));
		assertTrue(server.log.get(1), server.log.get(1).endsWith("cookie: visitor=1"));
	}

	@Test
	public void skipGoesOnUntilAllBytesAreSkippedOrTheStreamEnds() throws Exception {
		// skip always returns 0 here, so SkipSafeStream must fall back to reading one byte at a
		// time.
		ByteArrayInputStream skipsNothing = new ByteArrayInputStream(new byte[10]) {
			@Override
			public synchronized long skip(long n) {
				return 0;
			}
		};
		StreamHelpers.SkipSafeStream stream = new StreamHelpers.SkipSafeStream(skipsNothing);
		// Four of the ten bytes are read one at a time; the next call asks for 100, but the end of
		// the stream stops it after the 6 that remain.
		assertEquals(4, stream.skip(4));
		assertEquals(6, stream.skip(100));
	}
}
