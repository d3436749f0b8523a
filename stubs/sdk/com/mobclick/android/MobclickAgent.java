// Stand-in for the analytics SDK, which can't be had: the app only reports to it, so it does nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void update(Context context) {
	}
}
