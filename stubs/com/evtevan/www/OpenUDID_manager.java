/* Stand-in for the OpenUDID copy-in library, which no registry serves: a random device id, made once and kept in SharedPreferences, so that the same id comes back after a restart. */
package com.evtevan.www;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
	private static String openUDID = null;

	public static void sync(Context context) {
		SharedPreferences sp = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		openUDID = sp.getString("openudid", null);
		if (openUDID == null) {
			openUDID = Long.toHexString(new SecureRandom().nextLong());
			sp.edit().putString("openudid", openUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
