/*
 * Runs the version-0 member screen VipDetail under Robolectric against the test server. One test
 * registers a member, driving the name row through the real InputText screen and answering the
 * other rows directly. Another checks the order of save's refusals. A third links an existing
 * member by phone, changes the password through the real InputText_Password screen, shares the
 * invite code and saves. member(key, value) returns the live server row of shop 1, which
 * VipDetailPFTest also uses to set up and read back members.
 */
package com.lanverio.hdcloudbuy;

import static com.lanverio.hdcloudbuy.MemberCentreTest.answerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.lanverio.control.DimConst;
import com.lanverio.control.InputText;
import com.lanverio.control.InputText_Password;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registering and editing a member in version 0 (VipDetail). */
public class VipDetailTest extends AppTestBase {
	/** Logs in to shop 1 (Login's real run sets the member and cache statics) and opens VipDetail as the member centre does. */
	static VipDetail open(int type) {
		// Only the MainActivity launch is taken off Login's queue; the VipDetail opened next
		// starts from Login's statics.
		shadowOf(start(Login.class, new Intent())).getNextStartedActivityForResult(); // MainActivity
		return start(VipDetail.class, new Intent().putExtra("TYPE", type));
	}

	/**
	 * Returns the first members row of shop 1 whose key, read as text, equals value, or null. It
	 * returns the live object, so a test's changes to it reach the server. A missing key reads as
	 * "" and so does not match a non-empty value; value must not be null.
	 */
	static JSONObject member(String key, String value) throws Exception {
		JSONArray all = server.data().getJSONArray("members");
		for (int i = 0; i < all.length(); i++) {
			if (value.equals(all.getJSONObject(i).optString(key)) && all.getJSONObject(i).getInt("ShopID") == 1) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void registersANewMember() throws Exception {
		VipDetail vip = open(0);
		assertEquals("注册会员", vip.tvTitle.getText().toString());
		// the name row through InputText itself
		vip.llName.performClick();
		Intent ask = shadowOf(vip).getNextStartedActivityForResult().intent;
		assertEquals("姓名", ask.getStringExtra("TITLE"));
		InputText input = start(InputText.class, ask);
		((EditText) input.findViewById(R.id.edtValue)).setText("李四");
		input.findViewById(R.id.btnSave).performClick();
		shadowOf(vip).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertEquals("李四", vip.tvName.getText().toString());
		// the other rows' answers handed back as their screens return them
		answerRow(vip, R.id.llPcCardNo, "C0009");
		answerRow(vip, R.id.llPassword, "654321");
		answerRow(vip, R.id.llTel, "13900000009");
		answerRow(vip, R.id.llAddress, "示例市东路9号");
		answerRow(vip, R.id.llInviteCode, "1");
		// The sex choice is queued before the click opens the list.
		answerItem("女");
		vip.llSex.performClick();
		assertEquals("女", vip.tvSex.getText().toString());
		vip.llBirthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1991, 1, 3) is 3 February, shown as 1991-02-03.
		picker.updateDate(1991, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("1991-02-03", vip.tvBirthday.getText().toString());

		vip.btnSave.performClick();
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(vip.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
		// InviteMan 1 comes from the invite-code row, and State is 0 for this screen's
		// registrations.
		JSONObject m = member("IMECode", IME);
		assertEquals("李四 C0009 654321 13900000009 女 1991-02-03 示例市东路9号 1 0",
				String.join(" ", m.getString("name"), m.getString("pcCardNo"), m.getString("Password"), m.getString("Tel"),
						m.getString("sex"), m.getString("Birthday"), m.getString("Address"),
						m.get("InviteMan").toString(), m.get("State").toString()));
		// After saving, DimConst.vipInfo holds the new member's VipID and name.
		assertEquals(m.getInt("VipID"), DimConst.vipInfo.getVipID());
		assertEquals("李四", DimConst.vipInfo.getName());
	}

	@Test
	public void saveRefusesMissingNamePasswordAndARegisteredPhone() throws Exception {
		VipDetail vip = open(0);
		// The count is taken before any save, so the last assertion proves no refused attempt
		// added a row.
		int members = server.data().getJSONArray("members").length();
		vip.btnSave.performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		answerRow(vip, R.id.llName, "李四");
		vip.btnSave.performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		answerRow(vip, R.id.llPassword, "654321");
		answerRow(vip, R.id.llTel, "13900000001"); // the stand-in's member 1 has it
		answerRow(vip, R.id.llAddress, "示例市东路9号");
		// After the reset, the null check below proves that declining the confirm showed no toast
		// and sent nothing.
		ShadowToast.reset();
		answerCancel(); // no invite code: do not register
		vip.btnSave.performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		// Confirming goes on to the server, which refuses a phone already held by a member of the
		// same shop.
		answerOk();
		vip.btnSave.performClick();
		assertEquals("该手机号码已被注册,不能重复注册", ShadowToast.getTextOfLatestToast());
		assertFalse(vip.isFinishing());
		assertEquals(members, server.data().getJSONArray("members").length());
	}

	@Test
	public void linkingByPhoneLoadsThatMemberToChangeAndShare() throws Exception {
		VipDetail vip = open(0);
		// Three tries in order: an unknown phone, a known phone with a wrong password, then the
		// right pair. Each is fed back as the link screen's OK result with TEL and PASSWORD
		// extras. Only the last loads the member and turns the screen to edit mode, as the title
		// check after the loop shows.
		for (String[] tried : new String[][] { { "13900000005", "123456", "关联手机失败,请注册!" },
				{ "13900000001", "000000", "密码验证失败,请重试!" }, { "13900000001", "123456", "关联手机号码成功,请保存!" } }) {
			vip.btnTelCon.performClick();
			shadowOf(vip).receiveResult(shadowOf(vip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("TEL", tried[0]).putExtra("PASSWORD", tried[1]));
			assertEquals(tried[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("会员信息", vip.tvTitle.getText().toString());
		assertEquals("张三", vip.tvName.getText().toString());
		assertEquals("1990-05-01", vip.tvBirthday.getText().toString());
		assertEquals("1", vip.tvInviteCode.getText().toString());

		// the password screen wants the old password and the new one twice
		vip.llPassword.performClick();
		Intent ask = shadowOf(vip).getNextStartedActivityForResult().intent;
		InputText_Password pw = start(InputText_Password.class, ask);
		// Each row holds the old password, the new one, its confirmation and the expected toast. A
		// null toast means accepted and the screen finishes; the old password must be 123456, the
		// one used to link.
		String[][] typed = { { "111111", "777777", "777777", "旧密码输入错误!" }, { "123456", "777777", "778877", "两次输入的新密码不一致!" },
				{ "123456", "777777", "777777", null } };
		for (String[] t : typed) {
			((EditText) pw.findViewById(R.id.edtOldPassWord)).setText(t[0]);
			((EditText) pw.findViewById(R.id.edtNewPassword)).setText(t[1]);
			((EditText) pw.findViewById(R.id.edtNewPassWordConfig)).setText(t[2]);
			ShadowToast.reset();
			pw.findViewById(R.id.btnSave).performClick();
			assertEquals(t[3], ShadowToast.getTextOfLatestToast());
			assertEquals(t[3] == null, pw.isFinishing());
		}
		// The accepted password screen's own result is passed back to VipDetail.
		shadowOf(vip).receiveResult(ask, shadowOf(pw).getResultCode(), shadowOf(pw).getResultIntent());

		// in edit mode the invite-code row shares the code
		WXAPIFactory.sentRequests.clear();
		answerItem("分享给微信好友");
		vip.llInviteCode.performClick();
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		// Scene 0 is a WeChat chat with a friend, matching the choice made above.
		assertEquals(0, req.scene);
		String title = "我的邀请码:1    (输入该邀请码并注册示例商城会员即可获赠现金券)";
		assertEquals(title, req.message.description);
		assertEquals(title + "\n-----------【示例商城】", ((WXTextObject) req.message.mediaObject).text);
		// Sharing starts no activity.
		assertNull(shadowOf(vip).getNextStartedActivityForResult());

		answerRow(vip, R.id.llAddress, "示例市西路2号");
		vip.btnSave.performClick(); // EditVip: the member now has this device, the address and password
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(vip.isFinishing());
		JSONObject m = member("IMECode", IME);
		// Intergral stays at the starting 120, because EditVip only changes keys a member may
		// edit; the password is the one set on the password screen.
		assertEquals("1 示例市西路2号 777777 120 0", m.getInt("VipID") + " " + m.getString("Address") + " "
				+ m.getString("Password") + " " + m.getString("Intergral") + " " + m.get("InviteMan")); // the inviter stays, not the member's own code shown in the row
		assertEquals(1, DimConst.vipInfo.getVipID());
	}
}
