package com.evtevan.www;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/* A ListView inside a ScrollView: it measures to its full height so that every row shows. */
public class MyListView extends ListView {
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
