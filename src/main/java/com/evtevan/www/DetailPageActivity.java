/*
 * Activity showing one project's details and its bookable scenes, keyed by the "project_id" extra.
 * onCreate starts two SendJSONThread requests, one for "project_detail" and one for
 * "project_scene_list". Each carries a what code, and the reply reaches mHandler as a
 * SendAndResObj in msg.obj. The detail reply fills the header views and the link URLs. The scene
 * reply rebuilds mData, which MyAdapter renders, and a row's button sends "reservation_join"; a
 * successful booking re-requests the scene list. Any handled case whose result is -2 goes through
 * reLoading, which logs in again with stored credentials; the RELOAD case then saves the new token
 * and replays the original request.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPageActivity extends Activity
{
	private analyseJSONTool analyseJSON = new analyseJSONTool(this);
	private Data dataApplication = null;
	
	private static final String URL = "http://www.culture-app.example/mobile/api";
	private static final String project_detail_URL = "http://www.culture-app.example/mobile/api";
	private static final String project_scene_list_URL = "http://www.culture-app.example/mobile/api";
	private static final String reservation_join_URL = "http://www.culture-app.example/mobile/api";
	
	/**
	 * Each code selects one case in mHandler; the re-login request also carries the original code
	 * so its replay lands back in the right case.
	 */
	private static final int DETAIL_RETURN = 0;
	private static final int SCENE_LIST_RETURN = 1;
	private static final int ORDER_ANSWER_RETURN = 2;
	private static final int RELOAD = 3;
	
	private long project_id;
	private RelativeLayout detailreturn;
	private ImageView backImageView;
	private TextView titleTextView;
	private TextView addressTextView;
	private TextView vendorTextView;
	private TextView phoneTextView;
	private MyOnClickListener mOnClickListener;
	private NoUnderlineSpan mNoUnderlineSpan;
	/**
	 * These hold the site root until a successful detail reply replaces them, so a link tapped
	 * earlier opens that default page.
	 */
	private String place_url = "http://www.culture-app.example/";
	private String web_url = "http://www.culture-app.example/";
	private String vendor_url = "http://www.culture-app.example/";
	/**
	 * Stays null until the first successful scene reply; MyAdapter.getCount reads its size, so the
	 * adapter is attached only after this is set.
	 */
	private List<Map<String, Object>> mData = null;
	private MyAdapter mAdapter;
	private MyListView mListView;
	
	private LinearLayout briefurlButton;
	
	/*显示活动详情页面*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_page);
		
		dataApplication = (Data)this.getApplication();
		
		Intent intent = getIntent();
		// A missing extra gives 0, which is still sent to the server as the string "0".
		project_id = intent.getLongExtra("project_id", 0);
		
		mOnClickListener = new MyOnClickListener();
		detailreturn = (RelativeLayout)findViewById(R.id.detailreturn);
		detailreturn.setOnClickListener(mOnClickListener);
		
		addressTextView = (TextView)findViewById(R.id.dp_address);
		addressTextView.setOnClickListener(mOnClickListener);
		vendorTextView = (TextView)findViewById(R.id.dp_vendor);
		vendorTextView.setOnClickListener(mOnClickListener);
		titleTextView = (TextView)findViewById(R.id.dp_title);
		backImageView = (ImageView)findViewById(R.id.dp_backimg);
		phoneTextView = (TextView)findViewById(R.id.dp_phone);
		mNoUnderlineSpan = new NoUnderlineSpan();
		
		briefurlButton = (LinearLayout)findViewById(R.id.dp_weburlbutton);
		briefurlButton.setOnClickListener(mOnClickListener);
		
		/*发送一条查看活动详情的JSON包*/
		JSONObject dataObj = new JSONObject();
		try
		{
			dataObj.put("project_id", String.valueOf(project_id));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		// The token may be null when the user is not logged in; the same dataObj is reused for the
		// scene list request below.
		new SendJSONThread(URL, dataApplication.getToken(), "project_detail", dataObj, mHandler, DETAIL_RETURN, null, null, -1).start();
		
		/*发送一条查看活动场次列表的JSON包*/
		mListView = (MyListView)findViewById(R.id.dp_listview);
		mAdapter = new MyAdapter();
		// The list request goes out only while no scene data is held; otherwise the adapter is
		// attached to the existing data.
		if(mData == null)
		{
			new SendJSONThread(URL, dataApplication.getToken(), "project_scene_list", dataObj, mHandler, SCENE_LIST_RETURN, null, null, -1).start();
		}
		else
		{
			mListView.setAdapter(mAdapter);
		}
	}

	/**
	 * Re-login: reads the display_name and pass_word that LoginActivity saved, sends "login" with
	 * no token, and passes the failed request's payload, action and what code so the RELOAD case
	 * can replay it.
	 */
	private void reLoading(SendAndResObj sendandres, int what)
	{
		SharedPreferences sp = getSharedPreferences("token_time", Activity.MODE_PRIVATE);
		String display_name = sp.getString("display_name", null);
		String pass_word = sp.getString("pass_word", null);
		JSONObject dataObj = new JSONObject();
		try
		{
			dataObj.put("auth_id", display_name);
			dataObj.put("password", pass_word);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		new SendJSONThread(URL, null, "login", dataObj, mHandler, RELOAD, sendandres.getSendObj(), sendandres.getAction(), what).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Every reply arrives as a SendAndResObj holding the response and, for RELOAD, the
			// original request's action, payload and what code.
			SendAndResObj sendandres = (SendAndResObj)(msg.obj);
    		switch(msg.what)
    		{
    		case DETAIL_RETURN:
    			try
    			{
    				// 0 means success and -2 triggers a re-login and retry; any other result
    				// leaves the screen unchanged.
    				int success = analyseJSON.getIfSuccess(sendandres.getResObj(), "project_detail");
    				if(success == 0)
    				{
        				JSONObject responseData = sendandres.getResObj().getJSONObject("data");
        				// The value is discarded, but getLong still throws when the key is
        				// missing, which skips the rest of this update.
        				responseData.getLong("project_id");
        				String title = responseData.getString("title");
        				String img_url = responseData.getString("img_url");
        				String place = responseData.getString("address");
        				String phone = responseData.getString("phone");
        				String vendor = responseData.getString("vendor");
        				place_url = responseData.getString("place_url");
        				vendor_url = responseData.getString("vendor_url");
        				web_url = responseData.getString("web_url");
        				Picasso.with(DetailPageActivity.this)
        				    .load(img_url)
        				    .placeholder(R.drawable.loading)//占位图
        				    .error(R.drawable.loading)//加载错误占位图
        				    .into(backImageView);
        				addressTextView.setText("活动地点：" + place);
        				vendorTextView.setText("主办单位：" + vendor);
        				titleTextView.setText(title);
        				// A JSON null read with getString comes back as the text "null", so it and
        				// a Java null both show the no-phone text.
        				if(phone == null || phone.compareTo("null") == 0)
        				{
        					phoneTextView.setText("联系电话：无");
        				}
        				else
        				{
        					phoneTextView.setText("联系电话：" + phone);
        				}
        				// Only when the view keeps its text as Spannable is the gray,
        				// non-underlined span laid over the whole phone line; otherwise the text
        				// keeps its default look.
        				if(phoneTextView.getText() instanceof Spannable)
        				{
        					Spannable s = (Spannable)phoneTextView.getText();
        					s.setSpan(mNoUnderlineSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        				}
    				}
    				else if(success == -2)
    				{
    					reLoading(sendandres, msg.what);
    				}
    			}
    			catch(JSONException e1)
    			{
    				e1.printStackTrace();
    			}
    			break;
    		case SCENE_LIST_RETURN:
    			try
    			{
    				int success = analyseJSON.getIfSuccess(sendandres.getResObj(), "project_scene_list");
    				if(success == 0)
    				{
					JSONObject responseData = sendandres.getResObj().getJSONObject("data");
					JSONArray listArray = responseData.getJSONArray("scene_list");
					// The list is replaced wholesale; the first reply attaches the adapter, and
					// later ones invalidate it so every row is rebuilt from the new mData.
					mData = getData(listArray);
					if(mListView.getAdapter() == null)
					{
						mListView.setAdapter(mAdapter);
					}
					else
					{
						mAdapter.notifyDataSetInvalidated();
					}
    				}
    				else if(success == -2)
    				{
    					reLoading(sendandres, msg.what);
    				}
    			}
    			catch(JSONException e1)
    			{
    				e1.printStackTrace();
    			}
    			break;
    		case ORDER_ANSWER_RETURN:
    			// On success a toast is shown and the scene list is fetched again, so the
    			// remaining counts and button labels reflect the booking.
    			int success = analyseJSON.getIfSuccess(sendandres.getResObj(), "reservation_join");
    			if(success == 0)
    			{
    				Toast.makeText(DetailPageActivity.this, "预约成功！", Toast.LENGTH_SHORT).show();
					/*发送一条查看活动场次列表的JSON包*/
					JSONObject dataObj = new JSONObject();
					try
					{
						dataObj.put("project_id", String.valueOf(project_id));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					
					new SendJSONThread(URL, dataApplication.getToken(), "project_scene_list", dataObj, mHandler, SCENE_LIST_RETURN, null, null, -1).start();
    			}
    			else if(success == -2)
    			{
    				reLoading(sendandres, msg.what);
    			}
    			break;
    		case RELOAD:
    			try
    			{
    				// Reuses the success variable declared in the ORDER_ANSWER_RETURN case, which
    				// shares the switch's scope.
    				success = analyseJSON.getIfSuccess(sendandres.getResObj(), "login");
    				if(success == 0)
    				{
    					JSONObject responseData = sendandres.getResObj().getJSONObject("data");
    					String token = responseData.getString("token");
    					int expired = responseData.getInt("expired");
    					/*计算出过期绝对时间*/
    					Calendar c = Calendar.getInstance();
    					// Expiry becomes an absolute epoch second: at a current time of 1,000,000
    					// s with expired 3,600 the stored value is 1,003,600, which Data.onCreate
    					// compares with the clock at the next start.
    					int out_time = (int)(c.getTimeInMillis()/1000 + expired);
    					/*写进sharedPreference*/
    					SharedPreferences sp = getSharedPreferences("token_time", Activity.MODE_PRIVATE);
    					SharedPreferences.Editor editor = sp.edit();
    					editor.putString("token", token);
    					editor.putInt("expired", out_time);
    					editor.commit();
    					
    					Data data = (Data)getApplication();
    					data.setToken(token);
    					
    					// Replays the original action and payload with the new token under the
    					// original what code, so the reply is handled as if the first attempt had
    					// succeeded; a failed login drops the original request.
    					new SendJSONThread(URL, data.getToken(), sendandres.getOriAction(), sendandres.getOriObj(), mHandler, sendandres.getOriMessageWhat(), null, null, -1).start();
    				}
				}
				catch(JSONException e1)
				{
					e1.printStackTrace();
				}
    			break;
			default:
				break;
    		}
		}
	};
	
	/**
	 * Copies each scene object into a map, renaming the server's camelCase keys to the keys
	 * getView reads; a JSONException stops the loop and returns the rows built so far.
	 */
	@SuppressLint("UseValueOf")
	private List<Map<String, Object>> getData(JSONArray listArray)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try
		{
			for(int i = 0; i < listArray.length(); i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject tempObj = listArray.getJSONObject(i);
				map.put("scene_id", new Long(tempObj.getLong("sceneId")));
				map.put("start_time", tempObj.getString("startTime"));
				map.put("end_time", tempObj.getString("endTime"));
				map.put("can_join", new Integer(tempObj.getInt("canJoin")));
				map.put("time_left", tempObj.getString("timeLeft"));
				map.put("people_left", tempObj.getString("reservationLeft"));
				map.put("button_name", tempObj.getString("buttonName"));
				list.add(map);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Holds one row's views; it is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder
	{
		public TextView starttimeView;
		public TextView endtimeView;
		public TextView orderButton;
		public TextView lefttimeView;
		public TextView leftpeopleView;
	}
	/**
	 * Renders one row per entry of mData; getItem and getItemId return placeholders, so rows are
	 * addressed only by position.
	 */
	private class MyAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A null convertView means a new row must be inflated; otherwise the holder saved in
			// its tag is reused.
			if (convertView == null)
			{
				holder=new ViewHolder();  
				convertView = LayoutInflater.from(DetailPageActivity.this).inflate(R.layout.detail_page_timeitem, null);
				holder.starttimeView = (TextView)convertView.findViewById(R.id.detail_itemstarttime);
				holder.endtimeView = (TextView)convertView.findViewById(R.id.detail_itemendtime);
				holder.orderButton = (TextView)convertView.findViewById(R.id.detail_itemorderbutton);
				holder.lefttimeView = (TextView)convertView.findViewById(R.id.dp_timeLeft);
				holder.leftpeopleView = (TextView)convertView.findViewById(R.id.dp_peopleLeft);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			String starttime = (String)mData.get(position).get("start_time");
			// Each text field treats a Java null or the text "null" as blank.
			if(starttime == null || starttime.compareTo("null") == 0)
			{
				holder.starttimeView.setText("");
			}
			else
			{
				holder.starttimeView.setText(starttime);
			}
			String endtime = (String)mData.get(position).get("end_time");
			if(endtime == null || endtime.compareTo("null") == 0)
			{
				holder.endtimeView.setText("");
			}
			else
			{
				holder.endtimeView.setText(endtime);
			}
			String timeleft = (String)mData.get(position).get("time_left");
			if(timeleft == null || timeleft.compareTo("null") == 0)
			{
				holder.lefttimeView.setText("");
			}
			else
			{
				holder.lefttimeView.setText(timeleft);
			}
			String peopleleft = (String)mData.get(position).get("people_left");
			if(peopleleft == null || peopleleft.compareTo("null") == 0)
			{
				holder.leftpeopleView.setText("");
			}
			else
			{
				holder.leftpeopleView.setText(peopleleft);
			}
			String buttonName = (String)mData.get(position).get("button_name");
			// An empty button name hides the booking button; any other name is shown as its label.
			if(buttonName.compareTo("") == 0)
			{
				holder.orderButton.setVisibility(View.GONE);
			}
			else
			{
				holder.orderButton.setVisibility(View.VISIBLE);
				holder.orderButton.setText(buttonName);
			}
			
			// The scene id is captured per bind and the listener replaced each time, so a recycled
			// row books the scene it now shows.
			final long scene_id = (Long)mData.get(position).get("scene_id");
			holder.orderButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The token is read at tap time, so a login completed after the list loaded is
					// picked up; without one the user is sent to LoginActivity instead.
					String token = dataApplication.getToken();
					if(token == null)
					{
						Intent intent = new Intent(DetailPageActivity.this, LoginActivity.class);
						startActivity(intent);
					}
					else
					{
						/*发送一条预约活动场次的JSON包*/
						JSONObject dataObj = new JSONObject();
						try
						{
							dataObj.put("scene_id", String.valueOf(scene_id));
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						
						new SendJSONThread(URL, token, "reservation_join", dataObj, mHandler, ORDER_ANSWER_RETURN, null, null, -1).start();
					}
				}
				
			});
		return convertView;
		}
		
	}
	
	//自定义监听事件  
    private class MyOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The three link views open WebActivity with the URL field's value at tap time.
            switch (v.getId())
            {
                case R.id.detailreturn:
                	DetailPageActivity.this.onBackPressed();
                    break;
                case R.id.dp_weburlbutton:
                	Intent intent = new Intent();
                	intent.setClass(DetailPageActivity.this, WebActivity.class);
                	intent.putExtra("url", web_url);
                	DetailPageActivity.this.startActivity(intent);
                	break;
                case R.id.dp_vendor:
                	Intent vendorintent = new Intent();
                	vendorintent.setClass(DetailPageActivity.this, WebActivity.class);
                	vendorintent.putExtra("url", vendor_url);
                	DetailPageActivity.this.startActivity(vendorintent);
                	break;
                case R.id.dp_address:
                	Intent placeintent = new Intent();
                	placeintent.setClass(DetailPageActivity.this, WebActivity.class);
                	placeintent.putExtra("url", place_url);
                	DetailPageActivity.this.startActivity(placeintent);
                default:
                    break;
            }
        }
    }
    
    /**
     * Draws its range in mid gray (128, 128, 128) with the underline turned off.
     */
    public class NoUnderlineSpan extends UnderlineSpan
    {
    @Override
    public void updateDrawState(TextPaint ds)
        {
        ds.setColor(Color.rgb(128, 128, 128));
        ds.setUnderlineText(false);
        }
    }
    
    /**
     * Pause and resume forward to the analytics and push SDKs in matching pairs.
     */
    @Override
	protected void onPause()
	{
		super.onPause();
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
