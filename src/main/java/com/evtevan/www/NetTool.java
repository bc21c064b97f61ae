/*
 * Sends one JSON request over HTTP and parses the reply: sendJSON wraps action, token and data in
 * one object, POSTs it as UTF-8 with ten-second connect and read timeouts, reads the whole body
 * and turns it into a JSONObject.
 */
package com.evtevan.www;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTool {
	/* Posts {"action", "token", "data"} to url and returns the server's reply, or null when the network or the reply fails. */
	public static JSONObject sendJSON(String url, String token, String action, JSONObject data) {
		HttpURLConnection conn = null;
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", action);
			sendObj.put("token", token);
			sendObj.put("data", data);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sendObj.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 gives null without reading the body; the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The bytes are collected until read returns -1 and decoded only once, so a multibyte
			// UTF-8 character split across two 4096-byte chunks still decodes whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only after an IOException or JSONException, which are printed and not rethrown.
		return null;
	}
}
