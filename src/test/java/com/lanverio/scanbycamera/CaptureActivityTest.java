/*
 * Runs the QR scanner CaptureActivity with Robolectric's camera and surface shadows, feeding it
 * NV21 frames drawn from ZXing-encoded codes. A code reading "LanveRio_" plus a shop id, returned
 * to MyShop, adds that shop for this device on the server and in DimConst.shopList, and the shop
 * can then be entered. Any other text adds nothing and shows a hint. Back cancels the scanner, and
 * the camera is released on pause. scan runs a fresh scanner on the intent MyShop started and
 * returns its result intent, which the test hands back to MyShop.
 */
package com.lanverio.scanbycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanverio.control.DimConst;
import com.lanverio.hdcloudbuy.AppTestBase;
import com.lanverio.hdcloudbuy.Login;
import com.lanverio.hdcloudbuy.LoginTest;
import com.lanverio.hdcloudbuy.MainActivity;
import com.lanverio.hdcloudbuy.MyShop;
import com.lanverio.hdcloudbuy.MyShopTest;
import com.lanverio.hdcloudbuy.R;
import com.lanverio.data.TShopInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class CaptureActivityTest extends AppTestBase {
	/**
	 * A shop id missing from the device's list at the start, as the adding test asserts first.
	 */
	private static final int NEW_SHOP = 3;   // a shop of the stand-in that the device has not yet

	@Test
	public void aShopCodeFromTheScannerAddsThatShopAndItCanBeEntered() throws Exception {
		MyShop myShop = start(MyShop.class, null);
		assertFalse(hasShop(NEW_SHOP));
		ShadowActivity.IntentForResult scan = clickAdd(myShop);
		Intent result = scan(scan.intent, "LanveRio_" + NEW_SHOP);
		shadowOf(myShop).receiveResult(scan.intent, Activity.RESULT_OK, result);
		idle(1000);
		assertTrue(hasShop(NEW_SHOP));
		// The server's device list for this IMECode now holds the new shop id.
		assertTrue(server.data().getJSONObject("devices").getJSONArray(IME).toString().contains(String.valueOf(NEW_SHOP)));

		ListView lv = MyShopTest.list(myShop);
		// The added shop is the last of shopList, so its row is size - 1.
		int row = DimConst.shopList.size() - 1;
		assertEquals(NEW_SHOP, DimConst.shopList.get(row).getShopID());
		// Queued before the item click, so the dialog that click opens is accepted and the app
		// goes through Login to the shop.
		answerOk();
		lv.performItemClick(lv.getChildAt(row), row, 0);
		MainActivity main = LoginTest.main(LoginTest.next(myShop, Login.class));
		// The main screen's title is the added shop's name.
		assertEquals("示例二店", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void aCodeOfAnotherTextShowsTheHintAndAddsNothing() throws Exception {
		MyShop myShop = start(MyShop.class, null);
		int shops = DimConst.shopList.size();
		ShadowActivity.IntentForResult scan = clickAdd(myShop);
		shadowOf(myShop).receiveResult(scan.intent, Activity.RESULT_OK, scan(scan.intent, "http://example.com/2"));
		idle(1000);
		assertEquals(shops, DimConst.shopList.size());
		assertEquals("此二维码不符合要求！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backReturnsCanceledAndReleasesTheCamera() {
		// setup() brings the scanner to resumed; the camera opens only when the surface is
		// created.
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity capture = controller.get();
		ShadowCamera camera = shadowOf(createSurface(capture));
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		controller.pause();
		// Release is checked after pause(), where the scanner lets the camera go.
		assertTrue(camera.isReleased());
	}

	private static ShadowActivity.IntentForResult clickAdd(MyShop myShop) {
		myShop.findViewById(R.id.btnAddNewShop).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(myShop).getNextStartedActivityForResult();
		// MyShop starts the scanner for result with request code 14.
		assertEquals(14, scan.requestCode);
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		return scan;
	}

	/** Runs the scanner on a blank frame, then on a frame that holds a QR code of the text. */
	private static Intent scan(Intent intent, String text) throws Exception {
		// The scanner is built with the intent MyShop started, so it sees the same extras.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		Camera camera = createSurface(capture);
		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		// Frames are made at the camera's preview size, so the decoder reads them with the
		// dimensions it expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A blank frame holds no code, so the scanner must keep running; only the coded frame
		// finishes it, releases the camera and returns OK.
		shadow.invokePreviewCallback(frame(null, size.width, size.height));
		assertFalse(capture.isFinishing());
		shadow.invokePreviewCallback(frame(text, size.width, size.height));
		assertTrue(capture.isFinishing());
		assertTrue(shadow.isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		return shadowOf(capture).getResultIntent();
	}

	/** The device makes the preview surface; the scanner then opens the camera on it. */
	private static Camera createSurface(CaptureActivity capture) {
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The test calls surfaceCreated on every registered callback, as a device would when the
		// surface is ready; the scanner opens its camera in response, read back through
		// capture.camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return capture.camera;
	}

	/** An NV21 preview frame: white, with a QR code of the text in its middle when text is given. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes;
		// for 640x480 that is 307200 + 153600 = 460800. Luma 255 is white, chroma 128 is no
		// colour, and dark modules set luma to 0.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		if (text != null) {
			// The 300x300 matrix already includes ZXing's white quiet zone around the code.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			// Centres the code, so the frame must be at least 300x300; for 640x480, left is 170
			// and top is 90.
			int left = (width - 300) / 2, top = (height - 300) / 2;
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					if (code.get(x, y)) nv21[(top + y) * width + left + x] = 0;
		}
		return nv21;
	}

	/**
	 * Linear search of DimConst.shopList for the shop id.
	 */
	private static boolean hasShop(int shopId) {
		for (TShopInfo shop : DimConst.shopList)
			if (shop.getShopID() == shopId) return true;
		return false;
	}
}
