/*
 * Shows a paged list of projects fetched from a remote API, filtered by a city and an activity
 * type that are picked from two drop-down popups whose choices are cached in a local SQLite
 * database. onCreate starts a version check, a last-update-time request and a first-page project
 * request on SendJSONThread workers. Their replies come back as messages to mHandler, which
 * refreshes the cached dictionaries, fills mData and attaches MyAdapter. Pull-down and pull-up
 * gestures run GetNewDataTask and GetMoreDataTask, which share page_index, hide_city_value,
 * hide_kind_value and mData with the handler and the filter listeners. mData must be set before
 * MyAdapter is attached to the list, because getCount reads its size.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity{
	
	public ImageView mineimgview;
	/**
	 * Reads the success flag of each SendJSONThread reply in mHandler through getIfSuccess, with
	 * the request name as the second argument.
	 */
	private analyseJSONTool analyseJSON = new analyseJSONTool(this);
	private Data dataApplication = null;
	private LayoutInflater mInflater;
	private RelativeLayout minebutton;
	private ProgressBar MainPage_waitbar;

	private Button cityButton;
    private Button kindButton;
    private PopupWindow cityPopWin;
    private PopupWindow kindPopWin;
    private ListView citylv;
    private ListView kindlv;
    private ArrayAdapter<String> city_adapter;
    private ArrayAdapter<String> kind_adapter;
    
    private SQLiteDatabase city_type_db = null;
    
	/**
	 * Key "0" with the label 全部 is the no-filter choice. store_city_kind_data writes it as the
	 * first row of each dictionary table, and onCreate uses these keys as the starting filters.
	 */
	private static final String default_hide_city_value = "0";
	private static final String default_hide_kind_value = "0";
	private static final String default_hide_city_value_name = "全部";
	private static final String default_hide_kind_value_name = "全部";
	/**
	 * Keys of the current city and activity-type filters. Every project request sends them as
	 * location and activity_type.
	 */
	private String hide_city_value;
	private String hide_kind_value;
	/**
	 * Labels shown in the two popups. Null means the list still has to be read from the database,
	 * and the UPDATE_TIME_RETURN branch checks for that before it reloads.
	 */
	private ArrayList<String> city_value = null;
	private ArrayList<String> kind_value = null;
	
	/**
	 * 1-based page of the project list that was last asked for. Refreshes and filter changes reset
	 * it to 1, each pull-up raises it by one, and it drops back when that page comes back empty or
	 * fails.
	 */
	private int page_index = 1;
	private static final int page_size = 10;
    
    private PullToRefreshListView mListView;
	private List<Map<String, Object>> mData;
	private MyAdapter mAdapter;
	/**
	 * Message codes. Codes 4 to 8 tag the replies of SendJSONThread requests, while 0 to 3 and 9
	 * are sent by the two AsyncTasks from onPostExecute. The two sets must not overlap, because
	 * one switch handles both.
	 */
	private static final int LOCAL_DATA_RETURN = 4;
	private static final int TYPE_DATA_RETURN = 5;
	private static final int UPDATE_TIME_RETURN = 6;
	private static final int FIRST_PROJECTS_UPDATA_RETURN = 7;
	private static final int ID_VERSION_CHECK = 8;
	
	private static final int FRESH_OK = 0;
	private static final int FRESH_NONE = 1;
	private static final int LOAD_OK = 2;
	private static final int LOAD_NONE = 3;
	private static final int FRESH_FRASH = 9;
	
	/**
	 * Strings returned by doInBackground. onPostExecute maps them back to the message codes above
	 * on the UI thread.
	 */
	private static final String FRESH_OK_MASSAGE = "fresh_ok";
	private static final String FRESH_NONE_MASSAGE = "fresh_none";
	private static final String LOAD_OK_MASSAGE = "load_ok";
	private static final String LOAD_NONE_MASSAGE = "load_none";
	private static final String FRESH_FRASH_MESSAGE = "fresh_reset";
	
	/**
	 * Filter keys kept in the same order as the labels in city_value and kind_value, so the
	 * position of a clicked popup row picks its key here.
	 */
	private Vector<String> hide_city_valueArray = new Vector<String>();
	private Vector<String> hide_kind_valueArray = new Vector<String>();
	
	private static final String version_check_URL = "http://www.eventapp.example/mobile/api";
	private static final String last_update_time_URL = "http://www.eventapp.example/mobile/api";
	private static final String update_dict_URL = "http://www.eventapp.example/mobile/api";
	private static final String update_projects_URL = "http://www.eventapp.example/mobile/api";
    
	/**
	 * Points to the running instance once onCreate has run.
	 */
	public static Activity m_Instance = null;

	@Override
	protected void onDestroy() {
		// The database is opened lazily by get_city_kind_data or store_city_kind_data, so it may
		// still be null if neither ran.
		if(city_type_db != null) {
			city_type_db.close();
		}
		super.onDestroy();
	}

    private void initToken(){
        // A non-null token selects the mineok icon, otherwise the plain mine icon. onNewIntent
        // calls this again so that the icon follows the current token.
        String token = dataApplication.getToken();
        if (token != null) {
            mineimgview.setImageResource(R.drawable.mineok);
        } else {
            mineimgview.setImageResource(R.drawable.mine);
        }
    }

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);
        m_Instance = this;
        // Stays null if the package lookup fails, and is then sent as is in the version-check
        // body.
        String current_version = null;
        try {
			current_version = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("client_type", "android");
			dataObj.put("current_version", current_version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply reaches mHandler as ID_VERSION_CHECK, where it may open an upgrade dialog.
		new SendJSONThread(version_check_URL, null, "version_check", dataObj, mHandler, ID_VERSION_CHECK,null,null,-1).start();
        
		mineimgview = (ImageView) findViewById(R.id.mineimgview);
        dataApplication = (Data)getApplication();
        initToken();
		mInflater = LayoutInflater.from(this);
		
		MainPage_waitbar = (ProgressBar)findViewById(R.id.main_page_waitbar);
		
	    minebutton = (RelativeLayout)findViewById(R.id.minebutton);
	    MyOnClickListener myClickListener = new MyOnClickListener();
	    minebutton.setOnClickListener(myClickListener);
        cityButton = (Button) this.findViewById(R.id.spinner_City);
        kindButton = (Button) this.findViewById(R.id.spinner_Kinds);
        cityButton.setOnClickListener(myClickListener);
        kindButton.setOnClickListener(myClickListener);
        
        View myCityView = this.getLayoutInflater().inflate(R.layout.pop, null);
        View myKindView = this.getLayoutInflater().inflate(R.layout.pop, null);
        
        DisplayMetrics m = mInflater.getContext().getResources().getDisplayMetrics();
        // The cast applies to the difference before the integer division. For example, width 720
        // px and scaledDensity 1.5 give (720 - 30) / 2 = 345 px, so each popup matches half of the
        // screen less the margins.
        int buttonWidth =(int) (m.widthPixels - 20*m.scaledDensity)/2;
        
        DisplayMetrics metrics = new DisplayMetrics();  
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        
        // The height is 315 dp converted to pixels. For example, density 2 gives 630 px. The last
        // argument makes the popup focusable, so a tap outside it closes it.
        cityPopWin = new PopupWindow(myCityView, buttonWidth, (int) (315 * metrics.density), true);
        kindPopWin = new PopupWindow(myKindView, buttonWidth, (int) (315 * metrics.density), true);
        cityPopWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.whiteback));
        kindPopWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.whiteback));//这是背景
        cityPopWin.setFocusable(true);
        kindPopWin.setFocusable(true);
        
        citylv = (ListView) myCityView.findViewById(R.id.lv_pop);
        kindlv = (ListView) myKindView.findViewById(R.id.lv_pop);
        
        JSONObject lastUpdateTimeObj = new JSONObject();
        // On a fresh instance both label lists are still null, so the last-update-time request is
        // sent. Its reply decides whether each dictionary is downloaded again or read from the
        // database.
        if(city_value != null && kind_value != null){
        	city_adapter = new ArrayAdapter<String>(this,R.layout.myspinner,city_value);
        	citylv.setAdapter(city_adapter);
        	kind_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,kind_value);
        	kindlv.setAdapter(kind_adapter);
        }
        else{
        	new SendJSONThread(last_update_time_URL, null, "last_update_time", lastUpdateTimeObj, mHandler, UPDATE_TIME_RETURN,null,null,-1).start();
        }
        MyOnItemClickListener myItemClickListener = new MyOnItemClickListener();
        citylv.setOnItemClickListener(myItemClickListener);
        kindlv.setOnItemClickListener(myItemClickListener);
        
        mListView = (PullToRefreshListView) findViewById(R.id.mainlist);
        
		View emptyView = findViewById(R.id.main_page_empty);
		mListView.setEmptyView(emptyView);
		
		// BOTH turns on pull-down, which runs GetNewDataTask, and pull-up, which runs
		// GetMoreDataTask.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// The label is formatted once, when the listener is created, so every pull shows that
			// same time.
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetNewDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetMoreDataTask().execute();
			}
		});
		mAdapter = new MyAdapter();
		
		// mData is still null on creation, so the first page is requested with the default "0"
		// filters. The adapter is attached only when the reply arrives in
		// FIRST_PROJECTS_UPDATA_RETURN.
		if(mData==null){
			hide_city_value = default_hide_city_value;
			hide_kind_value = default_hide_kind_value;
			JSONObject projectsObj = new JSONObject();
			try {
				projectsObj.put("location", hide_city_value);
				projectsObj.put("activity_type", hide_kind_value);
				projectsObj.put("page_index", String.valueOf(page_index));
				projectsObj.put("page_size", String.valueOf(page_size));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new SendJSONThread(update_projects_URL, null, "update_projects", projectsObj, mHandler, FIRST_PROJECTS_UPDATA_RETURN,null,null,-1).start();
			MainPage_waitbar.setVisibility(View.VISIBLE);
		}
		else
			mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new MyMainListOnItemClickListener());
	}
	public ArrayList<String> get_city_kind_data(String tableName){
		ArrayList<String> list = new ArrayList<String>();
		// Opens the private database city_type_value on first use. Later calls reuse the same
		// handle.
		if(city_type_db==null){
        	city_type_db = this.openOrCreateDatabase("city_type_value",MODE_PRIVATE,null);
        }
		String creatSQL = "create table if not exists ";
	    creatSQL += tableName;
	    // Both dictionary tables share this layout: key holds the filter id sent to the server,
	    // and value holds the label shown in the popup.
	    creatSQL += "(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,value TEXT NOT NULL)";
	    city_type_db.execSQL(creatSQL);
	    
	    Vector<String> keyArray;
	    // A table named city_value fills the city key array. Any other name fills the
	    // activity-type key array.
	    if(tableName.compareTo("city_value")==0)
	    	keyArray = hide_city_valueArray;
	    else
	    	keyArray = hide_kind_valueArray;
	    // Cleared before it is refilled, so the keys stay aligned by position with the fresh label
	    // list returned below.
	    keyArray.clear();
	    Cursor cursor = city_type_db.query(tableName, null, null, null, null, null, null);  
        cursor.moveToFirst();
        // Each step appends the key and the label from the same row. Index i in keyArray and in
        // list therefore describes one row. An empty table gives an empty list and an empty key
        // array.
        while(!cursor.isAfterLast()){  
        	int index = cursor.getColumnIndex("key");  
    	    keyArray.add(cursor.getString(index));
            index = cursor.getColumnIndex("value");  
            list.add(cursor.getString(index));
            cursor.moveToNext();  
        }  
        cursor.close();
        if(tableName.compareTo("city_value")==0){
        	// When the city table has rows, the current city filter becomes the first key that was
        	// read.
        	if(hide_city_valueArray.size()>0)
        		hide_city_value = hide_city_valueArray.elementAt(0);
        	else if(hide_kind_valueArray.size()>0)
        		hide_kind_value = hide_kind_valueArray.elementAt(0);
        }
	    return list;
	}
	// Sorts the three parallel lists together by ascending index
	private void bubble_sort(Vector<Integer> indexArray,Vector<String> keyArray,ArrayList<String> list){
		// Each pass swaps the smallest remaining index into place and moves the key and label with
		// it. For example, indexes [3,1,2] with keys [a,b,c]: pass 0 swaps positions 0 and 1,
		// giving [1,3,2] and [b,a,c]; pass 1 swaps 1 and 2, giving [1,2,3] and [b,c,a].
		int size = keyArray.size();
		for(int i=0;i<size-1;i++){
			int min = i;
			for(int j=i+1;j<size;j++){
				if(indexArray.elementAt(min).compareTo(indexArray.elementAt(j))>0)
					min = j;
			}
			// No swap is made when the element is already the smallest, so equal indexes keep
			// their order.
			if(min != i){
				int tempint;
				String temp;
				tempint = indexArray.elementAt(min);
				indexArray.set(min, indexArray.elementAt(i));
				indexArray.set(i, tempint);
				temp = keyArray.elementAt(min);
				keyArray.set(min, keyArray.elementAt(i));
				keyArray.set(i, temp);
				temp = list.get(min);
				list.set(min, list.get(i));
				list.set(i, temp);
			}
		}
	}
	public void store_city_kind_data(JSONArray data,String tableName){
		if(city_type_db==null){
        	city_type_db = this.openOrCreateDatabase("city_type_value",MODE_PRIVATE,null);
        }
		String creatSQL = "create table if not exists ";
	    creatSQL += tableName;
	    creatSQL += "(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL,value TEXT NOT NULL)";
	    city_type_db.execSQL(creatSQL);
	    
	    // All old rows are deleted before writing, so a refresh replaces the dictionary instead of
	    // adding to it.
	    city_type_db.delete(tableName, null, null);
	    ContentValues cv = new ContentValues();
	    if(tableName.compareTo("city_value")==0){
	    	cv.put("key", default_hide_city_value);
	        cv.put("value", default_hide_city_value_name);
	    }
	    else{
	    	cv.put("key", default_hide_kind_value);
	        cv.put("value", default_hide_kind_value_name);
	    }
        // The no-filter row is inserted before the server rows, so it comes first in insertion
        // order.
        city_type_db.insert(tableName, "_id", cv);
        Vector<Integer> indexArray = new Vector<Integer>();
	    Vector<String> keyArray = new Vector<String>();
	    ArrayList<String> list = new ArrayList<String>();
	    try {
	    	// A JSONException ends the loop at the bad element. The elements parsed before it are
	    	// still sorted and stored, and the rest are dropped.
	    	for (int i = 0;i < data.length();i++){
	    		JSONObject raw = data.getJSONObject(i);
	            ContentValues cu = new ContentValues();
	            int index = raw.getInt("index");
	            // The numeric id is stored as text, because filter keys travel as strings in the
	            // project requests.
	            String key = String.valueOf(raw.getInt("id"));
	            String value = raw.getString("value");
	            indexArray.addElement(index);
	            keyArray.addElement(key);
	            list.add(value);
	        }
	    } catch (JSONException e) {
			e.printStackTrace();
		}
	    // The rows are sorted by the server's index field before insertion, so the popup order
	    // follows that field rather than the array order.
	    bubble_sort(indexArray,keyArray,list);
	    for(int i=0;i<keyArray.size();i++){
	        ContentValues cv1 = new ContentValues();
	        cv1.put("key", keyArray.elementAt(i));
	        cv1.put("value", list.get(i));
	        city_type_db.insert(tableName, "_id", cv1);
	    }
	}
	@SuppressLint("UseValueOf")
	public List<Map<String, Object>> getData(JSONArray arrayList) {  
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        JSONObject tempObj;
		try {
			for(int i=0;i<arrayList.length();i++){
		        Map<String, Object> map = new HashMap<String, Object>();
				tempObj = arrayList.getJSONObject(i);
	            map.put("project_id", new Long(tempObj.getLong("id")));  
	            map.put("title", tempObj.getString("title"));  
	            map.put("img", tempObj.getString("cardImgUri"));  
	            map.put("address", tempObj.getString("address"));  
	            map.put("peopleorder", new Integer(tempObj.getInt("reservationCount")));
	            map.put("time", tempObj.getString("sceneTime"));
	            list.add(map);
		    }
		    return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return list;
		}
	}
	
	@SuppressLint("UseValueOf")
	public void addData(JSONArray arrayList) {
		JSONObject tempObj;
		try {
            for(int i=0;i<arrayList.length();i++){
		        Map<String, Object> map = new HashMap<String, Object>();
			    tempObj = arrayList.getJSONObject(i);
                map.put("project_id", new Long(tempObj.getLong("id")));  
                map.put("title", tempObj.getString("title"));  
                map.put("img", tempObj.getString("cardImgUri"));  
                map.put("address", tempObj.getString("address"));  
                map.put("peopleorder", new Integer(tempObj.getInt("reservationCount")));
                map.put("time", tempObj.getString("sceneTime"));
                mData.add(map);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) { 
	    super.onNewIntent(intent); 
	    initToken();
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to MobclickAgent and JPushInterface, paired with the matching calls in
		// onResume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	    
    /**
     * Pull-down refresh. doInBackground asks again for page 1 with the current filters and only
     * stores the reply in pageList. onPostExecute, on the UI thread, turns that into mData and
     * sends the matching message to mHandler.
     */
    private class GetNewDataTask extends AsyncTask<Void, Void, String[]> {  
        private JSONArray pageList;	// the page read in the background; onPostExecute puts it in mData on the UI thread
        @Override  
        @SuppressLint("UseValueOf")  
        protected String[] doInBackground(Void... params) {  
            String[] result = null; 
			try {
				// Waits one second before building the request.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A refresh always starts again from the first page, so a later pull-up asks for page
			// 2.
			page_index=1;
			JSONObject dataObj = new JSONObject();
	        try {
				dataObj.put("location", hide_city_value);
				dataObj.put("activity_type", hide_kind_value);
				dataObj.put("page_index", String.valueOf(page_index));
				dataObj.put("page_size", String.valueOf(page_size));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Blocking request on the background thread. A null response means no reply, and the
			// task then returns null.
			JSONObject responseObj = NetTool.sendJSON(update_projects_URL, null, "update_projects", dataObj);
			if(responseObj!=null){
				try {
					int codeInt = responseObj.getInt("code");
					// A non-zero code returns null, so onPostExecute sends no message but still
					// ends the refresh animation.
					if(codeInt!=0)
						return result;
				} catch (JSONException e) {
					e.printStackTrace();
					return result;
				}
				JSONArray arrayList = new JSONArray();
				Long fresh_first_id = new Long(-1);
				try {
					arrayList = responseObj.getJSONObject("data").getJSONArray("list");
					if(arrayList.length()>0){
					    fresh_first_id = arrayList.getJSONObject(0).getLong("id");
						// With nothing shown yet, any non-empty page is taken as a full reset, and
						// FRESH_FRASH attaches the adapter.
						if(mData==null||(mData!=null&&mData.size()<1)){
							pageList = arrayList;
							return new String[] {FRESH_FRASH_MESSAGE};
						}
						else{
							// Reload only when the newest project differs from the first one shown
							if(!fresh_first_id.equals(mData.get(0).get("project_id"))){
								pageList = arrayList;
								return new String[] {FRESH_OK_MASSAGE};
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached when the list is empty, when the first id equals the one shown, or after
				// a JSON error. For example, shown first id 42 and server first id 42 leads to the
				// "没有新信息了！" toast, while 57 would have replaced mData.
				return new String[] {FRESH_NONE_MASSAGE};
			}
			else
				return result;
        }  
  
        @Override  
        protected void onPostExecute(String[] result) {  
        	Message msg = mHandler.obtainMessage(); 
        	if(result!=null){
        		if (result[0].equals(FRESH_NONE_MASSAGE)) { 
				    msg.what = FRESH_NONE;
        		}
        		else if(result[0].equals(FRESH_FRASH_MESSAGE)){
        			// mData is replaced here on the UI thread, before the message is sent, so the
        			// adapter's next getCount already sees the new list.
        			mData = getData(pageList);
        			msg.what = FRESH_FRASH;
        		}
        		else{
        			mData = getData(pageList);
        			msg.what = FRESH_OK;
        		}
			    mHandler.sendMessage(msg); 
			} 
            // Called on every path, including a null result, so the pull-to-refresh header always
            // closes.
            mListView.onRefreshComplete();  
            super.onPostExecute(result);  
        }  
    }  

    /**
     * Pull-up paging. doInBackground moves page_index forward and fetches that page. onPostExecute
     * appends it to mData, or reports the end of the list, and keeps page_index pointing at the
     * last page that loaded.
     */
    private class GetMoreDataTask extends AsyncTask<Void, Void, String[]> {  
        private JSONArray pageList;	// the page read in the background; onPostExecute puts it in mData on the UI thread

        @Override  
        protected String[] doInBackground(Void... params) {  
            String[] result = null; 
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With no data yet the index stays at its current value, and the reply is treated as a
			// first load below.
			if(mData!=null)
			    page_index++;
			JSONObject dataObj = new JSONObject();
	        try {
				dataObj.put("location", hide_city_value);
				dataObj.put("activity_type", hide_kind_value);
				dataObj.put("page_index", String.valueOf(page_index));
				dataObj.put("page_size", String.valueOf(page_size));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject responseObj = NetTool.sendJSON(update_projects_URL, null, "update_projects", dataObj);
			if(responseObj!=null){
				try {
					int codeInt = responseObj.getInt("code");
					if(codeInt!=0)
						return result;
				} catch (JSONException e) {
					e.printStackTrace();
					return result;
				}
				JSONArray arrayList = new JSONArray();
				try {
					// A missing data or list field leaves arrayList empty. With data already
					// shown, this is reported as LOAD_NONE.
					arrayList = responseObj.getJSONObject("data").getJSONArray("list");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(mData==null){
					pageList = arrayList;
					return new String[] {FRESH_FRASH_MESSAGE};
				}
				else{
					// For example, page_index 2 becomes 3. An empty third page sets it back to 2
					// and shows the "全部加载完毕" toast, so the next pull asks for page 3 again.
					if(arrayList.length()==0){
						page_index--;
						return new String[] {LOAD_NONE_MASSAGE};
					}
					else{
						pageList = arrayList;
						return new String[] {LOAD_OK_MASSAGE};
					}
				}
			}
			return result;
        }  
  
        @Override  
        protected void onPostExecute(String[] result) {  
        	Message msg = mHandler.obtainMessage(); 
        	if(result!=null){
            	if (result[0].equals(LOAD_NONE_MASSAGE)) { 
					msg.what = LOAD_NONE;
            	}
            	else if(result[0].equals(FRESH_FRASH_MESSAGE)){
            		// With no earlier data, the page replaces mData, and FRESH_FRASH attaches the
            		// adapter for the first time.
            		mData = getData(pageList);
            		msg.what = FRESH_FRASH;
            	}
            	else{
            		// The page is appended to the existing list, and LOAD_OK makes the adapter
            		// redraw with the extra rows.
            		addData(pageList);
					msg.what = LOAD_OK;
            	}
				mHandler.sendMessage(msg); 
			} 
			else if(mData!=null)
				page_index--;	// the page was not loaded: the next pull asks for it again
            // Called on every path, so the footer spinner stops even when the request failed.
            mListView.onRefreshComplete();  
            super.onPostExecute(result);  
        }  
    }
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
    	@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			// For the codes sent by the AsyncTasks obj is unset, which the cast allows. Only the
			// reply branches read sendandres.
			SendAndResObj sendandres = (SendAndResObj) msg.obj;
			switch (msg.what) {
			case FRESH_OK: 
				// Used after mData was swapped for a new list, so the list rebuilds every row
				// instead of only refreshing the visible ones.
				mAdapter.notifyDataSetInvalidated();
				break;
			case FRESH_NONE: 
				Toast.makeText(MainPageActivity.this, "没有新信息了！", Toast.LENGTH_SHORT).show();
				break;
			case LOAD_OK: 
				mAdapter.notifyDataSetChanged();
				break;
			case LOAD_NONE: 
				Toast.makeText(MainPageActivity.this, "全部加载完毕", Toast.LENGTH_SHORT).show();
				break;
			case LOCAL_DATA_RETURN:
				try {
					// City dictionary download. On success it replaces the stored table, rebuilds
					// the popup from the database, and then fetches the first project page with
					// the current filters.
					int ifSuccess = analyseJSON.getIfSuccess(sendandres.getResObj(),"update_dict");
					if(ifSuccess==0){
						JSONObject responseData = sendandres.getResObj().getJSONObject("data");
						JSONArray locationData = responseData.getJSONArray("location");
						// Storing and then reading back rebuilds hide_city_valueArray together
						// with the labels, so the keys and the popup positions line up.
						store_city_kind_data(locationData,"city_value");
						city_value = get_city_kind_data("city_value");
						city_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,city_value);
						citylv.setAdapter(city_adapter);
						
					    JSONObject dataObj = new JSONObject();
					    try {
							dataObj.put("location", hide_city_value);
							dataObj.put("activity_type", hide_kind_value);
							dataObj.put("page_index", String.valueOf(page_index));
							dataObj.put("page_size", String.valueOf(page_size));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					    // The reply goes to FIRST_PROJECTS_UPDATA_RETURN, which replaces mData.
					    // Each dictionary that is downloaded successfully starts its own request
					    // like this one.
					    new SendJSONThread(update_projects_URL, null, "update_projects", dataObj, mHandler, FIRST_PROJECTS_UPDATA_RETURN,null,null,-1).start();
					    MainPage_waitbar.setVisibility(View.VISIBLE);
					}
					else{
						// the download failed: forget its time so that the next start downloads it again
						getSharedPreferences("lap_update_time", MODE_PRIVATE).edit().remove("location").commit();
						// On failure the popup is still filled from whatever the database already
						// holds.
						city_value = get_city_kind_data("city_value");
						city_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,city_value);
						citylv.setAdapter(city_adapter);
						// Reset to null so that the next last-update-time reply with an unchanged
						// time reads the table again at the city_value null check.
						city_value = null;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case TYPE_DATA_RETURN:
			    try {
					// Activity-type twin of the city branch. It uses the kind table, the kind
					// popup and the activity_type field in both the reply and the saved times.
					int ifSuccess = analyseJSON.getIfSuccess(sendandres.getResObj(),"update_dict");
					if(ifSuccess==0){
						JSONObject responseData = sendandres.getResObj().getJSONObject("data");
						JSONArray kindData = responseData.getJSONArray("activity_type");					
						store_city_kind_data(kindData,"kind_value");
						kind_value = get_city_kind_data("kind_value");
						kind_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,kind_value);
						kindlv.setAdapter(kind_adapter);
						
					    JSONObject dataObj = new JSONObject();
					    try {
							dataObj.put("location", hide_city_value);
							dataObj.put("activity_type", hide_kind_value);
							dataObj.put("page_index", String.valueOf(page_index));
							dataObj.put("page_size", String.valueOf(page_size));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new SendJSONThread(update_projects_URL, null, "update_projects", dataObj, mHandler, FIRST_PROJECTS_UPDATA_RETURN,null,null,-1).start();
						MainPage_waitbar.setVisibility(View.VISIBLE);
					}
					else{
						getSharedPreferences("lap_update_time", MODE_PRIVATE).edit().remove("activity_type").commit();
						kind_value = get_city_kind_data("kind_value");
						kind_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,kind_value);
						kindlv.setAdapter(kind_adapter);
						kind_value = null;
					}
				}
			    catch (JSONException e) {
				    e.printStackTrace();
			    }
				break;
			    
			case UPDATE_TIME_RETURN:
			    String s1 = null,s2 = null;
			    try {
			    	// A failed reply stops the whole branch, so neither dictionary is checked or
			    	// downloaded.
			    	int ifSuccess = analyseJSON.getIfSuccess(sendandres.getResObj(),"last_update_time");
				    if(ifSuccess!=0)
				    	break;
				    JSONObject responseData = sendandres.getResObj().getJSONObject("data");
				    s1 = responseData.getString("location");
				    s2 = responseData.getString("activity_type");
				    // Read only so that a missing field throws. The exception is caught, and s1
				    // and s2 keep whatever was already read.
				    responseData.getString("projects");
			    } catch (JSONException e) {
				    e.printStackTrace();
			    }
			
			    // Re-download a dictionary only if the server copy is newer than the stored one
			    SharedPreferences sp = MainPageActivity.this.getSharedPreferences("lap_update_time", MODE_PRIVATE);
			    String s1_up = sp.getString("location", null);
			    String s2_up = sp.getString("activity_type", null);
			    sp.getString("projects", null);
			    // With no saved time, the server time is saved first and the city dictionary is
			    // downloaded. The reply arrives as LOCAL_DATA_RETURN.
			    if(s1_up==null){
			    	SharedPreferences.Editor editor = sp.edit();
					editor.putString("location", s1);
					editor.commit();
					JSONObject dataObj = new JSONObject();
					try {
						dataObj.put("dict_type","location");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new SendJSONThread(update_dict_URL, null, "update_dict", dataObj, mHandler, LOCAL_DATA_RETURN,null,null,-1).start();
			    }
			    else{
			    	// Both times are parsed with this pattern, so they are compared as instants
			    	// rather than as text.
			    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = null;
					Date nd = null;
		            try{
		                d = sdf.parse(s1_up);
		                nd = sdf.parse(s1);
		                } catch (ParseException e) {
		                e.printStackTrace();
		                }
		            // If the saved time is earlier than the server time, the new time is saved and
		            // the dictionary is downloaded again. An equal or later saved time keeps the
		            // cached table.
		            if(d.compareTo(nd)<0){
		            	SharedPreferences.Editor editor = sp.edit();
						editor.putString("location", s1);
						editor.commit();
						JSONObject dataObj = new JSONObject();
						try {
							dataObj.put("dict_type","location");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new SendJSONThread(update_dict_URL, null, "update_dict", dataObj, mHandler, LOCAL_DATA_RETURN,null,null,-1).start();
		            }
		            else{
		            	// Reads the table only when the labels are not already in memory, then
		            	// fills the popup from them.
		            	if(city_value==null){
		            		city_value = get_city_kind_data("city_value");
		            	}
		        		city_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,city_value);
		        		citylv.setAdapter(city_adapter);
		            }
			    }
			    
			    // Same decision for the activity-type dictionary. Its download replies as
			    // TYPE_DATA_RETURN.
			    if(s2_up==null){
			    	SharedPreferences.Editor editor = sp.edit();
				    editor.putString("activity_type", s2);
				    editor.commit();
				    JSONObject dataObj = new JSONObject();
					try {
						dataObj.put("dict_type","activity_type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new SendJSONThread(update_dict_URL, null, "update_dict", dataObj, mHandler, TYPE_DATA_RETURN,null,null,-1).start();
			    }
			    else{
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = null;
					Date nd = null;
		            try{
		                d = sdf.parse(s2_up);
		                nd = sdf.parse(s2);
		                } catch (ParseException e) {
		                e.printStackTrace();
		                }
		            if(d.compareTo(nd)<0){
				        SharedPreferences.Editor editor = sp.edit();
					    editor.putString("activity_type", s2);
					    editor.commit();
					    JSONObject dataObj = new JSONObject();
						try {
							dataObj.put("dict_type","activity_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new SendJSONThread(update_dict_URL, null, "update_dict", dataObj, mHandler, TYPE_DATA_RETURN,null,null,-1).start();
		            }
		            else{
		            	if(kind_value==null){
		            		kind_value = get_city_kind_data("kind_value");
		            	}
		        		kind_adapter = new ArrayAdapter<String>(MainPageActivity.this,R.layout.myspinner,kind_value);
		        		kindlv.setAdapter(kind_adapter);
		            }
			    }
				break;
			case FIRST_PROJECTS_UPDATA_RETURN:
				try {
					int ifSuccess = analyseJSON.getIfSuccess(sendandres.getResObj(),"update_projects");
					// The wait bar is hidden whether or not the reply succeeded, unless reading
					// the flag throws first.
					MainPage_waitbar.setVisibility(View.GONE);
					if(ifSuccess==0){
					    JSONObject responseData = sendandres.getResObj().getJSONObject("data");
					    JSONArray arrayList = responseData.getJSONArray("list");
					    // A new request replaces the whole list. This is the path used by
					    // onCreate, by dictionary downloads and by filter changes.
					    mData = getData(arrayList);
			            // Attaching the adapter again makes the list show the replaced mData.
			            mListView.setAdapter(mAdapter);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case ID_VERSION_CHECK:
				try {
				    int ifSuccess = analyseJSON.getIfSuccess(sendandres.getResObj(),"version_check");
				    if(ifSuccess==0){
				    	JSONObject responseData = sendandres.getResObj().getJSONObject("data");
				    	// Read only, so that a missing field sends the reply to the catch and no
				    	// dialog is shown.
				    	responseData.getString("last_version");
				    	int can_update = responseData.getInt("can_update");
				    	int force_update = responseData.getInt("force_update");
				    	String update_url = responseData.getString("update_url");
				    	String update_info = responseData.getString("update_info");
				    	// The server uses 0 for "yes" in these flags
				    	if(can_update==0){
				    		AlertDialog.Builder builder = new AlertDialog.Builder(MainPageActivity.this);
					        builder.setTitle("版本升级");
					        builder.setMessage(update_info);
					        builder.setPositiveButton("更新", new DialogInterface.OnClickListener(){
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		// Opens update_url with ACTION_VIEW, leaving the download to
					        		// whatever app handles that link.
					        		Intent intent = new Intent();
				                    intent.setAction(Intent.ACTION_VIEW);
				                    Uri content_url = Uri.parse(update_url);
				                    intent.setData(content_url);
				                    startActivity(intent);
					        	}
					        });
				    	    // The cancel button is added only for a non-zero force_update, so a
				    	    // zero value leaves only the update button.
				    	    if (force_update != 0){
				        	    builder.setNegativeButton("取消", null);
					        }
					        builder.show();
				    	}
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case FRESH_FRASH: 
				// The first data set has just been put into mData, so the adapter is attached now
				// rather than only notified.
				mListView.setAdapter(mAdapter);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Serves rows straight from mData by position. It must only be attached once mData is
	 * non-null.
	 */
	public class MyAdapter extends BaseAdapter {  

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// These return fixed values. The rows and the item listener read mData directly
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when none is recycled. Its child views are cached in
			// a ViewHolder tag, so recycled rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.main_page_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.mainimg);
				holder.title = (TextView) convertView
						.findViewById(R.id.maincontenttitle);
				holder.address = (TextView) convertView
						.findViewById(R.id.maincontentaddress);
				holder.time = (TextView) convertView
						.findViewById(R.id.maincontenttime);
				holder.peopleorder = (TextView) convertView
						.findViewById(R.id.maincontentpeople);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The same loading image is shown while the picture downloads and if the download
			// fails.
			Picasso.with(MainPageActivity.this).load((String)mData.get(position).get("img")).placeholder(R.drawable.loading).error(R.drawable.loading).into(holder.img);
			holder.title.setText((String)mData.get(position).get("title"));  
			holder.address.setText((String)mData.get(position).get("address"));  
			holder.time.setText((String)mData.get(position).get("time"));  
			// peopleorder is stored as an Integer by getData and addData, so it is unboxed and
			// turned into text here.
			holder.peopleorder.setText(String.valueOf(((Integer)mData.get(position).get("peopleorder")).intValue())); 

			return convertView;
		} 

	} 

	public class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView time;
		public TextView address;
		public TextView peopleorder ;
	}
	/**
	 * Opens the detail screen for the tapped project and passes its id as a long extra.
	 */
	private class MyMainListOnItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps before the first load are ignored.
			if(mData != null){
				Intent intent = new Intent();
				// position is shifted by one for the pull-to-refresh header row
				intent.putExtra("project_id", ((Long)mData.get(position-1).get("project_id")).longValue());
				intent.setClass(MainPageActivity.this, DetailPageActivity.class);
				startActivity(intent);
			}
		} 
	}
	
	/**
	 * One listener serves the two filter buttons and the mine button, dispatching on the view id.
	 */
	public class MyOnClickListener implements View.OnClickListener { 
		@Override 
		public void onClick(View v) { 
			switch (v.getId()) { 
			case R.id.spinner_City: 
				// Drops the popup directly under its button, raised by 3 px.
				cityPopWin.showAsDropDown(cityButton, 0, -3);
				break; 
			case R.id.spinner_Kinds: 
				kindPopWin.showAsDropDown(kindButton, 0, -3);
				break; 
			case R.id.minebutton:
				// Without a token the login screen opens, otherwise the order list opens.
				String token = dataApplication.getToken();
				if(token == null){
				    Intent intent = new Intent(MainPageActivity.this,LoginActivity.class);
				    startActivity(intent);
				}
				else{
					Intent intent = new Intent();
		            intent.setClass(MainPageActivity.this, MyOrderActivity.class);
		            startActivity(intent);
				}
			default: 
				break; 
			} 
		}
	}
	
	/**
	 * Handles a choice in either popup: it sets the matching filter key and button label, then
	 * reloads page 1.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			if (parent == citylv) {
				// The clicked position indexes the key array built next to the labels, so row i
				// maps to key i.
				hide_city_value = hide_city_valueArray.elementAt(position);
			    cityButton.setText(city_adapter.getItem(position));
			    cityPopWin.dismiss();
			}
			else if(parent == kindlv){
				hide_kind_value = hide_kind_valueArray.elementAt(position);
				kindButton.setText(kind_adapter.getItem(position));
				kindPopWin.dismiss();
			}
			// A filter change starts again from page 1. The reply replaces mData through
			// FIRST_PROJECTS_UPDATA_RETURN, and the wait bar shows until it arrives.
			page_index = 1;
			JSONObject dataObj = new JSONObject();
	        try {
				dataObj.put("location", hide_city_value);
				dataObj.put("activity_type", hide_kind_value);
				dataObj.put("page_index", String.valueOf(page_index));
				dataObj.put("page_size", String.valueOf(page_size));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new SendJSONThread(update_projects_URL, null, "update_projects", dataObj, mHandler, FIRST_PROJECTS_UPDATA_RETURN,null,null,-1).start();
			MainPage_waitbar.setVisibility(View.VISIBLE);
		}
	}
}
