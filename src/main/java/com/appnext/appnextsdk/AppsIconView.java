/*
 * Shows one clickable image in a transparent FrameLayout, aligned to the left edge of its parent,
 * and passes taps to a bound Appnext instance so it can record the click and open an ad. Callers
 * first supply the Appnext and app id through bind or setAppext. They then call attachToActivity,
 * which parents the view and runs setupView to build, size, fill and align the icon. show and hide
 * need that icon to exist.
 */
package com.appnext.appnextsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AppsIconView extends FrameLayout implements ViewVisibility {
	private Context context;
	private Appnext appnext;
	private ImageView icon;
	/**
	 * Selects both the image file name and the edge the view aligns to; attachToActivity sets it
	 * to "l" before setupView reads it.
	 */
	private String position;
	/**
	 * Stays empty until bind or setAppext runs, and while it is empty or null the click handler
	 * does nothing.
	 */
	private String appId = "";
	private String assetSource = "";

	public AppsIconView(Context context) {
		super(context);

		this.context = context;
	}
	private void setupView() {
		setBackgroundColor(Color.TRANSPARENT);

		// Dropping the previous icon first means a repeated attachToActivity replaces the image
		// instead of stacking a second one.
		this.removeView(icon);
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_START);
		addView(icon);

		// via code
		icon.getLayoutParams().height = dpToPx(80);
		icon.getLayoutParams().width = dpToPx(80);

		// Screens with a diagonal over 8 inches get 100dp instead of 80dp; at densityDpi 320 that
		// is 200px instead of 160px.
		if (getScreenSize() > 8)
		{
			// via code
			icon.getLayoutParams().height = dpToPx(100);
			icon.getLayoutParams().width = dpToPx(100);
		}
		
		icon.setImageDrawable(loadDrawable("apps_" + position + ".png"));
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The bound instance's id is overwritten only when it differs, and the click is
				// reported before the ad is opened.
				if (appnext != null && appId!=null && !appId.equals("")) {
					if (!appnext.getAppID().equals(appId)) {
						appnext.setAppID(appId);
					}
					appnext.onAdClicked();
					appnext.openAd();
				}
			}
		});
		if (position.equals("r")) {
			// Exact class comparison leaves subclasses of these LayoutParams types unaligned, and
			// it needs non-null layout params, which exist once the view has a parent.
			if (this.getLayoutParams().getClass() == FrameLayout.LayoutParams.class) {
				((FrameLayout.LayoutParams) this.getLayoutParams()).gravity = Gravity.RIGHT;
			}
			if (this.getLayoutParams().getClass() == RelativeLayout.LayoutParams.class) {
				((RelativeLayout.LayoutParams) this.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
		else {
			if (this.getLayoutParams().getClass() == FrameLayout.LayoutParams.class) {
				((FrameLayout.LayoutParams) this.getLayoutParams()).gravity = Gravity.LEFT;
			}
			if (this.getLayoutParams().getClass() == RelativeLayout.LayoutParams.class) {
				((RelativeLayout.LayoutParams) this.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
	}
	/**
	 * The context must be an Activity because of the cast. The view joins the content frame only
	 * when it has no parent, so a second call does not add it twice, and WRAP_CONTENT shrinks the
	 * frame around the icon.
	 */
	public void attachToActivity() {
		this.position = "l";
		if (this.getParent() == null) {
			Activity activity = (Activity) context;
			ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
			viewGroup.addView(this);
		}
		this.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		this.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		setupView();
	}
	public void bind(Appnext appnext, String appId) {
		this.appId = appId;
		this.appnext = appnext;
		this.appnext.setHCallback(this);
	}	
	public void setAppext(Appnext appnext) {
		this.appId = appnext.getAppID();
		this.appnext = appnext;
		this.appnext.setHCallback(this);
	}
	/**
	 * BitmapDrawable decodes the stream in its constructor, so the stream can be closed right
	 * after the drawable is built.
	 */
	private Drawable loadDrawable(String filename) {
		if (assetSource.equals("unity")) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/" + filename);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Drawable drawable = new BitmapDrawable(getResources(), fis).getCurrent();
			try {
				if (fis != null) fis.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			return drawable;
		}
		else {
			InputStream image = this.getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/" + filename);
			Drawable drawable = new BitmapDrawable(getResources(), image).getCurrent();
			try {
				if (image != null) image.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			return drawable;
		}
	}
	private int dpToPx(float dp) {
		// Scales by densityDpi over the 160 baseline and truncates, so at 480 dpi 80dp gives
		// 240px.
		return (int)((dp) * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	@Override
	public void show() {
		icon.setVisibility(View.VISIBLE);
	}
	@Override
	public void hide() {
		icon.setVisibility(View.INVISIBLE);
	}
	private double getScreenSize(){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    int width = display.getWidth(); 
	    int height = display.getHeight(); 
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    // Diagonal inches come from pixel size over physical dpi on each axis; 1280x800 at 160 dpi
	    // gives the square root of 8 squared plus 5 squared, about 9.4.
	    double x = Math.pow(width / dm.xdpi,2);
	    double y = Math.pow(height / dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y); 
	    return screenInches;
	}
}
