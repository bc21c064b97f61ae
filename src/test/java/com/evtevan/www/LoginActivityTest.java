/*
 * Walks the login and register screens against the fake server: blank fields, a wrong password, a
 * good login whose token, expiry, name and password end up in the "token_time" preferences, and a
 * registration that checks the phone number, the SMS code and the two passwords in turn before
 * logging the new user in and opening the main page.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {
	private void type(android.app.Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private String text(android.app.Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void loginChecksFieldsAndPasswordThenKeepsTheSession() {
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Blank fields are checked before any request, so the toast is there at once without
		// waiting.
		page.findViewById(R.id.log_logbutton).performClick();
		assertEquals("请完整填写登录信息！", ShadowToast.getTextOfLatestToast());
		type(page, R.id.log_nameedit, "wenhua");
		type(page, R.id.log_passedit, "wrong");
		page.findViewById(R.id.log_logbutton).performClick();
		// A wrong password shows the server's message, clears the password field and leaves no
		// token.
		waitForToast("用户名或密码错误");
		assertEquals("", text(page, R.id.log_passedit));
		assertNull(app.getToken());
		type(page, R.id.log_passedit, "123456");
		page.findViewById(R.id.log_logbutton).performClick();
		waitFor("login", () -> app.getToken() != null);
		SharedPreferences sp = app.getSharedPreferences("token_time", Context.MODE_PRIVATE);
		assertEquals(app.getToken(), sp.getString("token", null));
		// The expiry is saved in seconds and must lie more than 600000 seconds, a little under
		// seven days, past now.
		assertTrue(sp.getInt("expired", 0) > System.currentTimeMillis() / 1000 + 600000);
		// The name and password typed in are saved next to the token.
		assertEquals("wenhua", sp.getString("display_name", null));
		assertEquals("123456", sp.getString("pass_word", null));
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
		// MainPageActivity is started with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void registerChecksEachFieldThenRegistersAndLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		Button codeButton = page.findViewById(R.id.register_veributton);
		// A five-digit number is rejected locally, with no request sent.
		type(page, R.id.register_phonetext, "12345");
		codeButton.performClick();
		assertEquals("请输入正确号码", ShadowToast.getTextOfLatestToast());
		type(page, R.id.register_phonetext, "15912345678");
		codeButton.performClick();
		// server.verifyCode returns the code the fake server issued for that number, and null
		// until the request arrives.
		waitFor("code sent", () -> server.verifyCode("15912345678") != null);
		// Once the code is sent the button counts down, its text ending in 秒.
		waitFor("countdown", () -> codeButton.getText().toString().endsWith("秒"));
		// The register button checks the code, then a password, then the matching confirmation,
		// each with its own toast.
		page.findViewById(R.id.register_button).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(page, R.id.register_vericode, server.verifyCode("15912345678"));
		page.findViewById(R.id.register_button).performClick();
		assertEquals("请设置密码", ShadowToast.getTextOfLatestToast());
		type(page, R.id.register_passtext, "abc123");
		type(page, R.id.register_passtext_confirm, "abc124");
		page.findViewById(R.id.register_button).performClick();
		assertEquals("请核对密码", ShadowToast.getTextOfLatestToast());
		type(page, R.id.register_passtext_confirm, "abc123");
		page.findViewById(R.id.register_button).performClick();
		waitForToast("注册成功！为您自动登录！");
		// After registering, the display name saved for the session is the phone number.
		assertEquals("15912345678", app.getSharedPreferences("token_time", Context.MODE_PRIVATE).getString("display_name", null));
		assertEquals(MainPageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
