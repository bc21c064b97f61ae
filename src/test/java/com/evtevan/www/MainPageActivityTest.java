package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest extends ServerTestBase {
	@Test
	public void startsWithListAndFilterButtons() {
		MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		PullToRefreshListView list = page.findViewById(R.id.mainlist);
		ListView rows = list.getRefreshableView();
		waitFor("first page", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
		assertEquals("城市", ((Button) page.findViewById(R.id.spinner_City)).getText().toString());
		assertEquals("类型", ((Button) page.findViewById(R.id.spinner_Kinds)).getText().toString());
		assertNotNull(page.findViewById(R.id.mineimgview));
	}
}
