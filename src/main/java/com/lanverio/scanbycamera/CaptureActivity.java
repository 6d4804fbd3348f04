package com.lanverio.scanbycamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanverio.hdcloudbuy.R;

/**
 * QR code scanner. The camera preview runs on preview_view while its surface exists and the
 * screen is resumed; each preview frame is decoded on the UI thread, where the camera delivers
 * it. The first QR code found is returned as RESULT_OK with its text in the extra "scan_result";
 * back leaves the default result, RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;          // open while previewing, else null
	private SurfaceHolder holder;   // set once the preview surface exists
	private boolean resumed;
	private Camera.Size previewSize;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_scanbycamera);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		openCamera();
	}

	@Override
	protected void onPause() {
		resumed = false;
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closeCamera();
		super.onDestroy();
	}

	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		openCamera();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
		closeCamera();
	}

	private void openCamera() {
		if (camera != null || holder == null || !resumed) return;
		try {
			camera = Camera.open();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {   // no camera, camera busy, or no permission
			closeCamera();
			((TextView) findViewById(R.id.txtResult)).setText("无法打开摄像头");
		}
	}

	private void closeCamera() {
		if (camera == null) return;
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/** Decodes one NV21 frame; without a QR code in it, waits for the next frame. */
	public void onPreviewFrame(byte[] data, Camera cam) {
		int w = previewSize.width, h = previewSize.height;
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("scan_result", text));
			closeCamera();
			finish();
		} catch (ReaderException e) {
			cam.setOneShotPreviewCallback(this);
		}
	}
}
