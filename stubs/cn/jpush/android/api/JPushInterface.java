/* Stand-in for the JPush push service's client, which no registry serves: the app only reports its screens' resume and pause, and nothing is pushed. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
