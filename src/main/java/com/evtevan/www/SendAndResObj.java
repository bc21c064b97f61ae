/*
 * Carries the result of one SendJSONThread run to its handler: the payload that was sent, the
 * server reply (null when the request failed), the action name, and the ori fields passed through
 * untouched so that the receiver can tell which earlier request triggered this one.
 */
package com.evtevan.www;

import org.json.JSONObject;

public class SendAndResObj {
	private JSONObject sendObj = null;
	private JSONObject responseObj = null;
	private JSONObject oriObj = null;
	private String oriAction = null;
	private String action = null;
	private int oriMessageWhat = -1;
	
	SendAndResObj(JSONObject sendObj,JSONObject responseObj,JSONObject oriObj,String oriAction,String action,int oriMessageWhat){
		this.sendObj = sendObj;
		this.responseObj = responseObj;
		this.oriObj = oriObj;
		this.oriAction = oriAction;
		this.action = action;
		this.oriMessageWhat = oriMessageWhat;
	}
	
	JSONObject getSendObj(){
		return this.sendObj;
	}
	
	JSONObject getResObj(){
		return this.responseObj;
	}
	
	JSONObject getOriObj(){
		return this.oriObj;
	}
	
	String getOriAction(){
		return this.oriAction;
	}
	
	String getAction(){
		return this.action;
	}
	
	int getOriMessageWhat(){
		return this.oriMessageWhat;
	}
}
