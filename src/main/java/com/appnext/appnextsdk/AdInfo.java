/*
 * Holds one parsed ad as plain fields; Appnext reads caption, title, blurb, play and the link
 * fields to show the ad and act on it.
 */
package com.appnext.appnextsdk;

class AdInfo {
	String blurb;
	String thumbnailUrl;
	String title;
	String caption;
	String play;
	String campaign;
	String id;
	String packageName;
	String activityName;
	boolean shouldTerminate;
	String pubAppAd;
	String pubApp;
	String affLink;
	String affLinkAlt;
	String androidApk;
	String zoneId;
	String rnd;
	boolean webview;
}
