// Stand-in for the offer-wall SDK's banner, which can't be had: a plain text in the ad area.
package com.waps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {
	private final Context context;
	private final LinearLayout container;

	public AdView(Context context, LinearLayout container) {
		this.context = context;
		this.container = container;
	}

	public void DisplayAd(int seconds) {
		TextView ad = new TextView(context);
		ad.setText("广告");
		container.addView(ad);
	}
}
