package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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
		server = new ApiServer(seed);
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		app = (Data) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		settle();
		server.stop();
	}

	/* Runs the main looper until the condition holds, as the app's threads post their results to it. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/* Waits until no request of the app is under way and the main looper has nothing left to run. */
	protected static void settle() {
		waitFor("the app's requests", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SendJSONThread)
				&& ShadowLooper.shadowMainLooper().isIdle());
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

	/* A pull that waits for the refresh. */
	protected static void pull(PullToRefreshListView list, boolean down) {
		drag(list, down);
		waitFor("the refresh", () -> !list.isRefreshing());
	}

	/* Whether a background task of the app is running. */
	private static boolean loading() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("doInBackground")));
	}

	/* A pull whose request ends in the background while the main looper waits: what the list shows may change only on the UI thread. */
	protected static void pullHolding(PullToRefreshListView list, boolean down, Supplier<String> shown) throws InterruptedException {
		String before = shown.get();
		drag(list, down);
		waitFor("the page's request", ServerTestBase::loading);
		for (long end = System.currentTimeMillis() + 15000; loading() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals("rows changed off the UI thread", before, shown.get());
		waitFor("the refresh", () -> !list.isRefreshing());
	}

	/* A finger dragging the list down from its top, or up from its last row, then letting go. */
	private static void drag(PullToRefreshListView list, boolean down) {
		list.getRefreshableView().setSelection(down ? 0 : list.getRefreshableView().getCount() - 2);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f, direction = down ? 1 : -1;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 20; step <= 400; step += 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, x, y + direction * step, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x, y + direction * 400, 0));
		assertTrue("the pull starts a refresh", list.isRefreshing());
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
