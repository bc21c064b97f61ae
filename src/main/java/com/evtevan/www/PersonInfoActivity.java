/*
 * Shows and edits the signed-in user's profile. On creation it starts a query_user_info request on
 * a SendJSONThread, and each server reply comes back as a Message to mHandler, whose what code
 * decides how the result is applied. Each profile row opens an AlertDialog. Confirming a valid
 * entry updates the local field and sends modify_user_info, or modify_verify_code_check for the
 * phone. After a successful reply, showData copies the cached strings into their TextViews. When a
 * reply's success code is -2, reLoading logs in again with credentials kept in the token_time
 * preferences, and the RELOAD case stores the new token and resends the first request under its
 * first what code.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog layouts are inflated with a null root, which the InflateParams suppression covers. One
 * MyOnClickListener serves the rows, the return and logout views, and the phone dialog's code
 * button.
 */
@SuppressLint("InflateParams") public class PersonInfoActivity extends Activity{
    /**
     * What codes given to SendJSONThread and to TimeCount's messages. mHandler switches on them.
     * RELOAD marks a login reply that, once successful, replays an earlier request under that
     * request's own code.
     */
    private static final int GET_DATA = 0;
    private static final int MODIFY_RETURN = 1;
    private static final int MODIFY_VERIBUTTON = 2;
    private static final int VERI_BUTTON_FAIL = 3;
    private static final int VERI_BUTTON_RETURN = 4;
    private static final int MODIFY_PHONE_RETURN = 5;
    private static final int LOGOUT_RETURN = 6;
    private static final int RELOAD = 7;

    private RelativeLayout inforeturn,logoutbutton;
    private RelativeLayout usernameButton,realnameButton,passwordButton,phoneButton,emailButton,addressButton;
    private Button veri_button;
    private EditText phoneEdit;
    private MyOnClickListener mOnClickListener;
    
    /**
     * In the handler, getIfSuccess yielding 0 means the reply succeeded, and -2 makes the handler
     * log in again and replay the request. Any other code is left without a reaction.
     */
    private analyseJSONTool analyseJSON = new analyseJSONTool(this);
    /**
     * Assigned in onCreate. It holds the current token sent with requests; RELOAD replaces it and
     * logout sets it to null.
     */
    private Data dataApplication = null;

    /**
     * Every action goes to this same address. The action string handed to SendJSONThread selects
     * the operation.
     */
    private static final String URL = "http://www.appservice.example/mobile/api";
    private static final String query_user_info_URL = URL;
    private static final String modify_user_info_URL = URL;
    private static final String request_verify_code_URL = URL;
    private static final String modify_verify_code_check_URL = URL;
    private static final String logout_URL = URL;
    
    /**
     * These start empty, so the first showData call in onCreate shows blank rows until the query
     * reply arrives.
     */
    private String displayName="",realName="",address="",email="",mobile="";
    /**
     * Set only when the phone dialog's OK passes validation. MODIFY_PHONE_RETURN copies it into
     * mobile once the server accepts the code.
     */
    private String new_mobile = null;
    private TextView usernameTextView,realnameTextView,phoneTextView,emailTextView,addressTextView;

    /**
     * Created once in onCreate and started from the code button for every code request.
     */
    private TimeCount time;
    
	/**
	 * Built on the main thread, so request threads and the timer hand their results to the UI
	 * thread here. msg.obj is cast to SendAndResObj for every code; for the timer's messages it is
	 * null and is not read.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			String resstring = null;
			int success = -1;
			JSONObject responseData = null;
			final SendAndResObj sendandres = (SendAndResObj) msg.obj;
			switch (msg.what) {
			case GET_DATA:
				try {
					// getString throws JSONException for a missing key. The catch below then ends
					// the update at that key, and showData is not called.
					success = analyseJSON.getIfSuccess(sendandres.getResObj(),"query_user_info");
					if (success == 0){
						responseData =sendandres.getResObj().getJSONObject("data");
						resstring = responseData.getString("real_name");
						// org.json returns a JSON null as the text "null". This check keeps the
						// current value in that case; for example, email stays "" when the server
						// sends null for it.
						if (resstring != null && resstring.compareTo("null")!=0){
							realName = resstring;
						}
						resstring = responseData.getString("address");
						if (resstring != null && resstring.compareTo("null")!=0){
							address = resstring;
						}
						resstring = responseData.getString("email");
						if (resstring != null && resstring.compareTo("null")!=0){
							email= resstring;
						}
						resstring = responseData.getString("mobile");
						if (resstring != null && resstring.compareTo("null")!=0){
							mobile = resstring;
						}
						resstring = responseData.getString("display_name");
						if (resstring != null && resstring.compareTo("null")!=0){
							displayName = resstring;
						}
						showData();
					}else if(success==-2){
						reLoading(sendandres,msg.what);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MODIFY_RETURN:
				// The edited field was already assigned when OK was pressed, so a success only has
				// to redraw it.
				success = analyseJSON.getIfSuccess(sendandres.getResObj(),"modify_user_info");
				if (success == 0){
					Toast.makeText(PersonInfoActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					if (sendandres.getSendObj().has("new_password")){// the automatic login after a token expires uses the new password
						getSharedPreferences("token_time", Context.MODE_PRIVATE).edit().putString("pass_word", sendandres.getSendObj().optString("new_password")).commit();
					}
					showData();
				}else if(success==-2){
					reLoading(sendandres,msg.what);
				}
				break;
			case MODIFY_PHONE_RETURN:
				success = analyseJSON.getIfSuccess(sendandres.getResObj(),"modify_verify_code_check");
				if (success == 0){
					Toast.makeText(PersonInfoActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					// new_mobile holds the number entered when OK was pressed, not the one the
					// code was requested for.
					mobile = new_mobile;
					showData();
				}else if(success==-2){
					reLoading(sendandres,msg.what);
				}
				break;
			case LOGOUT_RETURN:
				// The reply is not inspected, because the stored and in-memory tokens were already
				// cleared before the logout request was sent.
				Toast.makeText(PersonInfoActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PersonInfoActivity.this, MainPageActivity.class);
				// CLEAR_TOP closes the activities above an existing MainPageActivity in this task,
				// this one included, instead of stacking a new copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case MODIFY_VERIBUTTON:
				// The reply for request_verify_code comes here. The button's countdown is driven
				// by TimeCount, not by this reply.
				success = analyseJSON.getIfSuccess(sendandres.getResObj(), "request_verify_code");
				break;
			case VERI_BUTTON_FAIL:
				// Each TimeCount tick lands here with the milliseconds left in arg1. Integer
				// division gives whole seconds: 29000 shows 29秒, and 28400 shows 28秒.
				veri_button.setClickable(false);
				veri_button.setText(msg.arg1 / 1000 + "秒");
				break;
			case VERI_BUTTON_RETURN:
				// Reached from onFinish after 30 seconds; the label is restored so a new code can
				// be requested.
				veri_button.setText("获取验证码");
				veri_button.setClickable(true);
				break;
			case RELOAD:
				try {
					success = analyseJSON.getIfSuccess(sendandres.getResObj(), "login");
					if (success == 0){
						responseData =sendandres.getResObj().getJSONObject("data");
						String token = responseData.getString("token");
						int relativeExpiredTime = responseData.getInt("expired");
						// Turns the relative lifetime into an absolute time in seconds. If the
						// clock reads 1,000,000 s and expired is 3600, then 1,003,600 is stored.
						int absoluteExpiredTime = (int) ((Calendar.getInstance().getTimeInMillis()/1000) + relativeExpiredTime);
						SharedPreferences sp = getSharedPreferences("token_time", Context.MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("token", token);
						editor.putInt("expired", absoluteExpiredTime);
						editor.commit();
						// The application's token is updated before the replay, so the resend
						// below and later requests from this screen use the new token.
						Data data = (Data) getApplication();
						data.setToken(token);
						// Resends the saved action and body under the first what code, so its
						// reply reaches its usual case. The trailing null, null, -1 attach no
						// replay data to this resend.
						new SendJSONThread(URL, 
				    			  data.getToken(),
				    			  sendandres.getOriAction(), 
				    			  sendandres.getOriObj(), 
				    			  mHandler, 
				    			  sendandres.getOriMessageWhat(),
				    			  null,
				    			  null,-1).start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		};
	/**
	 * Logs in without a token, using the display_name and pass_word stored in token_time. The
	 * failed request's body, action and what code travel with it, so that the RELOAD case can send
	 * that request again.
	 */
	private void reLoading(SendAndResObj sendandres,int what){
		SharedPreferences sp = getSharedPreferences("token_time", Context.MODE_PRIVATE);
		String display_name = sp.getString("display_name", null);
		String pass_word = sp.getString("pass_word", null);
		JSONObject dataObj=new JSONObject();
		try {
			dataObj.put("auth_id", display_name);
			dataObj.put("password", pass_word);
		} catch (JSONException e) {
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
	/* OK with a field left wrong keeps the dialog open by setting its showing flag false; once AlertDialog's own
	 * dismiss after OK has passed, the flag is set back, so that Cancel closes the dialog. */
	private void showAgainLater(final DialogInterface dialog, final Field field) {
		// field is null when mShowing was not found. Nothing is then restored, because nothing was
		// cleared, and the dialog closes as usual.
		if (field != null) mHandler.post(new Runnable() {
			public void run() {
				try {
					field.set(dialog, true);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Binds every row to the shared listener before the first request is sent. The reply reaches
	 * mHandler, which calls showData on the TextViews found here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info);
		
		dataApplication=(Data)getApplication();

		mOnClickListener = new MyOnClickListener();
		
		inforeturn= (RelativeLayout)this.findViewById(R.id.inforeturn);
		inforeturn.setOnClickListener(mOnClickListener);
		logoutbutton= (RelativeLayout)this.findViewById(R.id.pm_logout);
		logoutbutton.setOnClickListener(mOnClickListener);
		
		this.usernameButton = (RelativeLayout)this.findViewById(R.id.pi_usernamebu);
		this.usernameButton.setOnClickListener(mOnClickListener);
		this.realnameButton = (RelativeLayout)this.findViewById(R.id.pi_realnamebu);
		this.realnameButton.setOnClickListener(mOnClickListener);
		this.passwordButton = (RelativeLayout)this.findViewById(R.id.pi_passwordbu);
		this.passwordButton.setOnClickListener(mOnClickListener);
		this.phoneButton = (RelativeLayout)this.findViewById(R.id.pi_phonebu);
		this.phoneButton.setOnClickListener(mOnClickListener);
		this.emailButton = (RelativeLayout)this.findViewById(R.id.pi_emailbu);
		this.emailButton.setOnClickListener(mOnClickListener);
		this.addressButton = (RelativeLayout)this.findViewById(R.id.pi_addressbu);
		this.addressButton.setOnClickListener(mOnClickListener);
		this.usernameTextView = (TextView)this.findViewById(R.id.pi_usernameTxt);
		this.realnameTextView = (TextView)this.findViewById(R.id.pi_realnameTxt);
		this.phoneTextView = (TextView)this.findViewById(R.id.pi_phoneTxt);
		this.emailTextView = (TextView)this.findViewById(R.id.pi_emailTxt);
		this.addressTextView = (TextView)this.findViewById(R.id.pi_addressTxt);
		// Shows the empty defaults until the query_user_info reply arrives.
		showData();
		// 30 seconds with one tick per second. The button label counts down from these values.
		time = new TimeCount(30000, 1000);// 构造CountDownTimer对象
		// Starts the OpenUDID setup ahead of any code request. The code button syncs again only if
		// isInitialized is still false.
		OpenUDID_manager.sync(this); 
		JSONObject dataObj=new JSONObject();
		// The request has an empty body and carries the current token. Its reply is handled as
		// GET_DATA.
		new SendJSONThread(URL, 
    			  dataApplication.getToken(),
    			  "query_user_info", 
    			  dataObj, 
    			  mHandler, 
    			  GET_DATA,
    			  null,
    			  null,-1).start();		
	}
	/**
	 * Copies the five cached strings into their rows. It is called from onCreate and after
	 * successful replies, and never contacts the server itself.
	 */
	public void showData(){
		this.usernameTextView.setText(displayName);
		this.realnameTextView.setText(this.realName);
		this.phoneTextView.setText(mobile);
		this.emailTextView.setText(this.email);
		this.addressTextView.setText(address);
	}
	/**
	 * Switches on the clicked view's id. Each field dialog validates on OK, and on bad input
	 * clears the dialog's mShowing flag so the dialog stays up for correction.
	 */
	private class MyOnClickListener implements OnClickListener {
		public void onClick(final View v) {
			final LayoutInflater inflater = getLayoutInflater();
			switch (v.getId()) {
			case R.id.inforeturn:
				onBackPressed();
				break;
			case R.id.pm_logout:
				// The saved token and expiry are removed, and the in-memory token is cleared,
				// before the request is sent. A later -2 re-login then cannot reuse them.
				SharedPreferences sp = getSharedPreferences("token_time", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.remove("token");
				editor.remove("expired");
				editor.commit();
				String token = dataApplication.getToken();
				dataApplication.setToken(null);
				// Uses the token captured in the local above, since dataApplication's token has
				// just been set to null.
				new SendJSONThread(logout_URL, 
		    			  token,
		    			  "logout", 
		    			  new JSONObject(), 
		    			  mHandler, 
		    			  LOGOUT_RETURN,
		    			  null,
		    			  null,-1).start();
				break;
			case R.id.pi_usernamebu:// 点击了用户名修改
				final View dialogView_username = inflater.inflate(
						R.layout.person_info_username, null);
				
				final EditText userNameEdit = (EditText) dialogView_username
						.findViewById(R.id.modify_userNameEdit);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder.setView(dialogView_username);
				builder.setTitle("用户名");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Field field = null;
								try{
									// getSuperclass is used because mShowing is declared in the
									// base Dialog, not in AlertDialog. If the lookup fails, field
									// stays null and each later step that uses it is skipped.
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								if (!TextUtils.isEmpty(userNameEdit.getText()))
								{
									// displayName is assigned before the server answers.
									// MODIFY_RETURN then draws it through showData.
									displayName = userNameEdit.getText().toString();
									JSONObject dataObj=new JSONObject();
									try {
										dataObj.put("display_name", displayName);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									new SendJSONThread(modify_user_info_URL, 
							    	    			  dataApplication.getToken(),
							    	    			  "modify_user_info", 
							    	    			  dataObj, 
							    	    			  mHandler, 
							    	    			  MODIFY_RETURN,
							    	    			  null,
							    	    			  null,-1).start();
									// With the flag true, the dismiss below closes the dialog.
									if (field != null) try {
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										// With the flag false, both this dismiss and the one
										// AlertDialog performs after OK leave the window showing.
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
									dialog.dismiss();									
								}
							}
						});
				builder.setNegativeButton("取消", null);
				builder.show();
				break;
			case R.id.pi_realnamebu:// 修改真实姓名
				final View dialogView_realname = inflater.inflate(
						R.layout.person_info_realname, null);
				final EditText realNameEdit = (EditText) dialogView_realname
						.findViewById(R.id.modify_realNameEdit);
				AlertDialog.Builder builder_realname = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder_realname.setView(dialogView_realname);
				builder_realname.setTitle("真实姓名");
				builder_realname.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Field field = null;
								try{
									// Same steps as the user name dialog, but the value is sent
									// under real_name.
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								if (!TextUtils.isEmpty(realNameEdit.getText())) {
									// Assigned before the reply, as with the user name;
									// MODIFY_RETURN redraws it.
									realName = realNameEdit.getText().toString();
									JSONObject dataObj=new JSONObject();
									try {
										dataObj.put("real_name", realName);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									new SendJSONThread(modify_user_info_URL, 
							    	    			  dataApplication.getToken(),
							    	    			  "modify_user_info", 
							    	    			  dataObj, 
							    	    			  mHandler, 
							    	    			  MODIFY_RETURN,
							    	    			  null,
							    	    			  null,-1).start();
									if (field != null) try {
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
									dialog.dismiss();									
								}
							}
						});
				builder_realname.setNegativeButton("取消", null);
				builder_realname.show();
				break;
			case R.id.pi_passwordbu:// 修改密码
				final View dialogView_password = inflater.inflate(
						R.layout.person_info_password, null);
				final EditText old_passwordEdit = (EditText) dialogView_password
						.findViewById(R.id.modify_old_passwordEdit);
				final EditText new_passwordEdit = (EditText) dialogView_password
						.findViewById(R.id.modify_new_passwordEdit);
				final EditText newVeri_passwordEdit = (EditText) dialogView_password
						.findViewById(R.id.modify_newVeri_passwordEdit);
				AlertDialog.Builder builder_changeps = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder_changeps.setView(dialogView_password);
				builder_changeps.setTitle("密码");
				builder_changeps.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Field field = null;
								try{
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								if (!TextUtils.isEmpty(old_passwordEdit.getText())
										&& !TextUtils.isEmpty(new_passwordEdit.getText())
										&& !TextUtils.isEmpty(newVeri_passwordEdit.getText())) {
									// The two new entries must be exactly equal. For example,
									// "abc1" and "abc1 " differ, so the dialog stays open with a
									// prompt to check them.
									if (new_passwordEdit.getText().toString().compareTo(newVeri_passwordEdit.getText().toString()) == 0){
										JSONObject dataObj=new JSONObject();
										try {
											dataObj.put("old_password", old_passwordEdit.getText().toString());
											// The old password is sent together with the new one.
											// MODIFY_RETURN sees new_password in the sent body and
											// saves it for re-login.
											dataObj.put("new_password", new_passwordEdit.getText().toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										new SendJSONThread(modify_user_info_URL, 
								    	    			  dataApplication.getToken(),
								    	    			  "modify_user_info", 
								    	    			  dataObj, 
								    	    			  mHandler, 
								    	    			  MODIFY_RETURN,
								    	    			  null,
								    	    			  null,-1).start();
										if (field != null) try {
											field.set(dialog, true);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}else{
										Toast.makeText(PersonInfoActivity.this, "请核对新密码！",
												Toast.LENGTH_SHORT).show();
										if (field != null) try {
											field.set(dialog, false);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
										showAgainLater(dialog, field);
										dialog.dismiss();
									}
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
									dialog.dismiss();
								}
							}
						});
				builder_changeps.setNegativeButton("取消", null);
				builder_changeps.show();
				break;
			case R.id.pi_phonebu:
				final View dialogView_phone = inflater.inflate(
						R.layout.person_info_phone, null);
				// Kept in fields because the code button's click and the countdown messages reach
				// them outside this case. Each time the dialog opens, these fields are replaced.
				phoneEdit = (EditText) dialogView_phone
						.findViewById(R.id.modify_phoneEdit);
				final EditText veri_codeEdit = (EditText) dialogView_phone
						.findViewById(R.id.modify_vericodeEdit);
				veri_button = (Button) dialogView_phone
						.findViewById(R.id.modify_code_veributton);
				// The code button shares the activity listener and is handled in the
				// modify_code_veributton case.
				veri_button.setOnClickListener(mOnClickListener);
				AlertDialog.Builder builder_phone = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder_phone.setView(dialogView_phone);
				builder_phone.setTitle("电话");
				builder_phone.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Field field = null;
								try{
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								if (!TextUtils.isEmpty(phoneEdit.getText())
										&& !TextUtils.isEmpty(veri_codeEdit.getText())) {
									// Requires eleven digits that start with 1 followed by 3, 5 or
									// 8. 13812345678 passes; 12812345678 and 1381234567 do not.
									if (!phoneEdit.getText().toString()
											.matches("[1][358]\\d{9}")) {
										Toast.makeText(PersonInfoActivity.this,
												"请输入正确号码", Toast.LENGTH_SHORT).show();
										if (field != null) try {
											field.set(dialog, false);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
										// Unlike the other dialogs, this branch leaves the dismiss
										// to the shared call after the if, which the cleared flag
										// turns into a no-op.
										showAgainLater(dialog, field);
									} else {
										// Stored in the field so that MODIFY_PHONE_RETURN can
										// apply it once the code check succeeds.
										new_mobile = phoneEdit.getText().toString();
										String verify_code = veri_codeEdit.getText().toString();
										JSONObject dataObj1=new JSONObject();
										try {
											dataObj1.put("mobile", new_mobile);
											dataObj1.put("verify_code", verify_code);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// The number and the code are sent together. mobile
										// changes only after this check succeeds, with no separate
										// modify_user_info call.
										new SendJSONThread(modify_verify_code_check_URL, 
										    			  dataApplication.getToken(),
										    			  "modify_verify_code_check", 
										    			  dataObj1, 
										    			  mHandler, 
										    			  MODIFY_PHONE_RETURN,
										    			  null,
										    			  null,-1).start();
										if (field != null) try {
											field.set(dialog, true);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
									}
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
								}
								// One dismiss serves all three branches. It closes the dialog only
								// where the flag was set true.
								dialog.dismiss();
							}
						});
				builder_phone.setNegativeButton("取消", null);
				builder_phone.show();
				
				break;
			case R.id.pi_emailbu:
				final View dialogView_email = inflater.inflate(
						R.layout.person_info_email, null);
				final EditText emailEdit = (EditText) dialogView_email
						.findViewById(R.id.modify_emailEdit);
				AlertDialog.Builder builder_email = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder_email.setView(dialogView_email);
				builder_email.setTitle("邮箱");
				builder_email.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {				
								Field field = null;
								try{
									// Same flag lookup as in the other dialogs; field is null if
									// the lookup fails.
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								final JSONObject dataObj=new JSONObject();
								// Any non-empty text is accepted; this dialog checks no address
								// format.
								if (!TextUtils.isEmpty(emailEdit.getText())) {
									email = emailEdit.getText().toString();
									try {
										dataObj.put("email", email);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									new SendJSONThread(modify_user_info_URL, 
							    	    			  dataApplication.getToken(),
							    	    			  "modify_user_info", 
							    	    			  dataObj, 
							    	    			  mHandler, 
							    	    			  MODIFY_RETURN,
							    	    			  null,
							    	    			  null,-1).start();
									if (field != null) try {
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
									dialog.dismiss();									
								}
							}
						});
				builder_email.setNegativeButton("取消", null);
				builder_email.show();
				break;
			case R.id.pi_addressbu:
				final View dialogView_address = inflater.inflate(
						R.layout.person_info_address, null);
				final EditText addressEdit = (EditText) dialogView_address
						.findViewById(R.id.modify_addressEdit);
				AlertDialog.Builder builder_address = new AlertDialog.Builder(
						PersonInfoActivity.this);
				builder_address.setView(dialogView_address);
				builder_address.setTitle("地址");
				builder_address.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@SuppressWarnings("static-access")
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								Field field = null;
								try{
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
									field.setAccessible(true);
								}catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								final JSONObject dataObj=new JSONObject();
								// Any non-empty text is sent as the address, unchecked beyond
								// emptiness.
								if (!TextUtils.isEmpty(addressEdit.getText())) {
								    address = addressEdit.getText().toString();
								    
								    try {
										dataObj.put("address", address);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									new SendJSONThread(modify_user_info_URL, 
							    	    			  dataApplication.getToken(),
							    	    			  "modify_user_info", 
							    	    			  dataObj, 
							    	    			  mHandler, 
							    	    			  MODIFY_RETURN,
							    	    			  null,
							    	    			  null,-1).start();
									if (field != null) try {
										field.set(dialog, true);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									dialog.dismiss();									
								} else {
									Toast.makeText(PersonInfoActivity.this, "请完整填写！",
											Toast.LENGTH_SHORT).show();
									if (field != null) try {
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									showAgainLater(dialog, field);
									dialog.dismiss();									
								}
							}
						});
				builder_address.setNegativeButton("取消", null);
				builder_address.show();
				break;
			case R.id.modify_code_veributton:
				// phoneEdit is the field set when the phone dialog last opened. This button exists
				// only in that dialog.
				if (!phoneEdit.getText().toString()
						.matches("[1][358]\\d{9}")) {
					Toast.makeText(PersonInfoActivity.this, "请输入正确号码", Toast.LENGTH_SHORT).show();
				} else {
					String new_mobile = phoneEdit.getText().toString();
					// Refuses the number already on the profile before the countdown starts, so no
					// code is requested for it. The break leaves the whole switch.
					if (new_mobile.compareTo(PersonInfoActivity.this.mobile) == 0){
						Toast.makeText(PersonInfoActivity.this, "该号码已使用", Toast.LENGTH_SHORT).show();
						break;
					}
					// Starting the timer makes its ticks disable the button through
					// VERI_BUTTON_FAIL for the next 30 seconds.
					time.start();
		    		if (!OpenUDID_manager.isInitialized()){
		    			OpenUDID_manager.sync(PersonInfoActivity.this);
		    		}
		    		String clientID = OpenUDID_manager.getOpenUDID();
					JSONObject dataObj=new JSONObject();
					try {
						dataObj.put("mobile", new_mobile);
						dataObj.put("client_id", clientID);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					// Sent without a token. The body carries the number and the device id obtained
					// from OpenUDID.
					new SendJSONThread(request_verify_code_URL, 
			    			  null,
			    			  "request_verify_code", 
			    			  dataObj, 
			    			  mHandler, 
			    			  MODIFY_VERIBUTTON,
			    			  null,
			    			  null,-1).start();
				}
				break;
			}
		}
	}
	/**
	 * 定义计时器类，发验证码
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Both durations are in milliseconds and go straight to CountDownTimer.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Both callbacks post to mHandler, where VERI_BUTTON_RETURN and VERI_BUTTON_FAIL
			// change the button.
			Message msg = mHandler.obtainMessage();
			msg.what = VERI_BUTTON_RETURN;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Message msg = mHandler.obtainMessage();
			msg.what = VERI_BUTTON_FAIL;
			// The cast is exact here, because the countdown starts at 30000 ms, well inside int
			// range.
			msg.arg1 = (int) millisUntilFinished;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the analytics and push libraries, paired with the onResume calls
		// below.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the same two libraries that onPause reports to.
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
}
