/*
 * Runs the sign-up screen: the user requests an SMS verify code for a phone number, then submits
 * the code with a password to create the account. Each request runs on a SendJSONThread, and the
 * reply comes back through mHandler on the main thread, keyed by the ID_ codes. The verify button
 * is locked by a 30-second TimeCount, whose ticks also go through mHandler. On a successful
 * registration the token, its expiry time and the credentials are saved to the "token_time"
 * preferences and in the Data application, and the main page opens.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String 					request_verify_code_URL = "http://www.app-server.example/mobile/api";
	private static final String 					register_verify_code_check_URL = "http://www.app-server.example/mobile/api";
	private analyseJSONTool 						analyseJSON = new analyseJSONTool(this);
	
	//message codes for the two sendJSONThreads
	private static final int						ID_REGISTER_VERIBUTTON = 3;
	private static final int						ID_REGISTER_BUTTON = 4;
	
	//message codes for the countdown of the verify button
	private static final int 						VERI_BUTTON_FAIL = 0;
	private static final int 						VERI_BUTTON_RETURN = 1;
	
	TextView 										phone;
	TextView 										password;
	TextView 										password_confirm;
	TextView 										vericode;
	Button 											register_button;
	RelativeLayout 									returnbutton;
	Button 											veri_button;
	
	private ProgressBar 							register_waitbar;
	
	TimeCount 										time;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.register_page);
        MyOnClickListener mClickListener = new MyOnClickListener();
        
        phone = (TextView) findViewById(R.id.register_phonetext);
        password = (TextView) findViewById(R.id.register_passtext);
        password_confirm = (TextView) findViewById(R.id.register_passtext_confirm);
        vericode = (TextView) findViewById(R.id.register_vericode);
        
        register_button = (Button) findViewById(R.id.register_button);
        register_button.setOnClickListener(mClickListener);
        returnbutton = (RelativeLayout) findViewById(R.id.reg_return);
        returnbutton.setOnClickListener(mClickListener);
        veri_button = (Button) findViewById(R.id.register_veributton);
        veri_button.setOnClickListener(mClickListener);
        
        register_waitbar = (ProgressBar) findViewById(R.id.reg_waitbar);
        
        // 30 000 ms in total with a tick every 1 000 ms, so the verify button counts down roughly
        // 29, 28 … before unlocking.
        time = new TimeCount(30000, 1000);
        
        //sync openUDID
      	OpenUDID_manager.sync(this);
	}
	
	public class MyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.reg_return:
				RegisterActivity.this.onBackPressed();
				break;
			case R.id.register_veributton:
				// Accepts exactly 11 characters: a 1, then 3, 5 or 8, then nine digits; anything
				// else stops here with a toast and sends nothing.
				if(!phone.getText().toString().matches("[1][358]\\d{9}")){
					Toast.makeText(RegisterActivity.this, "请输入正确号码", Toast.LENGTH_SHORT).show();
				}else{
					// The countdown starts before the request is sent, so the button stays locked
					// for 30 s even if the server rejects the request.
					time.start();
					String mobile = phone.getText().toString();
					// The client id is read right after this, so the OpenUDID manager is synced
					// again if the sync in onCreate has not finished.
					if(!OpenUDID_manager.isInitialized()){
						OpenUDID_manager.sync(RegisterActivity.this);
					}
					String clientID = OpenUDID_manager.getOpenUDID();
					JSONObject dataObj = new JSONObject();
					try {
						dataObj.put("mobile", mobile);
						dataObj.put("client_id", clientID);
					} catch (JSONException e) {	e.printStackTrace(); }
					// No token is needed before registration; the null and -1 tail arguments leave
					// the pass-through fields of the reply empty.
					new SendJSONThread(request_verify_code_URL, null, "request_verify_code", dataObj, mHandler, ID_REGISTER_VERIBUTTON, null, null, -1).start();
				}
				break;
			case R.id.register_button:
				// Checks run in this order and stop at the first failure; the phone number is not
				// re-validated here, so the code is registered against whatever the field holds
				// now.
				if(TextUtils.isEmpty(vericode.getText())){
					Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(password.getText())) {
					Toast.makeText(RegisterActivity.this, "请设置密码", Toast.LENGTH_SHORT).show();
				}else if (password.getText().toString().compareTo(password_confirm.getText().toString()) != 0) {
					Toast.makeText(RegisterActivity.this, "请核对密码", Toast.LENGTH_SHORT).show();
				}else{
					String mobile = phone.getText().toString();
					String verifyCode = vericode.getText().toString();
					JSONObject dataObj = new JSONObject();
					try {
						dataObj.put("mobile", mobile);
						dataObj.put("verify_code", verifyCode);
						dataObj.put("password", password.getText().toString());
					} catch (JSONException e) { e.printStackTrace();}
					new SendJSONThread(register_verify_code_check_URL, null, "register_verify_code_check", dataObj, mHandler, ID_REGISTER_BUTTON, null, null, -1).start();
					// The wait bar stays visible until mHandler handles ID_REGISTER_BUTTON.
					register_waitbar.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}	
	}
	
	@SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
        	// Countdown messages carry no obj, so this is null for them, and only the two network
        	// cases read it.
        	SendAndResObj sendandres = (SendAndResObj)msg.obj;
        	switch (msg.what) {
        	case VERI_BUTTON_FAIL:
        		veri_button.setClickable(false);
        		// arg1 holds the milliseconds left; integer division gives whole seconds, e.g. 29
        		// 500 / 1000 = 29.
        		veri_button.setText(msg.arg1/1000+"秒");
        		break;
        	case VERI_BUTTON_RETURN:
        		veri_button.setText("重新获取");
        		veri_button.setClickable(true);
        		break;
        	case ID_REGISTER_VERIBUTTON:
        		// Only the toasts from getIfSuccess matter here; its return value is not used.
        		analyseJSON.getIfSuccess(sendandres.getResObj(), "request_verify_code");
        		break;
        	case ID_REGISTER_BUTTON:
        		try {
					int ifcheck = analyseJSON.getIfSuccess(sendandres.getResObj(), "register_verify_code_check");
					// The bar is hidden before the success check, so it also disappears on failure
					// or a null reply.
					register_waitbar.setVisibility(View.GONE);
					if (ifcheck == 0) {
						Toast.makeText(RegisterActivity.this, "注册成功！为您自动登录！", Toast.LENGTH_SHORT).show();
						JSONObject obj = sendandres.getResObj();
						JSONObject data_obj = obj.getJSONObject("data");
						String token = data_obj.getString("token");
						int expired = data_obj.getInt("expired");	// the token's lifetime in seconds
						// Converts the lifetime to an absolute expiry in epoch seconds, e.g. now 1
						// 000 000 000 s plus expired 7 200 stores 1 000 007 200.
						int out_time = (int) (Calendar.getInstance().getTimeInMillis()/1000 + expired);
						SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();  
						editor.putString("token", token);
						editor.putInt("expired", out_time);
						editor.putString("display_name", phone.getText().toString());
						editor.putString("pass_word", password.getText().toString());
						editor.commit();
						Data dataApplication = (Data) getApplication();
						dataApplication.setToken(token);
						Intent intent = new Intent();
						intent.setClass(RegisterActivity.this,MainPageActivity.class);
						// If MainPageActivity is already in the task, the activities above it,
						// including this one, are cleared instead of a new copy being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						RegisterActivity.this.startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		break;
        	default:
        		break;
        	}
        }
    };
    
    /**
     * Turns timer ticks into messages so that the button text and clickability are changed only in
     * mHandler.
     */
    private class TimeCount extends CountDownTimer{
    	public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			Message msg = mHandler.obtainMessage();
			msg.what = VERI_BUTTON_FAIL;
			// Fits in an int because the timer never runs longer than 30 000 ms.
			msg.arg1 = (int)millisUntilFinished;
			mHandler.sendMessage(msg);
		}
		@Override
		public void onFinish() {
			Message msg = mHandler.obtainMessage();
			msg.what = VERI_BUTTON_RETURN;
			mHandler.sendMessage(msg);
		}	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The analytics and push SDKs are paused here and resumed in onResume, so the two calls
    	// must stay paired.
    	MobclickAgent.onPause(this);
    	JPushInterface.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	JPushInterface.onResume(this);
    }
}
