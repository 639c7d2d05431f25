// Stand-in for the ads SDK, which no registry serves: it serves no ad and uses no network.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
