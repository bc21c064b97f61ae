/*
 * Login screen: when both fields are filled it sends a "login" request with the typed name and
 * password and shows a progress bar until mHandler gets the reply. On success the handler stores
 * the token, its absolute expiry second and the credentials in the "token_time" preferences, the
 * same store that Data.onCreate checks and DetailPageActivity.reLoading reads. It then sets the
 * token on the Data application object and opens MainPageActivity with FLAG_ACTIVITY_CLEAR_TOP.
 * Any other result clears the password field and leaves the user on this screen.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
	private static final String login_URL = "http://www.culture-app.example/mobile/api";
	/**
	 * Public and static; onCreate sets it to the most recently created instance.
	 */
	public static Activity m_Instance = null;
	/**
	 * The what code the login request carries back to mHandler.
	 */
	private static final int ID_LOGINBUTTON = 0;
	
	private String display_name;
	private String pass_word;
	private RelativeLayout returnButton;
	private TextView register;
	private Button login;
	private EditText name;
	private EditText password;
	
	private ProgressBar login_waitbar;
	
	private analyseJSONTool analyseJSON = new analyseJSONTool(this);
	
	/*显示登录页面*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		m_Instance = this;
		
		/*设置登录页面监听器*/
		MyOnClickListener myListener = new MyOnClickListener();
		returnButton = (RelativeLayout)findViewById(R.id.log_return);
		returnButton.setOnClickListener(myListener);
		register = (TextView)findViewById(R.id.log_register);
		register.setOnClickListener(myListener);
		login = (Button)findViewById(R.id.log_logbutton);
		login.setOnClickListener(myListener);
		
		name = (EditText)findViewById(R.id.log_nameedit);
		password = (EditText)findViewById(R.id.log_passedit);
		
		login_waitbar = (ProgressBar)findViewById(R.id.log_waitbar);
	}

	//自定义监听事件  
    public class MyOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.log_return:
            		LoginActivity.this.onBackPressed();
                break;
            case R.id.log_logbutton:
            		// TextUtils.isEmpty rejects only null or zero-length text, so a field holding
            		// just spaces passes this check.
            		if(!TextUtils.isEmpty(name.getText()) && !TextUtils.isEmpty(password.getText()))
            		{
            			// The typed values stay in these fields until the reply arrives, when they
            			// are written to preferences.
            			display_name = name.getText().toString();
            			pass_word = password.getText().toString();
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
                    
                    // Sent without a token; the progress bar is shown after the thread starts and
                    // hidden by mHandler when the reply arrives.
                    new SendJSONThread(login_URL, null, "login", dataObj, mHandler, ID_LOGINBUTTON, null, null, -1).start();
                    login_waitbar.setVisibility(View.VISIBLE);
            		}
            		else
            		{
            			Toast.makeText(LoginActivity.this, "请完整填写登录信息！", Toast.LENGTH_SHORT).show();
            		}
            		break;
            case R.id.log_register:
            		Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            		startActivity(intent);
            		break;
            default:
                break;
            }
        }
    }
    
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			SendAndResObj sendandres = (SendAndResObj)(msg.obj);
    		switch(msg.what)
    		{
    		case ID_LOGINBUTTON:
    			try
    			{
    				int success = analyseJSON.getIfSuccess(sendandres.getResObj(), "login");
    				// The bar is hidden before the outcome is checked, so it disappears on both
    				// success and failure.
    				login_waitbar.setVisibility(View.GONE);
    				if(success == 0)
    				{
    					/*保存令牌数据*/
    					JSONObject responseData = sendandres.getResObj().getJSONObject("data");
    					String token = responseData.getString("token");
    					int expired = responseData.getInt("expired");
    					/*计算出过期绝对时间*/
    					Calendar c = Calendar.getInstance();
    					// Same absolute-expiry rule as DetailPageActivity: 1,000,000 s now plus
    					// expired 3,600 stores 1,003,600.
    					int out_time = (int)(c.getTimeInMillis()/1000 + expired);
    					/*写进sharedPreference*/
    					SharedPreferences sp = getSharedPreferences("token_time", Activity.MODE_PRIVATE);
    					SharedPreferences.Editor editor = sp.edit();
    					editor.putString("token", token);
    					editor.putInt("expired", out_time);
    					// The plain credentials are kept so DetailPageActivity can log in again
    					// without asking the user.
    					editor.putString("display_name", display_name);
    					editor.putString("pass_word", pass_word);
    					editor.commit();
    					
    					Data dataApplication = (Data)getApplication();
    					dataApplication.setToken(token);
    					
    					Intent intent = new Intent();
    					intent.setClass(LoginActivity.this, MainPageActivity.class);
    					// If MainPageActivity is already in the task, the activities above it,
    					// this one included, are finished instead of stacking a new copy.
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    			startActivity(intent);
    				}
    				else
    				{
    					// A failed login clears only the password, so the user can retype it under
    					// the same name.
    					password.setText("");
    				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
		};
	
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
