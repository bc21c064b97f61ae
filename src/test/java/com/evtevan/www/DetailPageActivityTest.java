/*
 * Drives the event detail page against the fake server of ServerTestBase: opening it from the main
 * list or by project id, checking the header texts and the per-slot rows, following the web links,
 * reserving a slot with and without a login, a refused reservation, and a stale token that is
 * replaced by logging in again. The open helper is what every test calls first, and it blocks
 * until both the details and the slots have been drawn.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailPageActivityTest extends ServerTestBase {
	private DetailPageActivity page;
	private ListView slots;

	/**
	 * Builds the activity through its full lifecycle, then waits until both the title and at least
	 * one slot row exist, so later reads never see a half-filled page.
	 */
	private void open(Intent intent) {
		page = Robolectric.buildActivity(DetailPageActivity.class, intent).setup().get();
		slots = page.findViewById(R.id.dp_listview);
		settle();
		waitFor("details and slots", () -> text(R.id.dp_title).length() > 0 && slots.getChildCount() > 0);
	}

	private void open(long projectId) {
		open(new Intent(app, DetailPageActivity.class).putExtra("project_id", projectId));
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * getChildAt only returns rows that are laid out, so row must be one of the visible slots.
	 */
	private TextView slot(int row, int id) {
		return (TextView) slots.getChildAt(row).findViewById(id);
	}

	/**
	 * Asserts which activity was started next and returns its intent so the test can launch that
	 * activity for real.
	 */
	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void tappingAnEventShowsItsDetailsAndTimeSlots() {
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.mainlist)).getRefreshableView();
		settle();
		// Position 1 is the first event, because the refreshable list counts one position before
		// the data rows.
		rows.performItemClick(null, 1, 0);
		open(next(main, DetailPageActivity.class));
		assertEquals("新年非遗市集", text(R.id.dp_title));
		assertEquals("活动地点：北京民俗博物馆", text(R.id.dp_address));
		assertEquals("主办单位：北京民俗博物馆", text(R.id.dp_vendor));
		assertEquals("联系电话：010-62000012", text(R.id.dp_phone));
		assertNotNull(((ImageView) page.findViewById(R.id.dp_backimg)).getDrawable());
		// Of the three slots, the first is bookable with 20 places, the second has no button, and
		// the third has already started and has no button either.
		assertEquals(3, slots.getChildCount());
		assertTrue(slot(0, R.id.dp_timeLeft).getText().toString().startsWith("距开始1天"));
		assertEquals("剩余名额：20", slot(0, R.id.dp_peopleLeft).getText().toString());
		assertEquals("预约", slot(0, R.id.detail_itemorderbutton).getText().toString());
		assertFalse(shown(slot(1, R.id.detail_itemorderbutton)));
		assertEquals("已开始", slot(2, R.id.dp_timeLeft).getText().toString());
		assertFalse(shown(slot(2, R.id.detail_itemorderbutton)));
	}

	@Test
	public void briefOrganiserAndPlaceOpenTheirPages() {
		open(6);
		assertEquals("联系电话：无", text(R.id.dp_phone));
		// Each of the three controls is paired with the URL path segment it should open for
		// project 6.
		int[] links = {R.id.dp_weburlbutton, R.id.dp_vendor, R.id.dp_address};
		String[] pages = {"project", "vendor", "place"};
		for (int i = 0; i < links.length; i++) {
			page.findViewById(links[i]).performClick();
			Intent intent = next(page, WebActivity.class);
			String url = "http://www.culture-app.example/" + pages[i] + "/6.html";
			assertEquals(url, intent.getStringExtra("url"));
			WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
			// WebActivity's content view is a WebView that loads exactly the url extra it
			// received.
			assertEquals(url, shadowOf((WebView) shadowOf(web).getContentView()).getLastLoadedUrl());
		}
	}

	@Test
	public void reservingASlotNeedsLoginThenTakesAPlace() throws Exception {
		open(12);
		// Without a login the reserve button leads to LoginActivity instead of reserving.
		slot(0, R.id.detail_itemorderbutton).performClick();
		next(page, LoginActivity.class);
		loginAs("wenhua", "123456");
		// Reopened after login so the page is built with the new token.
		open(12);
		slot(0, R.id.detail_itemorderbutton).performClick();
		waitForToast("预约成功！");
		// A successful reservation reloads the slots, taking one place away and hiding the button
		// for that slot.
		waitFor("slots reloaded", () -> slot(0, R.id.dp_peopleLeft).getText().toString().equals("剩余名额：19"));
		assertFalse(shown(slot(0, R.id.detail_itemorderbutton)));
		MyOrderActivity mine = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		((Spinner) mine.findViewById(R.id.spinner_Type)).setSelection(2);
		ListView joined = ((PullToRefreshListView) mine.findViewById(R.id.orderlist)).getRefreshableView();
		// Two reservations plus the two non-data positions the pull-to-refresh adapter reports;
		// spinner index 2 is the 已报名 list.
		waitFor("the reservation under 已报名", () -> joined.getAdapter() != null && joined.getAdapter().getCount() == 2 + 2);
		assertEquals("新年非遗市集", ((TextView) joined.getAdapter().getView(1, null, joined).findViewById(R.id.myord_title)).getText().toString());
	}

	@Test
	public void refusedReservationShowsTheServersMessage() throws Exception {
		loginAs("wenhua", "123456");
		open(1);
		assertFalse(shown(slot(0, R.id.detail_itemorderbutton)));
		// Books scene 12 directly through the API first, so the click on the second slot is
		// refused and the server's message is shown as the toast.
		NetTool.sendJSON("http://www.culture-app.example/mobile/api", app.getToken(), "reservation_join", new JSONObject().put("scene_id", "12"));
		slot(1, R.id.detail_itemorderbutton).performClick();
		waitForToast("您已预约该场次");
	}

	@Test
	public void expiredTokenLogsInAgainAndShowsTheDetails() throws Exception {
		loginAs("wenhua", "123456");
		// A stale token in memory must not stop the page: it logs in again, and the new token is
		// the one both held in memory and saved.
		app.setToken("expired-token");
		open(1);
		assertEquals("城市摄影展", text(R.id.dp_title));
		assertFalse(shown(slot(0, R.id.detail_itemorderbutton)));
		String token = app.getSharedPreferences("token_time", Context.MODE_PRIVATE).getString("token", null);
		assertNotEquals("expired-token", app.getToken());
		assertEquals(token, app.getToken());
	}
}
