// Stand-in for the Google Mobile Ads SDK (the ad service is not rebuilt here): no network, no
// real ads. Written from the app's caller (MainActivity): only the members it uses.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads, so it is never shown.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/** @return always false: nothing is ever loaded */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
