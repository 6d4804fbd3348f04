/*
 * Runs the version-1 company-member screen VipDetail_PF under Robolectric against the test server.
 * One test registers a member with a job type and a cropped gallery picture, then checks the
 * stored row and the uploaded bytes. Another checks that save refuses a missing job type, a
 * missing picture and a cancelled camera crop. The last opens an existing member in edit mode,
 * where only the password changes and the invite-code row shares to WeChat. Each test calls open
 * first, because Login's run sets the statics the screen reads; fillRows answers the text rows and
 * crop plays the crop screen's part.
 */
package com.lanverio.hdcloudbuy;

import static com.lanverio.hdcloudbuy.MemberCentreTest.answerRow;
import static com.lanverio.hdcloudbuy.VipDetailTest.member;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanverio.control.DimConst;
import com.lanverio.control.InputText_Password;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Registering and editing a company member in version 1 (VipDetail_PF). */
public class VipDetailPFTest extends AppTestBase {
	/** Shop 1 set to VersionType 1, Login's real run, then VipDetail_PF as the member centre opens it. */
	static VipDetail_PF open(int type) throws Exception {
		// VersionType must be in shop 1's sys data before Login starts, because the next assertion
		// shows Login turns it into DimConst.APP_VERSION 1; setting it afterwards would leave the
		// app in version 0.
		server.data().getJSONObject("sys").getJSONObject("1").put("VersionType", "1");
		shadowOf(start(Login.class, new Intent())).getNextStartedActivityForResult(); // MainActivity
		assertEquals(1, DimConst.APP_VERSION);
		return start(VipDetail_PF.class, new Intent().putExtra("TYPE", type));
	}

	/**
	 * Writes a blank w×h bitmap as a quality-90 JPEG at path, so code that reads a picture path
	 * finds real image bytes; FileOutputStream fails if the folder does not exist.
	 */
	static File picture(String path, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new File(path);
	}

	/**
	 * The invite code "1" given here is what the registration test later reads back as InviteMan
	 * 1.
	 */
	static void fillRows(VipDetail_PF vip) {
		answerRow(vip, R.id.llName, "示例公司");
		answerRow(vip, R.id.llCode, "王五");
		answerRow(vip, R.id.llTel, "13900000008");
		answerRow(vip, R.id.llAddress, "示例市工业路3号");
		answerRow(vip, R.id.llPassword, "888888");
		answerRow(vip, R.id.llInviteCode, "1");
	}

	/** The crop screen writes its picture where the app asked (EXTRA_OUTPUT) and returns. */
	static Uri crop(VipDetail_PF vip, int resultCode) throws Exception {
		// The crop screen is imitated: a 200x200 JPEG is written at the EXTRA_OUTPUT path the app
		// chose, and the result comes back with no data intent, so the app must read the picture
		// from that path; the returned Uri is the picture the app asked to crop.
		IntentForResult crop = shadowOf(vip).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		picture(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 200, 200);
		shadowOf(vip).receiveResult(crop.intent, resultCode, null);
		return crop.intent.getData();
	}

	@Test
	public void registersACompanyMemberWithJobTypeAndPicture() throws Exception {
		VipDetail_PF vip = open(0);
		assertEquals("注册会员", vip.tvTitle.getText().toString());
		fillRows(vip);
		// The list choice is queued before the click that opens the list, as the label assertion
		// right after the click shows.
		answerItem("信息负责人");
		vip.llJobType.performClick();
		assertEquals("信息负责人", vip.tvJobType.getText().toString());

		answerItem("从相册选择");
		vip.ivVipImg.performClick();
		IntentForResult pick = shadowOf(vip).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File gallery = picture(DimConst.PUB_CACHEPATH + "/gallery.jpg", 400, 300);
		// The gallery's answer is a file Uri of a 400x300 picture; the screen must start the crop
		// on that same Uri, which the next line checks through crop's return value.
		shadowOf(vip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		assertEquals(Uri.fromFile(gallery), crop(vip, Activity.RESULT_OK));
		// After an OK crop, the tag names the cropped file in PUB_CACHEPATH, whose bytes are
		// compared with the upload further down.
		assertEquals("cuted.jpg", vip.ivVipImg.getTag());
		assertTrue(vip.ivVipImg.getDrawable() instanceof BitmapDrawable);

		answerOk(); // "once sent, it cannot be changed: register?"
		vip.btnSave.performClick();
		assertEquals("注册成功,请等待审核结果..", ShadowToast.getTextOfLatestToast());
		assertTrue(vip.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
		// The new row is found by this device's IMECode at shop 1; JobType 3 comes from the
		// job-type choice above and InviteMan 1 from the invite-code row.
		JSONObject m = member("IMECode", IME);
		assertEquals("示例公司 13900000008 示例市工业路3号 888888 3 2 1", String.join(" ", m.getString("name"), m.getString("Tel"),
				m.getString("Address"), m.getString("Password"), m.get("JobType").toString(), m.get("State").toString(),
				m.get("InviteMan").toString()));
		// The server stores the uploaded picture under PicPath and serves it by GET, so equal
		// bytes show the cropped file was sent unchanged.
		try (InputStream in = new URL(server.getAddress() + m.getString("PicPath")).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(DimConst.PUB_CACHEPATH, "cuted.jpg").toPath()), in.readAllBytes());
		}
		assertEquals(m.getString("PicPath"), DimConst.vipInfo.getPicPath());
	}

	@Test
	public void saveWantsAJobTypeAndAPictureFromTheCameraCrop() throws Exception {
		VipDetail_PF vip = open(0);
		fillRows(vip);
		// With the rows filled but no job type, save stops at the job-type toast; the picture is
		// checked only once a job type is chosen.
		vip.btnSave.performClick();
		assertEquals("请选择公司职位", ShadowToast.getTextOfLatestToast());
		answerItem("企业负责人");
		vip.llJobType.performClick();
		vip.btnSave.performClick();
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());

		answerItem("拍照");
		vip.ivVipImg.performClick();
		IntentForResult take = shadowOf(vip).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The camera is imitated by writing a 300x300 picture where the capture intent asked, then
		// returning OK with no data.
		picture(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 300, 300);
		shadowOf(vip).receiveResult(take.intent, Activity.RESULT_OK, null);
		// The crop starts on cameratemp.jpg in PUB_CACHEPATH; it is answered RESULT_CANCELED, so
		// no picture is set.
		assertEquals(Uri.fromFile(new File(DimConst.PUB_CACHEPATH, "cameratemp.jpg")), crop(vip, Activity.RESULT_CANCELED));
		vip.btnSave.performClick(); // the crop was cancelled: still no picture
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		// No refused save added a member for this device.
		assertNull(member("IMECode", IME));
	}

	@Test
	public void editModeChangesOnlyThePasswordAndSharesTheCode() throws Exception {
		// m is the live server row of member 1, given this device, JobType 5 and a picture path
		// before the screen opens so that edit mode loads it; later server edits show up in m.
		JSONObject m = member("VipID", "1").put("IMECode", IME).put("JobType", 5).put("PicPath", "/img/vip2.jpg");
		VipDetail_PF vip = open(1);
		assertEquals("会员信息", vip.tvTitle.getText().toString());
		assertEquals("云帆推广员", vip.tvJobType.getText().toString());
		// The file name of PicPath ("vip2.jpg" from "/img/vip2.jpg") is where the downloaded
		// picture lands.
		assertTrue(new File(DimConst.PUB_CACHEPATH, "vip2.jpg").length() > 0); // the picture fetched from the cloud
		assertTrue(vip.ivVipImg.getDrawable() instanceof BitmapDrawable);

		for (int row : new int[] { R.id.llName, R.id.llCode, R.id.llTel, R.id.llAddress, R.id.llJobType, R.id.ivVipImg }) {
			// Resetting before each click stops the assertion from passing on the previous row's
			// toast.
			ShadowToast.reset();
			vip.findViewById(row).performClick();
			assertEquals("注册后不能修改该信息,请联系总部确认", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(vip).getNextStartedActivityForResult());
		}
		vip.llPassword.performClick();
		IntentForResult pw = shadowOf(vip).getNextStartedActivityForResult();
		assertEquals(InputText_Password.class.getName(), pw.intent.getComponent().getClassName());
		// The password screen's reply is given directly as result code 1 with the new password in
		// RESULT.
		shadowOf(vip).receiveResult(pw.intent, 1, new Intent().putExtra("RESULT", "999999"));

		// Cleared so that get(0) is the request this click sends.
		WXAPIFactory.sentRequests.clear();
		answerItem("分享到微信朋友圈");
		vip.llInviteCode.performClick();
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		// Scene 1 is WeChat's timeline, matching the moments choice; VipDetailTest checks scene 0
		// for a friend.
		assertEquals(1, req.scene);
		String title = "我的邀请码:1\n    (输入该邀请码并注册云帆会员即可获赠现金券)";
		assertEquals(title, req.message.description);
		// The description is only the title; the shared text adds a footer line.
		assertEquals(title + "\n-----------【云帆软件云销售专版】", ((WXTextObject) req.message.mediaObject).text);

		// The saved row has the new password, while JobType 5 and the name stay as before.
		vip.btnSave.performClick();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("999999 5 张三 0", m.getString("Password") + " " + m.get("JobType") + " " + m.getString("name") + " "
				+ m.get("InviteMan")); // the inviter stays, not the member's own code shown in the row
	}
}
