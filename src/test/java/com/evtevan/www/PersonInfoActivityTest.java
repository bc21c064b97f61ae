/*
 * Tests the personal information page of a logged-in user against the fake server: each row opens
 * a dialog whose value is saved on the server and shown again after reopening, the password
 * dialog's checks, changing the phone number with an SMS code, logging out in the app and on the
 * server, and stale tokens replaced by logging in again. The edit helper opens a row's dialog,
 * fills its fields and presses 确定, keeping the dialog for further checks.
 */
package com.evtevan.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest extends ServerTestBase {
	private PersonInfoActivity page;
	private AlertDialog dialog;

	/**
	 * Every test needs a logged-in user whose details the page shows.
	 */
	@Before
	public void login() throws Exception {
		loginAs("wenhua", "123456");
	}

	private void open() {
		page = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		settle();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/* Opens a row's dialog, fills its fields in order and presses 确定. */
	private void edit(int row, int[] fields, String... values) {
		// Clearing earlier toasts keeps a wait for 修改成功！ from matching the previous edit's toast.
		ShadowToast.reset();
		page.findViewById(row).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < fields.length; i++) {
			((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eachDialogSavesItsFieldOnTheServer() {
		open();
		assertEquals("wenhua", text(R.id.pi_usernameTxt));
		assertEquals("王明", text(R.id.pi_realnameTxt));
		// An empty name shows a toast and keeps the dialog open; only the negative button closes
		// it.
		edit(R.id.pi_realnamebu, new int[] {R.id.modify_realNameEdit}, "");
		waitForToast("请完整填写！");
		settle();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		// Each entry is the row button, the dialog's edit field and the text view that shows the
		// value.
		int[][] dialogs = {{R.id.pi_usernamebu, R.id.modify_userNameEdit, R.id.pi_usernameTxt},
				{R.id.pi_realnamebu, R.id.modify_realNameEdit, R.id.pi_realnameTxt},
				{R.id.pi_emailbu, R.id.modify_emailEdit, R.id.pi_emailTxt}, {R.id.pi_addressbu, R.id.modify_addressEdit, R.id.pi_addressTxt}};
		String[] values = {"wenhua2", "王小明", "new@example.com", "北京市西城区"};
		for (int i = 0; i < dialogs.length; i++) {
			edit(dialogs[i][0], new int[] {dialogs[i][1]}, values[i]);
			waitForToast("修改成功！");
			assertEquals(values[i], text(dialogs[i][2]));
		}
		// Reopening loads the values from the server again, so they must have been saved there.
		open();
		for (int i = 0; i < dialogs.length; i++) {
			assertEquals(values[i], text(dialogs[i][2]));
		}
	}

	@Test
	public void passwordDialogChecksTheNewPasswordsAndTheOldOne() throws Exception {
		open();
		int[] fields = {R.id.modify_old_passwordEdit, R.id.modify_new_passwordEdit, R.id.modify_newVeri_passwordEdit};
		// The checks run in order: all fields filled, new passwords equal, then the old password,
		// checked by the server.
		edit(R.id.pi_passwordbu, fields, "123456", "", "");
		waitForToast("请完整填写！");
		edit(R.id.pi_passwordbu, fields, "123456", "abcdef", "abcdeg");
		waitForToast("请核对新密码！");
		edit(R.id.pi_passwordbu, fields, "bad", "abcdef", "abcdef");
		waitForToast("原密码错误");
		edit(R.id.pi_passwordbu, fields, "123456", "abcdef", "abcdef");
		waitForToast("修改成功！");
		// With the password changed, a stale token must be replaced by logging in with the new
		// one.
		app.setToken("expired-token");
		edit(R.id.pi_addressbu, new int[] {R.id.modify_addressEdit}, "上海市");
		waitForToast("修改成功！");
		JSONObject data = new JSONObject().put("auth_id", "wenhua").put("password", "abcdef");
		// Logging in through the API with the new password gives code 0.
		assertEquals(0, NetTool.sendJSON("http://www.appservice.example/mobile/api", null, "login", data).getInt("code"));
	}

	@Test
	public void changingThePhoneNeedsANewNumberAndItsCode() {
		open();
		// A five-digit number is rejected before any request.
		edit(R.id.pi_phonebu, new int[] {R.id.modify_phoneEdit}, "12345");
		Button codeButton = dialog.findViewById(R.id.modify_code_veributton);
		codeButton.performClick();
		assertEquals("请输入正确号码", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.modify_phoneEdit)).setText("13800000001");
		codeButton.performClick();
		assertEquals("该号码已使用", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.modify_phoneEdit)).setText("15900000009");
		codeButton.performClick();
		waitFor("code sent", () -> server.verifyCode("15900000009") != null);
		waitFor("countdown", () -> codeButton.getText().toString().endsWith("秒"));
		((EditText) dialog.findViewById(R.id.modify_vericodeEdit)).setText(server.verifyCode("15900000009"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("修改成功！");
		assertEquals("15900000009", text(R.id.pi_phoneTxt));
	}

	@Test
	public void logoutEndsTheSessionInTheAppAndOnTheServer() throws Exception {
		open();
		// Logout clears the token in memory and in preferences, and the server answers the old
		// token with -2.
		String token = app.getToken();
		page.findViewById(R.id.pm_logout).performClick();
		waitForToast("注销成功");
		assertNull(app.getToken());
		assertNull(app.getSharedPreferences("token_time", Context.MODE_PRIVATE).getString("token", null));
		assertEquals(-2, NetTool.sendJSON("http://www.appservice.example/mobile/api", token, "query_user_info", new JSONObject()).getInt("code"));
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void expiredTokenLogsInAgainToShowAndToSave() {
		// A stale token is replaced when the page loads and again when an edit is saved.
		app.setToken("expired-token");
		open();
		assertEquals("13800000001", text(R.id.pi_phoneTxt));
		app.setToken("expired-again");
		edit(R.id.pi_addressbu, new int[] {R.id.modify_addressEdit}, "上海市");
		waitForToast("修改成功！");
		assertEquals("上海市", text(R.id.pi_addressTxt));
	}
}
