/*
 * Lets Appnext show or hide a view when an ad loads or fails to load.
 */
package com.appnext.appnextsdk;

public interface ViewVisibility {
	void show();

	void hide();
}
