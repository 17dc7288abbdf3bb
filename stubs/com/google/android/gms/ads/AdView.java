/*
 * Stand-in for the Google Mobile Ads banner (not the real SDK): a plain view that shows a
 * placeholder banner once an ad is loaded. It reaches no network and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFFFF59D);
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest pRequest) {
		setText("Ad banner");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
