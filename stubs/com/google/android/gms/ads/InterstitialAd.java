// Stand-in for the Google Mobile Ads SDK (the ad service is not rebuilt here): no network, no
// real ads. Written from the app's caller (MainActivity): only the members it uses.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.Toast;

/**
 * A full-screen ad that counts as loaded once loadAd() is called (nothing is fetched); show()
 * puts up a plain "Ad" toast, which the user sees even as the activity closes, and uses the ad up
 * until the next loadAd().
 */
public class InterstitialAd {

	private final Context context;

	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		Toast.makeText(context, "Ad", Toast.LENGTH_LONG).show();
	}
}
