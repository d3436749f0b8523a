/*
 * getDeviceId needs READ_PHONE_STATE and gives null when no id is available; that null reaches the
 * caller unchanged.
 */
package net.daltevel.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SdkUtils {
	/** The phone's IMEI, read from its TelephonyManager. */
	public static String getIMEI(Context ctx) {
		return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
}
