/*
 * Checks two pieces of the app's plumbing without the fake server: the Data application restoring
 * or discarding a saved token when onCreate runs, and analyseJSONTool.getIfSuccess turning a
 * reply, a mismatched reply or a null reply into a code and a toast.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataAndRepliesTest {
	/**
	 * The Robolectric application is cast to Data, so the test depends on Data being the app's
	 * application class.
	 */
	private final Data app = (Data) RuntimeEnvironment.getApplication();

	@Test
	public void savedTokenIsRestoredUntilItExpires() {
		SharedPreferences sp = app.getSharedPreferences("token_time", Context.MODE_PRIVATE);
		// Whole seconds since the epoch, the unit of the saved "expired" int; 60 is one minute on
		// either side of now.
		int now = (int) (System.currentTimeMillis() / 1000);
		sp.edit().putString("token", "saved").putInt("expired", now + 60).commit();
		// Calling onCreate again makes Data read the preferences afresh.
		app.onCreate();
		assertEquals("saved", app.getToken());
		sp.edit().putInt("expired", now - 60).commit();
		app.onCreate();
		assertNull(app.getToken());
		// An expired entry is not only ignored: both the token and its expiry are removed.
		assertFalse(sp.contains("token") || sp.contains("expired"));
	}

	@Test
	public void repliesAreJudgedByTheirActionAndCode() throws Exception {
		analyseJSONTool tool = new analyseJSONTool(app);
		// org.json accepts these unquoted keys and values; a matching action returns the code
		// itself, and -2 shows no toast.
		assertEquals(0, tool.getIfSuccess(new JSONObject("{action: login, code: 0, msg: 成功}"), "login"));
		assertEquals(-2, tool.getIfSuccess(new JSONObject("{action: login, code: -2, msg: 过期}"), "login"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(-1, tool.getIfSuccess(new JSONObject("{action: login, code: -1, msg: 用户名或密码错误}"), "login"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A reply for another action gives -1 and a toast naming the expected action, even though
		// its code is 0.
		assertEquals(-1, tool.getIfSuccess(new JSONObject("{action: logout, code: 0, msg: 成功}"), "login"));
		assertEquals("login数据类型接收错误！", ShadowToast.getTextOfLatestToast());
		int closedPort;
		// The socket is closed as soon as its free port is read, so a proxy on that port refuses
		// connections and sendJSON returns null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		JSONObject reply = NetTool.sendJSON("http://www.culture-app.example/mobile/api", null, "login", new JSONObject());
		// A null reply counts as -1 with the network toast.
		assertEquals(-1, tool.getIfSuccess(reply, "login"));
		assertEquals("请检查网络！", ShadowToast.getTextOfLatestToast());
	}
}
