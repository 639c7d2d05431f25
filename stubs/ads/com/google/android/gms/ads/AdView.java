// Stand-in for the ads SDK, which no registry serves: it serves no ad and uses no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A plain grey banner placeholder, usable from layouts and from code.
 */
public class AdView extends TextView {
	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xFF000000);
		setBackgroundColor(0xFFBDBDBD);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	// the smart banner spans the screen's width
	public void setAdSize(AdSize size) {
		setMinWidth(getResources().getDisplayMetrics().widthPixels);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
