// Stand-in for the Google Mobile Ads SDK (the ad service is not rebuilt here): no network, no
// real ads. Written from the app's caller (MainActivity): only the members it uses.
package com.google.android.gms.ads.doubleclick;

/**
 * A banner request; it holds nothing.
 */
public class PublisherAdRequest {

	public static class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
