/* Stand-in for the Umeng analytics client (its served jar needs a common SDK that is not served): the app only reports its screens' resume and pause, and nothing is sent. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
