/*
 * Builds one Appnext for the placement moregames and puts both SDK icon views on the activity:
 * MoreGamesView is handed the Appnext as it is, while AppsIconView is bound to it under the
 * placement apps.
 */
package com.appnext.example;

import android.app.Activity;
import android.os.Bundle;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.AppsIconView;
import com.appnext.appnextsdk.MoreGamesView;

/** The example app: the SDK's two icons, each for its own placement. */
public class ExampleActivity extends Activity {
	/**
	 * Package-private so that ExampleRun can reach both views and tap their icons.
	 */
	MoreGamesView moreGames;
	AppsIconView apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Appnext appnext = new Appnext(this);
		appnext.setAppID("moregames");
		moreGames = new MoreGamesView(this);
		moreGames.attachToActivity();
		moreGames.setAppext(appnext);
		apps = new AppsIconView(this);
		apps.attachToActivity();
		apps.bind(appnext, "apps");
	}
}
