/*
 * Tests the reservation list of a logged-in user against the fake server: each status in the
 * spinner lists its reservations with its own set of buttons, cancelling and confirming move a
 * reservation to another status, a failed pull-up is tried again for the same page, and stale
 * tokens are replaced by logging in again. The tab helper picks a status and waits for a given row
 * count, and row converts an adapter position into the child view shown.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest extends ServerTestBase {
	/**
	 * Indexed by status: for each spinner index the title of the single reservation seeded with
	 * that status.
	 */
	private static final String[] TITLES = {"城市摄影展", "民乐专场音乐会", "古籍修复讲座", "青年版画展", "粤剧折子戏", "岭南园林讲座"};
	private MyOrderActivity page;
	private PullToRefreshListView list;
	private ListView rows;

	/**
	 * Every test needs a logged-in user, since the list belongs to that user.
	 */
	@Before
	public void login() throws Exception {
		loginAs("wenhua", "123456");
	}

	private void open() {
		page = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		list = page.findViewById(R.id.orderlist);
		rows = list.getRefreshableView();
		settle();
	}

	/* Picks a status in the spinner and waits for its list, which has rowCount reservations. */
	private void tab(int status, int rowCount) {
		((Spinner) page.findViewById(R.id.spinner_Type)).setSelection(status);
		// The adapter counts 2 non-data positions; with one reservation the title must also match,
		// so the previous tab's single row is not mistaken for the new one.
		BooleanSupplier listed = () -> rows.getAdapter() != null && rows.getAdapter().getCount() == rowCount + 2
				&& (rowCount != 1 || text(row(0), R.id.myord_title).equals(TITLES[status]));
		waitFor("reservations of tab " + status, listed);
		// Settles and checks again so a reload still in flight cannot replace the list after the
		// wait has passed.
		settle();
		assertTrue(listed.getAsBoolean());
	}

	/**
	 * Idling the main looper lays out pending rows; position + 1 skips the leading position and
	 * subtracting the first visible position turns it into a child index.
	 */
	private View row(int position) {
		ShadowLooper.idleMainLooper();
		return rows.getChildAt(position + 1 - rows.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Lists which of the three buttons are visible, e.g. "luck cancel".
	 */
	private static String buttons(View row) {
		return (shown(row.findViewById(R.id.myord_luck)) ? "luck " : "") + (shown(row.findViewById(R.id.myord_ok)) ? "ok " : "")
				+ (shown(row.findViewById(R.id.myord_cancel)) ? "cancel" : "");
	}

	@Test
	public void eachStatusListsItsReservationsWithItsButtons() {
		open();
		// Only statuses 0, 1 and 2 have buttons; 3 to 5 have none.
		String[] expected = {"luck cancel", "ok cancel", "cancel", "", "", ""};
		for (int status = 0; status < 6; status++) {
			tab(status, 1);
			assertEquals(expected[status], buttons(row(0)).trim());
		}
		tab(0, 1);
		assertEquals("幸运码：358124", text(row(0), R.id.myord_luck));
		pull(list, true);
		waitForToast("没有新信息了！");
		pull(list, false);
		waitForToast("全部加载完毕");
		// Position 1 is the first reservation, whose project id is 1.
		rows.performItemClick(null, 1, 0);
		assertEquals(1L, shadowOf(page).getNextStartedActivity().getLongExtra("project_id", 0));
	}

	@Test
	public void cancelAndConfirmMoveTheReservation() {
		open();
		// Cancelling the only status-2 reservation leaves an empty list, 2 non-data positions, and
		// it shows up under status 5 beside the one already there.
		tab(2, 1);
		row(0).findViewById(R.id.myord_cancel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("取消成功！");
		assertEquals(2, rows.getAdapter().getCount());
		tab(5, 2);
		// Confirming the status-1 reservation moves it to status 0, where it gets a luck code.
		tab(1, 1);
		row(0).findViewById(R.id.myord_ok).performClick();
		waitForToast("确认成功！");
		assertEquals(2, rows.getAdapter().getCount());
		tab(0, 2);
		assertEquals(TITLES[1], text(row(0), R.id.myord_title));
		assertNotEquals("幸运码：", text(row(0), R.id.myord_luck));
	}

	/**
	 * Adds a confirmed reservation of user 1 for the given scene straight to the seed.
	 */
	private void reserve(int id, int scene) throws Exception {
		seed.getJSONArray("reservations").put(new JSONObject().put("id", id).put("user", 1).put("scene", scene)
				.put("status", "confirmed").put("occurred", 0).put("lucky", "100000"));
	}

	@Test
	public void aFailedPullLoadsTheSamePageAgainAndRowsChangeOnTheUiThread() throws Exception {
		// Ids 8 to 17 add 10 reservations to the one already under status 0, 11 in all; the first
		// page shows 10.
		for (int id = 8; id < 18; id++) {
			reserve(id, 12);
		}
		open();
		tab(0, 10);
		// With reservations removed the pull-up fails; the next pull-up reloads that same page and
		// brings the 11th.
		Object reservations = seed.remove("reservations");
		pull(list, false);
		seed.put("reservations", reservations);
		pullHolding(list, false, () -> String.valueOf(rows.getAdapter().getCount()));
		assertEquals(11 + 2, rows.getAdapter().getCount());
		// A reservation for scene 71 added afterwards comes first after a pull-down.
		reserve(18, 71);
		pullHolding(list, true, () -> String.valueOf(rows.getAdapter().getCount()));
		assertEquals("陶瓷艺术展", text(row(0), R.id.myord_title));
	}

	@Test
	public void expiredTokenLogsInAgainForTheListAndItsRefresh() {
		// A stale token is replaced both when the list first loads and when a pull-down refreshes
		// it.
		app.setToken("expired-token");
		open();
		tab(0, 1);
		app.setToken("expired-again");
		pull(list, true);
		waitForToast("没有新信息了！");
		assertNotEquals("expired-again", app.getToken());
	}
}
