// Stand-in for the ads SDK, which no registry serves: it serves no ad and uses no network.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
