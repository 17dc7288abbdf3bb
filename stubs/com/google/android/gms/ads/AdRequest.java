/*
 * Stand-in for the Google Mobile Ads request (not the real SDK): it carries nothing, since the
 * stand-in AdView fetches no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
