// Stand-in for the Google Mobile Ads SDK (the ad service is not rebuilt here): no network, no
// real ads. Written from the app's caller (MainActivity): only the members it uses.
package com.google.android.gms.ads;

/**
 * An ad request; it holds nothing.
 */
public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
