/*
 * Checks a server reply against the expected action and turns it into a status code, showing a
 * toast for failures. The result is 0 when the code is 0 and -2 when the code is -2 (no toast),
 * and -1 for any other code, a null reply, a mismatched action or a missing field.
 */
package com.evtevan.www;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class analyseJSONTool {
	Context context;
	public analyseJSONTool(Context context){
		this.context = context;
	}
	
	public int getIfSuccess(JSONObject responseObj,String wantAction){
		int finished = -1;
		try {
			if (responseObj != null) {
				String action = responseObj.getString("action");
				// A reply for a different action is treated as a failure, and its code is never
				// read.
				if (action.compareTo(wantAction) != 0) {
					String failedStr = wantAction+"数据类型接收错误！";
					Toast.makeText(context, failedStr, Toast.LENGTH_SHORT).show();
				} else {
					int code = responseObj.getInt("code");
					String failedStr = responseObj.getString("msg");
					if (code == 0) {// success
						finished = 0;
					} else {
						if (code == -2) {// reported to the caller without a toast
							finished = -2;
						} else {// other errors show the server message
							Toast.makeText(context, failedStr, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}else{
				Toast.makeText(context, "请检查网络！", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return finished;
	}
}
