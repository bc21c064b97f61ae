package com.evtevan.www;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/* Starts the stand-in server for each test and points the app's hosts at it through the JVM's proxy settings. */
public abstract class ServerTestBase {
	protected JSONObject seed;
	protected ApiServer server;
	protected Data app;

	@Before
	public void startServer() throws Exception {
		seed = ApiServer.loadSeed();
		customizeSeed();
		server = new ApiServer(seed);
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		app = (Data) RuntimeEnvironment.getApplication();
	}

	protected void customizeSeed() throws Exception {
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/* Runs the main looper until the condition holds, as the app's threads post their results to it. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/* Logs in as the seed's user through the server and keeps the session as LoginActivity does. */
	protected void loginAs(String name, String password) throws Exception {
		JSONObject data = new JSONObject().put("auth_id", name).put("password", password);
		JSONObject reply = NetTool.sendJSON("http://www.culture-app.example/mobile/api", null, "login", data);
		String token = reply.getJSONObject("data").getString("token");
		app.getSharedPreferences("token_time", Context.MODE_PRIVATE).edit().putString("token", token)
				.putInt("expired", (int) (System.currentTimeMillis() / 1000 + 3600)).putString("display_name", name)
				.putString("pass_word", password).commit();
		app.setToken(token);
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
