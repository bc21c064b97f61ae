/*
 * Application subclass that keeps the current login token in memory; at process start it loads the
 * token from the "token_time" preferences and clears it, in memory and on disk, once its stored
 * expiry second has passed.
 */
package com.evtevan.www;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Calendar;

public class Data extends Application
{
	private String token;
	
	public String getToken()
	{
		return token;
	}
	
	public void setToken(String a_token)
	{
		token = a_token;
	}
	
	@Override
	public void onCreate()
	{
		Calendar c = Calendar.getInstance();
		int nowertime = (int)(c.getTimeInMillis()/1000);
		SharedPreferences sp = getSharedPreferences("token_time", MODE_PRIVATE);
		token = sp.getString("token", null);
		if(token != null)
		{
			// A missing expiry reads as 0, which is always before now, so such a token is dropped.
			int out_time = sp.getInt("expired", 0);
			if(out_time < nowertime)
			{
				SharedPreferences.Editor editor = sp.edit();
				editor.remove("token");
				editor.remove("expired");
				editor.commit();
				token = null;
			}
		}
		super.onCreate();
	}
}
