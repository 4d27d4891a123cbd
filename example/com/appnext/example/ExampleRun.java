/*
 * Drives ExampleActivity from start to end and prints each step. It starts an ad server on a free
 * port over the folder stubs/ads, points the SDK at it through the system property appnext.server,
 * starts the activity, waits for the first ad, then taps each view's icon in turn. tap waits
 * through runFor for a new dialog, presses its positive button and reports any activity or service
 * that started. A started DownloadService is run by hand, and the run then polls for the installer
 * it launches. run sets host before tap reads it.
 */
package com.appnext.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import com.appnext.appnextsdk.DownloadService;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the example app in Robolectric, its host here, against the stand-in ad server serving stubs/ads:
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	private ExampleActivity activity;
	private ShadowApplication host;

	@Test
	public void run() throws Exception {
		// Port 0 lets the system choose a free port, and address() reports the port actually
		// bound.
		AdServer server = new AdServer(new File("stubs/ads"), 0);
		System.setProperty("appnext.server", server.address());
		Application app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		// AppnextTest shows that an APK-only ad is refused without this setting, so it is turned
		// on before the activity starts loading.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		print("started; waiting for the ad of placement moregames");
		// With null as the old dialog, the wait ends as soon as any dialog has shown; otherwise it
		// lasts the full two seconds.
		runFor(2000, null);
		printIcons();
		tap("MoreGamesView", activity.moreGames);
		tap("AppsIconView", activity.apps);
		server.stop();
	}

	private void tap(String name, ViewGroup view) throws Exception {
		// Kept so that runFor can tell a dialog opened by this tap from one shown earlier.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		print("tap " + name);
		view.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) runFor(5000, before);
		printIcons();
		// runFor returns the same dialog when no new one appeared within five seconds.
		if (dialog == before) {
			print("no ad for " + name + "'s placement: no dialog opened");
			return;
		}
		print("dialog: title \"" + shadowOf(dialog).getTitle() + "\", text \"" + shadowOf(dialog).getMessage().toString().replace("\n", " / ")
				+ "\", button \"" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the click has run before the started intents are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = host.getNextStartedActivity();
		if (opened != null) {
			print("play opened " + opened.getDataString());
		}
		// An APK-only ad starts DownloadService instead of an activity, and Robolectric only
		// records that start.
		Intent download = host.getNextStartedService();
		if (download != null) {
			print("play started " + download.getComponent().getClassName() + " on " + download.getDataString());
			// The recorded intent is delivered by hand here, and the loop below polls for up to
			// five seconds for the installer activity the service starts.
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			long end = System.currentTimeMillis() + 5000;
			while ((opened = host.getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			if (opened == null) {
				print("DownloadService started no installer");
				return;
			}
			// The installer intent carries a file URI, so its path names the saved APK.
			File saved = new File(opened.getData().getPath());
			print("DownloadService saved " + saved + " (" + saved.length() + " bytes)");
			print("installer: " + opened.getAction() + " " + opened.getDataString() + " type " + opened.getType() + " flags 0x" + Integer.toHexString(opened.getFlags()));
		}
	}

	/** Lets the SDK work for up to the given time, or until a dialog other than the given one shows. */
	private Dialog runFor(long millis, Dialog before) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Compares references, so any dialog shown since the call ends the wait, even one with
			// the same content.
			if (before != ShadowAlertDialog.getLatestAlertDialog()) {
				break;
			}
			Thread.sleep(20);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void printIcons() {
		// Appnext shows and hides one view: the one bound last, here AppsIconView
		print("icons: MoreGamesView " + state(activity.moreGames) + ", AppsIconView (bound) " + state(activity.apps));
	}

	private static String state(ViewGroup view) {
		// Each view's first child is its icon, and the SDK switches that child's visibility.
		return view.getChildAt(0).getVisibility() == View.VISIBLE ? "shows" : "hidden";
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}
}
