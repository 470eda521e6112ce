/*
 * Returns an identifying string for billing. For a per-account token it is the app's package name;
 * for a per-device token it is the device's Android ID.
 */
package com.fenvavel.libs.billing;

import android.content.Context;
import android.provider.Settings;

public class Payload {
	public static final int PAYLOAD_PER_ACCOUNT = 0;
	public static final int PAYLOAD_PER_DEVICE = 1;

	public static String get(Context ctx, int tokenType) {
		// Any other tokenType matches no case, so this empty string is returned.
		String token = "";

		switch (tokenType) {
			case PAYLOAD_PER_ACCOUNT:
				token = ctx.getPackageName();
				break;
			case PAYLOAD_PER_DEVICE:
				token = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				break;
		}

		return token;
	}
}
