/*
 * Shows the user's reservations in a pull-to-refresh list, filtered by a status chosen in a
 * spinner, and lets the user confirm or abort a reservation from its row. Requests sent on
 * SendJSONThread come back as Messages to mHandler on the UI thread. Pull-down and pull-up run
 * AsyncTasks that call NetTool synchronously and then post their own messages to the same handler.
 * All these paths share mData, page_index, status and type_no; mData stays null until the first
 * list arrives, and the adapter is attached only once it is set, because getCount reads its size.
 * A server code of -2 leads to a login with the stored credentials, a saved token and a resend of
 * the original request.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends Activity
{
	/**
	 * Every endpoint constant below has this same value; requests differ only by the action name
	 * passed with them, such as my_reservation_list, reservation_abort or login.
	 */
	private static final String URL = "http://api.service.example/mobile/api";

	private static final String my_reservation_list_URL = URL;
    private static final String reservation_abort_URL = URL;
    private static final String reservation_confirm_URL = URL;
    
    /**
     * Spinner positions for each status. They must match the order of the labels added in
     * onCreate, because onItemSelected stores the selected position straight into type_no.
     */
    private static final int CONFIRMED_NO = 0;
    private static final int SELECTED_NO = 1;
    private static final int JOIN_NO = 2;
    private static final int CHECKINED_NO = 3;
    private static final int ABSENCE_NO = 4;
    private static final int ABORTED_NO = 5;
    
    /**
     * Values sent as the status field of list requests; onItemSelected picks one from the matching
     * position.
     */
    private static final String CONFIRMED = "confirmed";
    private static final String SELECTED = "selected";
    private static final String JOIN = "join";
    private static final String CHECKINED = "checkined";
    private static final String ABSENCE = "absence";
    private static final String ABORTED = "aborted";
	
	
	/**
	 * Reads the result code out of each response in mHandler, where 0 is handled as success and -2
	 * as a cue to log in again.
	 */
	private analyseJSONTool analyseJSON = new analyseJSONTool(this);
    private Data dataApplication = null;
    
    /**
     * Rows requested per page; like page_index, it is sent as a string.
     */
    private static final int page_size = 10;
    
    /**
     * Rows drawn by MyAdapter, one map per reservation with the keys built in getData. It is null
     * until the first list response and is replaced or appended to only on the UI thread.
     */
    private List<Map<String, Object>> mData = null;
    private PullToRefreshListView mListView;
    private MyAdapter mAdapter;
    private LayoutInflater mInflater;
    
    
    /**
     * Message codes for replies from SendJSONThread. They share the what space with the
     * pull-to-refresh codes below, so all nine values must stay distinct.
     */
    private static final int DATA_RETURN = 4;
    private static final int ABORT_RETURN = 5;
    private static final int CONFIRM_RETURN = 6;
    private static final int RELOAD = 7;
    
    //下拉刷新
    private static final int FRESH_OK = 0;
    private static final int FRESH_NONE = 1;
    private static final int LOAD_OK = 2;
    private static final int LOAD_NONE = 3;
    private static final int FRESH_FRASH = 8;
    
    //网络返回
    private static final String FRESH_OK_MASSAGE = "fresh_ok";
    /**
     * Tags passed from doInBackground to onPostExecute, which turns each one into the matching
     * message code.
     */
    private static final String FRESH_NONE_MASSAGE = "fresh_none";
    private static final String LOAD_OK_MASSAGE = "load_ok";
    private static final String LOAD_NONE_MASSAGE = "load_none";
    private static final String FRESH_FRASH_MESSAGE = "fresh_reset";
    
    /**
     * One-based page most recently requested. Pull-down and spinner changes reset it to 1; pull-up
     * advances it and steps it back when nothing new was loaded.
     */
    private int page_index = 1 ;
    private Spinner type;
    private String status;
    /**
     * Spinner position of the current status; MyAdapter reads it to decide which buttons every row
     * shows.
     */
    private int type_no;
    private ProgressBar MyOrder_waitbar;
    private RelativeLayout returnbutton;
    private RelativeLayout configbutton;
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
    {
         // Receives both SendJSONThread replies, whose obj is a SendAndResObj, and the AsyncTask
         // messages, whose obj is null. The cast below accepts null, and those cases never read
         // it.
         public void handleMessage(Message msg) 
         {
        	 SendAndResObj sendandres = (SendAndResObj)msg.obj;
        	 switch (msg.what) 
             {
        	 	//获取信息返回
        	 	case DATA_RETURN:
        	 		try 
        	 		{
        	 			int returnCode = analyseJSON.getIfSuccess(sendandres.getResObj(), "my_reservation_list");
        	 			// The wait bar is hidden before the code is checked, so it goes away on
        	 			// failure as well as on success.
        	 			MyOrder_waitbar.setVisibility(View.GONE);
        	 			if(returnCode == 0)
        	 			{
        	 				JSONObject dataObj = sendandres.getResObj().getJSONObject("data");
        	 				JSONArray  listArray = dataObj.getJSONArray("my_reservation_list");
        	 				mData = getData(listArray);
        	 				// Setting the adapter rather than notifying it covers the first load,
        	 				// when mData was still null and no adapter had been attached.
        	 				mListView.setAdapter(mAdapter);
        	 			}
        	 			else if(returnCode == -2)
        	 			{
        	 				// A -2 code sends a login. Once that succeeds, the RELOAD case resends
        	 				// this request under the same what, so its reply comes back to this
        	 				// case.
        	 				reLoading(sendandres, msg.what);
        	 				
        	 			}
        	 		} catch (JSONException e) 
        	 		{
        	 			e.printStackTrace();
        	 		}
        	 		break;
        	 	//取消返回
        	 	case ABORT_RETURN:
        	 		try 
        	 		{
        	 			int returnCode = analyseJSON.getIfSuccess(sendandres.getResObj(), "reservation_abort");
        	 			if(returnCode == 0)
        	 			{
        	 				JSONObject dataObj = sendandres.getResObj().getJSONObject("data");
        	 				// The reply echoes the aborted reservation_id. Rows with that id are
        	 				// dropped and the list is redrawn, so the row disappears without a
        	 				// reload; the cast Long is unboxed, so values are compared, not
        	 				// references.
        	 				long temp = dataObj.getLong("reservation_id");
        	 				for(int i = 0; i < mData.size(); i++)
        	 				{
        	 					if(temp == (Long)mData.get(i).get("reservation_id"))
        	 					{
        	 						mData.remove(i);
        	 					}
        	 				}
        	 				mAdapter.notifyDataSetChanged();
        	 				Toast.makeText(MyOrderActivity.this, "取消成功！", Toast.LENGTH_SHORT).show();
        	 			}
        	 			else if(returnCode == -2)
        	 			{
        	 				reLoading(sendandres, msg.what);
        	 			}
        	 		} catch (JSONException e) 
        	 		{
        	 			e.printStackTrace();
        	 		}
        	 	    break;
        	 	//确认返回
        	 	case CONFIRM_RETURN:
        	 		try 
        	 		{
        	 			int returnCode = analyseJSON.getIfSuccess(sendandres.getResObj(), "reservation_confirm");
        	 			if(returnCode == 0)
        	 			{
        	 				JSONObject dataObj = sendandres.getResObj().getJSONObject("data");
        	 				// Same removal as in ABORT_RETURN, keyed by the confirmed
        	 				// reservation_id, so the row leaves the list for the current status.
        	 				long temp = dataObj.getLong("reservation_id");
        	 				for(int i = 0; i < mData.size(); i++)
        	 				{
        	 					if(temp == (Long)mData.get(i).get("reservation_id"))
        	 					{
        	 						mData.remove(i);
        	 					}
        	 				}
        	 				mAdapter.notifyDataSetChanged();
        	 				Toast.makeText(MyOrderActivity.this, "确认成功！", Toast.LENGTH_SHORT).show();
        	 			}
        	 			else if(returnCode == -2)
        	 			{
        	 				reLoading(sendandres, msg.what);
        	 			}
        	 		} catch (JSONException e) 
        	 		{
        	 			e.printStackTrace();
        	 		}
        	 	    break;
        	 	//重新登录返回
        	 	case RELOAD:
              		try 
	 				{
        	 			int returnCode = analyseJSON.getIfSuccess(sendandres.getResObj(), "login");
        	 			if(returnCode == 0)
        	 			{
        	 				JSONObject dataObj = sendandres.getResObj().getJSONObject("data");
        	 				String token = dataObj.getString("token");
        	 				int expired = dataObj.getInt("expired");
        	 				// Expiry is stored as absolute seconds: with a clock of 1000 s and an
        	 				// expired of 3600, the stored value is 4600.
        	 				int out_time = (int)(Calendar.getInstance().getTimeInMillis()/1000 + expired);
        	 				//存token
	        	 			SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
	        	 			SharedPreferences.Editor editor = sp.edit();
	        	 			editor.putString("token", token);
	        	 			editor.putInt("expired", out_time);
	        	 			editor.commit();
	        	 			// The new token goes both to the preferences and to the Data
	        	 			// application object, whose getToken the resend below reads.
	        	 			Data data = (Data)getApplication();
	        	 			data.setToken(token);
	        	 			// Resends the original action and body that reLoading carried, tagged
	        	 			// with their original what so the earlier case handles the reply. Null
	        	 			// and -1 fill the places where reLoading put the original request.
	        	 			new SendJSONThread(URL,
	        	 					data.getToken(),
	        	 					sendandres.getOriAction(),
	        	 					sendandres.getOriObj(),
	        	 					mHandler,
	        	 					sendandres.getOriMessageWhat(),
	        	 					null,
	        	 					null,
	        	 					-1).start();
        	 			}
				 	} catch (JSONException e) 
					{
						e.printStackTrace();
					}
              		break;
              	//下拉刷新
        	 	case FRESH_FRASH:
        	 		// Attaches the adapter after a task replaced mData while the list was null or
        	 		// empty.
        	 		mListView.setAdapter(mAdapter);
        	 		break;
        	 	case FRESH_OK:
	            	// Invalidated rather than changed, because mData was replaced with a fresh
	            	// page 1.
	            	mAdapter.notifyDataSetInvalidated();
	            	break;
	            case FRESH_NONE:
	            	Toast.makeText(MyOrderActivity.this, "没有新信息了！", Toast.LENGTH_SHORT).show();
	            	break;
	            case LOAD_OK:
	            	// addData already appended the rows in onPostExecute, so only a redraw is
	            	// needed here.
	            	mAdapter.notifyDataSetChanged();
	            	break;
	            case LOAD_NONE:
	            	Toast.makeText(MyOrderActivity.this, "全部加载完毕", Toast.LENGTH_SHORT).show();
	            	break;
             }
         }
    };
    
    //重新登录
    private void reLoading(SendAndResObj sendandres, int what)
    {
    	// Logs in with the display_name and pass_word kept in the token_time preferences, sent as
    	// auth_id and password; missing entries are read as null. The failed request's body,
    	// action and what travel along so the RELOAD case can resend it.
    	SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
 		String display_name = sp.getString("display_name", null);
 		String pass_word = sp.getString("pass_word", null);
 		JSONObject dataObj = new JSONObject();
		try
		{
			dataObj.put("auth_id", display_name);
			dataObj.put("password", pass_word);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
 		new SendJSONThread(URL, 
 				null,
 				"login", 
 				dataObj,
 				mHandler,
 				RELOAD,
 				sendandres.getSendObj(),
 				sendandres.getAction(),
 				what).start();
    }
    
    
    @Override  
    protected void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorder_page);
        this.dataApplication = (Data)getApplication();
        this.MyOrder_waitbar = (ProgressBar)this.findViewById(R.id.myorder_page_waitbar);
    
        MyOnClickListener myListener = new MyOnClickListener();
        this.returnbutton = (RelativeLayout)this.findViewById(R.id.mo_return);
        this.returnbutton.setOnClickListener(myListener);
        this.configbutton = (RelativeLayout)this.findViewById(R.id.mo_personinfo);
        this.configbutton.setOnClickListener(myListener);
        
        // Starts on the first spinner entry; type_no and status must always be set together.
        this.type_no = CONFIRMED_NO;
        this.status = CONFIRMED;
        this.type = (Spinner)this.findViewById(R.id.spinner_Type);
        // Label order defines spinner positions 0 to 5 and must match the *_NO constants.
        List<String> type_value = new ArrayList<String>();
        type_value.add("确认参加");
        type_value.add("已中选");
        type_value.add("已报名");
        type_value.add("已签到");
        type_value.add("缺席");
        type_value.add("已放弃");
        
        ArrayAdapter<String> type_adapter = new ArrayAdapter<String>(this, R.layout.myspinner_for_myorder,type_value);
        this.type.setAdapter(type_adapter);
        this.type.setOnItemSelectedListener(new MyOnItemSelectedListener());
        
        this.mInflater = LayoutInflater.from(this);
        this.mListView = (PullToRefreshListView) this.findViewById(R.id.orderlist);
        View emptyView = this.findViewById(R.id.myorder_page_empty);
        this.mListView.setEmptyView(emptyView);
        // BOTH enables pull-down, which reloads page 1 in GetNewDataTask, and pull-up, which
        // fetches the next page in GetMoreDataTask.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
		mListView.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener2<ListView>() 
				{
					// Formatted once, when the listener is built, so both pulls show the time this
					// listener was created as the last-updated label.
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				    @Override  
				    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
				    {
				    	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						new GetNewDataTask().execute();		
				    }  

				    @Override  
				    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
				    {
				    	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						new GetMoreDataTask().execute();
				    }  
				});
        this.mAdapter = new MyAdapter();
        
        // Without rows, ask for page 1 of the current status. The reply arrives as DATA_RETURN,
        // which fills mData and attaches the adapter.
        if(this.mData == null)
        {
        	//发送request
    		JSONObject dataObj = new JSONObject();
    		try
    		{
    			dataObj.put("status", this.status);
    			dataObj.put("page_index", String.valueOf(this.page_index));
    			dataObj.put("page_size", String.valueOf(this.page_size));
    		} catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    		new SendJSONThread(my_reservation_list_URL, 
    				this.dataApplication.getToken(), 
    				"my_reservation_list", 
    				dataObj, 
    				this.mHandler, 
    				DATA_RETURN,
    				null,
    				null,
    				-1).start();
    		// Hidden again in the DATA_RETURN case.
    		this.MyOrder_waitbar.setVisibility(View.VISIBLE);
        }
        else
        {
        	this.mListView.setAdapter(this.mAdapter);
        }
        this.mListView.setOnItemClickListener(new MyOrderListOnItemClickListener());
    }  
    
    /**
     * Fetches the next page on pull-up on a background thread, logs in again inline if the server
     * answers -2, and hands the rows to onPostExecute through pageList. When mData is still null
     * it fetches the current page instead and reports FRESH_FRASH, so the list is built from
     * scratch.
     */
    private class GetMoreDataTask extends AsyncTask<Void, Void, String[]> 
    {
        private JSONArray pageList;	// the page read in the background; onPostExecute puts it in mData on the UI thread

        @Override  
        protected String[] doInBackground(Void... params) 
        {
            // Simulates a background job.  
        	try 
        	{
        		// The pause is fixed; an interruption is only logged, and the request goes ahead.
        		Thread.sleep(1000);
			} catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
        	
        	// Advance only when rows exist: from page 2, a pull-up asks for page 3. Without rows,
        	// the current page is fetched again.
        	if(mData != null)
        	{
        		page_index ++;
        	}
        	
        	
        	JSONObject dataObj = new JSONObject();
    		try
    		{
    			dataObj.put("status", status);
    			dataObj.put("page_index", String.valueOf(page_index));
    			dataObj.put("page_size", String.valueOf(page_size));
    		} catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    		
    		JSONObject resObj = NetTool.sendJSON(my_reservation_list_URL,  
    				dataApplication.getToken(), 
    				"my_reservation_list", 
    				dataObj);
    		
    		// A null response means the request failed; onPostExecute then undoes the page
    		// advance.
    		if(resObj == null)
    		{
    			return null;
    		}
    		
    		try
    		{
    			// Code 0 falls through with resObj as it is, -2 runs the login and resend below,
    			// and any other code ends the task with null.
    			if(resObj.getInt("code") == 0)
    			{
    				
    			}
    			else if(resObj.getInt("code") == -2)
    			{
	    			SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
	    			String display_name = sp.getString("display_name", null);
	    	 		String pass_word = sp.getString("pass_word", null);
	    	 		JSONObject dObj = new JSONObject();
	    	 		
				 	try
					{
				 		dObj.put("auth_id", display_name);
				 		dObj.put("password", pass_word);
					} catch (JSONException e)
					{
						e.printStackTrace();
						return null;
					}
				 	// Same login as reLoading, but synchronous here because this code already runs
				 	// off the UI thread.
				 	JSONObject resObjTemp = NetTool.sendJSON(URL,
				 			null,
				 			"login",
				 			dObj);
				 	if(resObjTemp == null)
	        		{
	        			return null;
	        		}
				 	
				 	if(resObjTemp.getInt("code") != 0)
	        		{
	        			return null;
	        		}
        	 		JSONObject dataObjTemp = resObjTemp.getJSONObject("data");
        	 		
	    	 		String token = dataObjTemp.getString("token");
	        	 	int expired = dataObjTemp.getInt("expired");
	        	 	// Absolute expiry in seconds, computed the same way as in the RELOAD case.
	        	 	int out_time = (int)(Calendar.getInstance().getTimeInMillis()/1000 + expired);
	        	 	
	        	 	//存token
	        	 	SharedPreferences.Editor editor = sp.edit();
	        	 	editor.putString("token", token);
	        	 	editor.putInt("expired", out_time);
	        	 	editor.commit();
	        	 	
	        	 	Data data = (Data)getApplication();
	        	 	data.setToken(token);
	        	 	
	        	 	//重新发送request
	        	 	resObjTemp = NetTool.sendJSON(my_reservation_list_URL,  
		    			 			dataApplication.getToken(), 
		    			 			"my_reservation_list", 
		    			 			dataObj);
					
					if(resObjTemp == null)
					{
						return null;
					}
					
					if(resObjTemp.getInt("code") != 0)
						return null;
					
					resObj = resObjTemp;
    			}
    			else
    			{
    				return null;
    			}
    		}
    		catch (JSONException e) 
    		{
				e.printStackTrace();
				return null;
			}
        	   
        	// Starts empty, so a missing data or list field reads as no rows.
        	JSONArray  listArray = new JSONArray();
        	try 
        	{
        		JSONObject dataObjTemp = resObj.getJSONObject("data");
        		listArray = dataObjTemp.getJSONArray("my_reservation_list");
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
        	
        	// No rows yet, so this page becomes the whole list.
        	if(mData == null)
        	{
        		
        		pageList = listArray;
        		
        		//fresh, 重新显示页面
        		return new String[]{FRESH_FRASH_MESSAGE};
        	}
        	else
        	{
        		// An empty page means the end was reached and page_index steps back: a pull from
        		// page 2 that finds page 3 empty stays at 2, so page 3 can be asked for again.
        		if(listArray.length() == 0)
        		{
        			page_index --;
        			//load none
        			return new String[]{LOAD_NONE_MASSAGE};
        		}
        		
        		pageList = listArray;
        		//load ok
        	    return new String[]{LOAD_OK_MASSAGE};
        	}
        }

        @Override  
        protected void onPostExecute(String[] result) 
        {
        	// Runs on the UI thread, which is why mData is changed here and not in doInBackground.
        	Message msg = mHandler.obtainMessage();
        	if(result != null)
        	{
        		if(result[0].equals(LOAD_NONE_MASSAGE))
        		{
        			msg.what = LOAD_NONE;
        		}
        		else if(result[0].equals(FRESH_FRASH_MESSAGE))
        		{
        			mData = getData(pageList);
        			msg.what = FRESH_FRASH;
        		}
        		else
        		{
        			addData(pageList);
        			msg.what = LOAD_OK;
        		}
	        	mHandler.sendMessage(msg);
        	}
        	else if(mData != null)
        	{
        		page_index --;	// the page was not loaded: the next pull asks for it again
        	}
        	
        	// Stops the pull indicator whatever the outcome, including a null result.
        	mListView.onRefreshComplete();
        	
            super.onPostExecute(result);  
        }  

    } 
    
    /**
     * Reloads page 1 on pull-down and decides whether anything changed by comparing the first
     * returned id with the first row shown. On -2 it logs in again with the same steps as
     * GetMoreDataTask.
     */
    private class GetNewDataTask extends AsyncTask<Void, Void, String[]> 
    {
        private JSONArray pageList;	// the page read in the background; onPostExecute puts it in mData on the UI thread

        @SuppressLint("UseValueOf")
		@Override  
        protected String[] doInBackground(Void... params) 
        {
            // Simulates a background job.  
        	try 
        	{
        		Thread.sleep(1000);
			} catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
        	
        	// Every pull-down resets paging, even when it ends with FRESH_NONE and the earlier
        	// pages stay on screen, so the next pull-up asks for page 2.
        	page_index = 1;
        	
        	JSONObject dataObj = new JSONObject();
    		try
    		{
    			dataObj.put("status", status);
    			dataObj.put("page_index", String.valueOf(page_index));
    			dataObj.put("page_size", String.valueOf(page_size));
    		} catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    		
    		JSONObject resObj = NetTool.sendJSON(my_reservation_list_URL,  
    				dataApplication.getToken(), 
    				"my_reservation_list", 
    				dataObj);
    		
    		if(resObj == null)
    		{
    			return null;
    		}
    		
    		try 
    		{
				if(resObj.getInt("code") == 0)
    			{
    				
    			}
    			else if(resObj.getInt("code") == -2)
    			{
	    			SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
	    			String display_name = sp.getString("display_name", null);
	    	 		String pass_word = sp.getString("pass_word", null);
	    	 		JSONObject dObj = new JSONObject();
	    	 		
				 	try
					{
				 		dObj.put("auth_id", display_name);
				 		dObj.put("password", pass_word);
					} catch (JSONException e)
					{
						e.printStackTrace();
						return null;
					}
				 	JSONObject resObjTemp = NetTool.sendJSON(URL,
				 			null,
				 			"login",
				 			dObj);
				 	if(resObjTemp == null)
	        		{
	        			return null;
	        		}
				 	
				 	if(resObjTemp.getInt("code") != 0)
	        		{
	        			return null;
	        		}
        	 		JSONObject dataObjTemp = resObjTemp.getJSONObject("data");
        	 		
	    	 		String token = dataObjTemp.getString("token");
	        	 	int expired = dataObjTemp.getInt("expired");
	        	 	int out_time = (int)(Calendar.getInstance().getTimeInMillis()/1000 + expired);
	        	 	
	        	 	//存token
	        	 	SharedPreferences.Editor editor = sp.edit();
	        	 	editor.putString("token", token);
	        	 	editor.putInt("expired", out_time);
	        	 	editor.commit();
	        	 	
	        	 	Data data = (Data)getApplication();
	        	 	data.setToken(token);
	        	 	
	        	 	//重新发送request
	        	 	resObjTemp = NetTool.sendJSON(my_reservation_list_URL,  
		    			 			dataApplication.getToken(), 
		    			 			"my_reservation_list", 
		    			 			dataObj);
					
					if(resObjTemp == null)
					{
						return null;
					}
					
					if(resObjTemp.getInt("code") != 0)
						return null;
					
					resObj = resObjTemp;
    			}
    			else
    			{
    				return null;
    			}
			} catch (JSONException e1)
			{
				e1.printStackTrace();
				return null;
			} 
        	   
        	JSONArray  listArray = new JSONArray();
        	// Always replaced before use, because an empty list or a failed read returns
        	// FRESH_NONE first.
        	Long fresh_first_id = new Long(-1);
        	try 
        	{
        		JSONObject dataObjTemp = resObj.getJSONObject("data");
        		listArray = dataObjTemp.getJSONArray("my_reservation_list");
        		if(listArray.length() > 0)
        		{
	        		JSONObject jsonobject = listArray.getJSONObject(0); 
	                fresh_first_id = jsonobject.getLong("id");
        		}
        		else
        		{
        			//fresh none
        			return new String[]{FRESH_NONE_MASSAGE};
        		}
			} catch (JSONException e) 
			{
				e.printStackTrace();
				return new String[]{FRESH_NONE_MASSAGE};
			}
         
            if(mData == null)
            {
            	pageList = listArray;
            	//fresh, 重新显示页面
            	return new String[]{FRESH_FRASH_MESSAGE};
            }
            else if((mData != null) && (mData.size() < 1))
            {
            	pageList = listArray;
            	//fresh, 重新显示页面
            	return new String[]{FRESH_FRASH_MESSAGE};
            }
            else
            {
            	// Long.equals compares the values of the two Longs. If page 1 starts with id 42
            	// while row 0 shows 40, page 1 replaces mData. When they match, nothing is
            	// replaced, even if later rows differ.
            	if(!fresh_first_id.equals(mData.get(0).get("reservation_id")))
            	{
	            	pageList = listArray;
	            	//fresh ok
                    return new String[]{FRESH_OK_MASSAGE};
            	}
            	else
            	{
            		//fresh none
            		return new String[]{FRESH_NONE_MASSAGE};
            	}
            }
        }

        @Override  
        protected void onPostExecute(String[] result) 
        {
        	Message msg = mHandler.obtainMessage();
        	if(result != null)
        	{
	        	if(result[0].equals(FRESH_NONE_MASSAGE))
	        	{
	        		msg.what = FRESH_NONE;
	        	}
	        	else if(result[0].equals(FRESH_FRASH_MESSAGE))
	        	{
	        		mData = getData(pageList);
	        		msg.what = FRESH_FRASH;
	        	}
	        	else
	        	{
	        		// FRESH_OK and FRESH_FRASH both replace mData with page 1; they differ only in
	        		// how the handler refreshes the view.
	        		mData = getData(pageList);
	        		msg.what = FRESH_OK;
	        	}
	        	mHandler.sendMessage(msg);
        	}
        	
        	mListView.onRefreshComplete();
            
            super.onPostExecute(result);
        }  

    }
    
    
    /**
     * Converts each reservation object into a row map with the keys that MyAdapter and the click
     * listeners read, storing project_id and reservation_id as Long. On a JSONException the loop
     * stops and returns the rows built so far: with three items whose second lacks address, one
     * row comes back.
     */
    @SuppressLint("UseValueOf")
	public List<Map<String, Object>> getData(JSONArray listArray)
    {
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try 
        {
			for (int i = 0; i < listArray.length(); i++) 
			{
				Map<String, Object> map = new HashMap<String, Object> ();
				JSONObject jsonobject = listArray.getJSONObject(i); 
				
				map.put("project_id", new Long(jsonobject.getLong("projectId")));
				map.put("reservation_id", new Long(jsonobject.getLong("id")));
				map.put("reservation_type", jsonobject.getString("reservationType"));
				map.put("title", jsonobject.getString("projectTitle")); 
				map.put("address", jsonobject.getString("address"));
				String temp = jsonobject.getString("startTime");
				// getString yields the text null for JSON nulls, so that text, like a Java null,
				// becomes an empty string.
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introstart", temp);
				else
					map.put("introstart", "");
				temp = jsonobject.getString("endTime");
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introend", temp);
				else
					map.put("introend", "");
				temp = jsonobject.getString("reservationOccurTime");
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introOccur", temp);
				else
					map.put("introOccur", "");
				// The label always starts with this prefix, and the lucky number is appended only
				// when present.
				temp = "幸运码：";
				String lucknumber = jsonobject.getString("luckyNumber");
				if((lucknumber != null) && (lucknumber.compareTo("null") != 0))
					temp = temp + lucknumber;
				map.put("luck", temp);
				list.add(map);
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
        return list;
    }
    
    /**
     * Builds rows exactly as getData does but appends them to mData, so mData must not be null.
     * Rows added before a failing item stay appended.
     */
    @SuppressLint("UseValueOf")
	public void addData(JSONArray listArray)
    {
        try 
        {
			for (int i = 0; i < listArray.length();i++) 
			{
				Map<String, Object> map = new HashMap<String, Object> ();
				JSONObject jsonobject = listArray.getJSONObject(i); 
				
				map.put("project_id", new Long(jsonobject.getLong("projectId")));
				map.put("reservation_id", new Long(jsonobject.getLong("id")));
				map.put("reservation_type", jsonobject.getString("reservationType"));
				map.put("title", jsonobject.getString("projectTitle")); 
				map.put("address", jsonobject.getString("address"));
				String temp = jsonobject.getString("startTime");
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introstart", temp);
				else
					map.put("introstart", "");
				temp = jsonobject.getString("endTime");
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introend", temp);
				else
					map.put("introend", "");
				temp = jsonobject.getString("reservationOccurTime");
				if((temp != null) && (temp.compareTo("null") != 0))
					map.put("introOccur", temp);
				else
					map.put("introOccur", "");
				temp = "幸运码：";
				String lucknumber = jsonobject.getString("luckyNumber");
				if((lucknumber != null) && (lucknumber.compareTo("null") != 0))
					temp = temp + lucknumber;
				map.put("luck", temp);
				mData.add(map);
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
    }
    
    
	/**
	 * Row views looked up once per inflated row and kept in the row's tag for reuse.
	 */
	public class ViewHolder 
	{
		public TextView title;
		public TextView address;
		public TextView introstart;
		public TextView introend;
		public TextView introOccur;
		public TextView luckcode;
		public TextView ok;
		public TextView cancel;
	}
	
	/**
	 * Serves both the header buttons, built with no position, and each row's ok and cancel
	 * buttons, built with the adapter position. That position indexes mData directly, unlike the
	 * item click handler, which subtracts the header row.
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		int position;
		public MyOnClickListener()
		{
			
		}
		public MyOnClickListener(int i)
		{
			this.position = i;
		}

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.mo_return:
				MyOrderActivity.this.onBackPressed();
				break;
			case R.id.mo_personinfo:
				Intent intent = new Intent();
		        intent.setClass(MyOrderActivity.this, PersonInfoActivity.class); 
				MyOrderActivity.this.startActivity(intent);
				break;
			// Cancel asks first, and only the positive button sends reservation_abort with the id
			// as a string plus the reservation type. The negative button has no listener and just
			// closes the dialog.
			case R.id.myord_cancel:
				AlertDialog.Builder builder = new AlertDialog.Builder(MyOrderActivity.this);  
			    builder.setTitle("确认");
			    builder.setMessage("确定取消预约吗？");
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
			    {  
			        @Override  
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	JSONObject dataObj = new JSONObject();
		        		try
		        		{
		        			dataObj.put("reservation_id", String.valueOf(((Long)mData.get(position).get("reservation_id")).longValue()));
		        			dataObj.put("reservation_type", (String)mData.get(position).get("reservation_type"));
		        		} catch (JSONException e)
		        		{
		        			e.printStackTrace();
		        		}
		        		new SendJSONThread(reservation_abort_URL, 
		        				MyOrderActivity.this.dataApplication.getToken(), 
		        				"reservation_abort", 
		        				dataObj, 
		        				mHandler, 
		        				ABORT_RETURN,
		        				null,
		        				null,
		        				-1).start();
			        	dialog.dismiss(); 
			        }  
			    });  
			    builder.setNegativeButton("取消", null);  
			    builder.show();  
				break;
			// Confirm sends reservation_confirm at once, without a dialog and with only the
			// reservation id; the reply arrives as CONFIRM_RETURN.
			case R.id.myord_ok:
				//发送request
        		JSONObject dataObj = new JSONObject();
        		try
        		{
        			dataObj.put("reservation_id", String.valueOf(((Long)mData.get(position).get("reservation_id")).longValue()));
        		} catch (JSONException e)
        		{
        			e.printStackTrace();
        		}
				new SendJSONThread(reservation_confirm_URL, 
						MyOrderActivity.this.dataApplication.getToken(), 
						"reservation_confirm", 
						dataObj, 
						mHandler, 
						CONFIRM_RETURN,
						null,
						null,
						-1).start();
				break;
			}
		}
	}
	
	/**
	 * Draws the mData rows. getCount reads mData.size, so this adapter must be attached only after
	 * mData is set. The listeners read mData by position and do not use getItem or getItemId.
	 */
	public class MyAdapter extends BaseAdapter 
    {
		@Override  
        public int getCount() 
        {  
            return mData.size();
        }  
  
        @Override  
        public Object getItem(int arg0)
        {  
            return null;  
        }  

        @Override  
        public long getItemId(int arg0)
        {  
            return 0;  
        }  

        @SuppressLint("InflateParams")
		@Override  
        public View getView(int position, View convertView, ViewGroup parent)
        {  
            ViewHolder holder;  

            if (convertView == null)
            {  
                holder = new ViewHolder();   
                convertView = mInflater.inflate(R.layout.myorder_page_item, null);  
                holder.title = (TextView) convertView.findViewById(R.id.myord_title);
                holder.address = (TextView) convertView.findViewById(R.id.myord_address);
                holder.introstart = (TextView) convertView.findViewById(R.id.myord_introstart);
                holder.introend = (TextView) convertView.findViewById(R.id.myord_introend);
                holder.introOccur = (TextView) convertView.findViewById(R.id.myord_introOccur);
                holder.luckcode = (TextView) convertView.findViewById(R.id.myord_luck);
                holder.ok = (TextView) convertView.findViewById(R.id.myord_ok);
                holder.cancel = (TextView) convertView.findViewById(R.id.myord_cancel);
                convertView.setTag(holder);  
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText((String) mData.get(position).get("title"));
            holder.address.setText((String) mData.get(position).get("address"));
            holder.introstart.setText((String) mData.get(position).get("introstart"));
            holder.introend.setText((String) mData.get(position).get("introend"));
            holder.introOccur.setText((String) mData.get(position).get("introOccur"));
            holder.luckcode.setText((String) mData.get(position).get("luck"));
            // A new listener per bind keeps the position right when a recycled row shows a
            // different reservation.
            MyOnClickListener ClickListener = new MyOnClickListener(position);
            holder.ok.setOnClickListener(ClickListener);
            holder.cancel.setOnClickListener(ClickListener);
            // Visibility follows the status selected in the spinner, not a field of the row.
            // Confirmed shows the lucky code and cancel, selected shows confirm and cancel, joined
            // shows only cancel, and the other statuses show no buttons.
            switch(MyOrderActivity.this.type_no)
            {
            case CONFIRMED_NO:
            	holder.luckcode.setVisibility(View.VISIBLE);
            	holder.ok.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.VISIBLE);
            	break;
            case SELECTED_NO:
            	holder.luckcode.setVisibility(View.GONE);
                holder.ok.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
            	break;
            case JOIN_NO:
            	holder.luckcode.setVisibility(View.GONE);
                holder.ok.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.VISIBLE);
            	break;
            case CHECKINED_NO:
            case ABSENCE_NO:
            case ABORTED_NO:
            	holder.luckcode.setVisibility(View.GONE);
                holder.ok.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
            	break;
            }
            
            return convertView;  
        }  
    }
	
	
	
	private class MyOrderListOnItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			//attention!! pulltorefresh's listview  has a header view, position of item start from 1
			if(mData != null)
			{
				Intent intent = new Intent();
				// The detail screen gets the tapped reservation's project_id as a long extra.
				intent.putExtra("project_id", ((Long)mData.get(position - 1).get("project_id")).longValue());
				intent.setClass(MyOrderActivity.this, DetailPageActivity.class);
				
				MyOrderActivity.this.startActivity(intent);
			}
		}
	}
	
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id)
		{
			// The position maps straight to type_no, relying on the label order set in onCreate.
			MyOrderActivity.this.type_no = position;
			switch(MyOrderActivity.this.type_no)
			{
			case CONFIRMED_NO:
				MyOrderActivity.this.status = CONFIRMED;
				break;
			case SELECTED_NO:
				MyOrderActivity.this.status = SELECTED;
				break;
			case JOIN_NO:
				MyOrderActivity.this.status = JOIN;
				break;
			case CHECKINED_NO:
				MyOrderActivity.this.status = CHECKINED;
				break;
			case ABSENCE_NO:
				MyOrderActivity.this.status = ABSENCE;
				break;
			case ABORTED_NO:
				MyOrderActivity.this.status = ABORTED;
				break;
			}
			
			JSONObject dataObj = new JSONObject();
    		// A new status starts again at page 1; the DATA_RETURN reply replaces mData and
    		// attaches the adapter again.
    		MyOrderActivity.this.page_index = 1;
    		try
    		{
    			dataObj.put("status", MyOrderActivity.this.status);
    			dataObj.put("page_index", String.valueOf(MyOrderActivity.this.page_index));
    			dataObj.put("page_size", String.valueOf(MyOrderActivity.this.page_size));
    		} catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    		new SendJSONThread(my_reservation_list_URL, 
    				MyOrderActivity.this.dataApplication.getToken(), 
    				"my_reservation_list", 
    				dataObj, 
    				MyOrderActivity.this.mHandler, 
    				DATA_RETURN,
    				null,
    				null,
    				-1).start();
    		// Hidden again when the DATA_RETURN reply is handled.
    		MyOrderActivity.this.MyOrder_waitbar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
            
		}
	}
	
	@Override  
    protected void onPause() 
    {  
        super.onPause(); 
        // Lifecycle hooks for the Umeng analytics and JPush libraries, paired with the matching
        // calls in onResume.
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }  
  
    @Override  
    protected void onResume() 
    {  
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    } 
}
