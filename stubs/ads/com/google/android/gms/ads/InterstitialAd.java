// Stand-in for the ads SDK, which no registry serves: it serves no ad and uses no network.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Never loads, so isLoaded() stays false and show() has nothing to show.
 */
public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
