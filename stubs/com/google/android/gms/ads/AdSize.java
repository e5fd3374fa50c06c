// Stand-in for the Google Mobile Ads SDK (the ad service is not rebuilt here): no network, no
// real ads. Written from the app's caller (MainActivity): only the members it uses.
package com.google.android.gms.ads;

/**
 * An ad size; only the smart banner is used.
 */
public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
