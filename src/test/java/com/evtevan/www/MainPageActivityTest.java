/*
 * Exercises the main event list against the fake server: its first page and placeholders, the
 * upgrade dialog in its optional and forced forms, the city and kind filters whose choices come
 * from cached dictionaries, pull-down and pull-up paging with a failed request in between, and the
 * button that leads to login or to the user's reservations. Tests change the inherited seed JSON
 * before opening the page to make the server answer differently.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest extends ServerTestBase {
	private MainPageActivity page;
	private ListView rows;

	/**
	 * open only builds the activity; openAndSettle also lets the loading started in onCreate
	 * finish.
	 */
	private void open() {
		page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		rows = ((PullToRefreshListView) page.findViewById(R.id.mainlist)).getRefreshableView();
	}

	private void openAndSettle() {
		open();
		settle();
	}

	/**
	 * getView builds a fresh row from the adapter, so it works for rows not on screen; position +
	 * 1 skips the leading non-data position.
	 */
	private TextView rowText(int position, int id) {
		return (TextView) rows.getAdapter().getView(position + 1, null, rows).findViewById(id);
	}

	@Test
	public void startsWithListAndFilterButtons() {
		// While the lock is held both the wait bar and the empty view are showing.
		synchronized (server) { // holds the server's replies while the page waits
			open();
			assertTrue(shown(page.findViewById(R.id.main_page_waitbar)));
			assertTrue(shown(page.findViewById(R.id.main_page_empty)));
		}
		settle();
		// The first page holds 10 events; the adapter adds 2 non-data positions.
		assertEquals(10 + 2, rows.getAdapter().getCount());
		assertFalse(shown(page.findViewById(R.id.main_page_waitbar)));
		assertEquals("新年非遗市集", rowText(0, R.id.maincontenttitle).getText().toString());
		assertEquals("北京民俗博物馆", rowText(0, R.id.maincontentaddress).getText().toString());
		assertEquals("1", rowText(0, R.id.maincontentpeople).getText().toString());
		// Start times are shown as yyyy-MM-dd HH:mm.
		assertTrue(rowText(0, R.id.maincontenttime).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertNotNull(((ImageView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.mainimg)).getDrawable());
		assertEquals("城市", ((Button) page.findViewById(R.id.spinner_City)).getText().toString());
		assertEquals("类型", ((Button) page.findViewById(R.id.spinner_Kinds)).getText().toString());
		// With the seed's version data no upgrade dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offersNewerVersionWithCancelWhenNotForced() throws Exception {
		// A newer last_version in the seed makes the page offer an upgrade.
		seed.getJSONObject("version").put("last_version", "1.1");
		openAndSettle();
		waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting opens the download link with ACTION_VIEW.
		assertEquals("http://www.eventapp.example/download/app.apk", view.getDataString());
	}

	@Test
	public void forcedUpdateHasNoCancel() throws Exception {
		// With force_update set to 0 the dialog is shown with no negative button.
		seed.getJSONObject("version").put("last_version", "1.0.1").put("force_update", 0);
		openAndSettle();
		waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(shown(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)));
	}

	/**
	 * The filter buttons open a popup whose list gets its adapter only after the dictionary is
	 * loaded, hence the wait.
	 */
	private ListView popup(int button) {
		page.findViewById(button).performClick();
		ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_pop);
		waitFor("dictionary", () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Joins the choices with spaces, e.g. "全部 北京 上海 广州".
	 */
	private String items(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(list.getAdapter().getItem(i)).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void cityAndKindFiltersReloadTheList() {
		openAndSettle();
		ListView cities = popup(R.id.spinner_City);
		assertEquals("全部 北京 上海 广州", items(cities));
		// Position 2 of "全部 北京 上海 广州" is 上海, which becomes the button text and reloads 3 events.
		cities.performItemClick(null, 2, 0);
		assertEquals("上海", ((Button) page.findViewById(R.id.spinner_City)).getText().toString());
		waitFor("Shanghai's events", () -> rows.getAdapter().getCount() == 3 + 2);
		ListView kinds = popup(R.id.spinner_Kinds);
		assertEquals("全部 演出 展览 讲座", items(kinds));
		// Position 1 of the kinds is 演出, leaving one Shanghai event.
		kinds.performItemClick(null, 1, 0);
		waitFor("Shanghai's shows", () -> rows.getAdapter().getCount() == 1 + 2);
		assertEquals("室内乐之夜", rowText(0, R.id.maincontenttitle).getText().toString());
	}

	@Test
	public void dictionariesAreDownloadedAgainOnlyWhenTheServersAreNewer() throws Exception {
		openAndSettle();
		assertEquals(4, popup(R.id.spinner_City).getAdapter().getCount());
		// A city added on the server is not shown while the cached dictionary is as new as the
		// server's update_time.
		seed.getJSONArray("location").put(new JSONObject().put("id", 4).put("index", 0).put("value", "深圳"));
		openAndSettle();
		assertEquals("全部 北京 上海 广州", items(popup(R.id.spinner_City)));
		// Moving the location update time later makes the next open download the list again, now
		// with 深圳 after 全部.
		seed.getJSONObject("update_time").put("location", "2026-12-01 09:00:00");
		openAndSettle();
		assertEquals("全部 深圳 北京 上海 广州", items(popup(R.id.spinner_City)));
	}

	@Test
	public void failedDictionaryDownloadIsTriedAgainAndKeepsTheCachedOne() throws Exception {
		// The first open finds no city dictionary; the second open tries again and gets it.
		Object cities = seed.remove("location");
		openAndSettle();
		seed.put("location", cities);
		openAndSettle();
		assertEquals("全部 北京 上海 广州", items(popup(R.id.spinner_City)));
		// A newer update time whose download fails leaves the cached cities in place and still
		// selectable.
		seed.getJSONObject("update_time").put("location", "2026-12-01 09:00:00");
		seed.remove("location");
		openAndSettle();
		ListView list = popup(R.id.spinner_City);
		assertEquals("全部 北京 上海 广州", items(list));
		list.performItemClick(null, 2, 0);
		assertEquals("上海", ((Button) page.findViewById(R.id.spinner_City)).getText().toString());
	}

	@Test
	public void pullDownRefreshesOnlyNewsAndPullUpLoadsNextPages() throws Exception {
		openAndSettle();
		PullToRefreshListView list = page.findViewById(R.id.mainlist);
		waitFor("first page", () -> rows.getAdapter() != null);
		pull(list, true);
		waitForToast("没有新信息了！");
		// Start one day ahead, 86400000 ms, and end one hour after that, 3600000 ms.
		long start = System.currentTimeMillis() + 86400000L;
		seed.getJSONArray("projects").put(new JSONObject("{id: 13, title: 新馆开放日, location: 2, activity_type: 1, address: 新馆, phone: null, vendor: 新馆}")
				.put("scenes", new org.json.JSONArray().put(new JSONObject().put("id", 131).put("start", start).put("end", start + 3600000).put("places", 9))));
		// The text changes when either the row count or the first title changes.
		Supplier<String> shown = () -> rows.getAdapter().getCount() + rowText(0, R.id.maincontenttitle).getText().toString();
		pullHolding(list, true, shown);
		waitFor("the new event first", () -> rowText(0, R.id.maincontenttitle).getText().toString().equals("新馆开放日"));
		// With projects removed the pull-up fails; the next pull-up asks for the same page again
		// and the list reaches 13 events.
		Object projects = seed.remove("projects");
		pull(list, false);
		seed.put("projects", projects);
		pullHolding(list, false, shown);
		waitFor("second page", () -> rows.getAdapter().getCount() == 13 + 2);
		// One more pull-up past the last page shows the 全部加载完毕 toast.
		pull(list, false);
		waitForToast("全部加载完毕");
	}

	@Test
	public void mineButtonLeadsToLoginOrToReservations() throws Exception {
		openAndSettle();
		ImageView mine = page.findViewById(R.id.mineimgview);
		// The icon is R.drawable.mine when logged out and R.drawable.mineok after login.
		assertEquals(R.drawable.mine, shadowOf(mine.getDrawable()).getCreatedFromResId());
		page.findViewById(R.id.minebutton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		loginAs("wenhua", "123456");
		openAndSettle();
		assertEquals(R.drawable.mineok, shadowOf(((ImageView) page.findViewById(R.id.mineimgview)).getDrawable()).getCreatedFromResId());
		page.findViewById(R.id.minebutton).performClick();
		assertEquals(MyOrderActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
