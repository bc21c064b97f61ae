package com.evtevan.www;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class SendJSONThread extends Thread{
	private String URL = null;
	private String token = null;
	private String action = null;
	private String oriAction = null;
	private JSONObject dataObj = null;	// object used to send, which is also put in the message obj
	private JSONObject oriObj = null;	// object that will be put in the message obj
	private Handler mHandler = null;
	private int messageWhat;
	private int oriMessageWhat;
	
	public  SendJSONThread(String URL,String token,String action,JSONObject dataObj,Handler mHandler,int messageWhat,
							JSONObject oriObj,String oriAction,int oriMessageWhat){
		this.URL = URL;
		this.token = token;
		this.action = action;
		this.dataObj = dataObj;
		this.mHandler = mHandler;
		this.messageWhat = messageWhat;
		this.oriObj = oriObj;
		this.oriAction = oriAction;
		this.oriMessageWhat = oriMessageWhat;
	}
	
	@Override
	public void run() {
		super.run();
		JSONObject responseObj = NetTool.sendJSON(URL, token, action, dataObj);
		Message msg = mHandler.obtainMessage();  
		msg.what = messageWhat;
		msg.obj = new SendAndResObj(dataObj,responseObj,oriObj,oriAction,action,oriMessageWhat); // send the response as well as the sent object
		mHandler.sendMessage(msg);
	}
}
