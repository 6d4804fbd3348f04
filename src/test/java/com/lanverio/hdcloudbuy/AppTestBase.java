package com.lanverio.hdcloudbuy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.lanverio.control.DimConst;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudServer;

/**
 * Shared set-up of the app's tests: the stand-in cloud server from stubs/ on 127.0.0.1 with its
 * starting data, the cloud-address setting pointed at it, a device id for the host's telephony,
 * and helpers that answer the app's modal dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The test device's id; the stand-in has no member for it at first. */
	protected static final String IME = "860000000000001";
	protected static CloudServer server;

	@Before
	public void setUpCloud() throws Exception {
		if (server == null) {
			server = CloudServer.start(0);
		}
		server.reset();
		DimConst.sPubWebAddress = server.getAddress();
		DimConst.DOWNLOAD_URL = server.getAddress() + "/";
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IME);
		// The app keeps its state in statics; each test starts from the first run's values.
		DimConst.PUB_SHOPID = 1;
		DimConst.APP_VERSION = 0;
		DimConst.NewCell_Count = 4;
		DimConst.SpecialCount = 6;
		DimConst.OpenAdvImgID = DimConst.RollAdvImgID1 = DimConst.RollAdvImgID2 = DimConst.RollAdvImgID3 = 0;
		DimConst.vipInfo = null;
		DimConst.shopInfo = null;
		DimConst.shopList = null;
		DimConst.msgList = null;
		DimConst.buycarList = null;
	}

	/** Runs what the main looper has due within the given milliseconds. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts an activity of the app as the system would, then runs its delayed start. */
	protected static <T extends Activity> T start(Class<T> cls, android.content.Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(1000);
		return activity;
	}

	/** Queues a click on the OK button of the next OK/cancel dialog that shows. */
	protected static void answerOk() {
		answer(R.id.btnOK, null);
	}

	/** Queues a click on the cancel button of the next OK/cancel dialog that shows. */
	protected static void answerCancel() {
		answer(R.id.btnCancel, null);
	}

	/** Queues a pick of the item with this text in the next modal list that shows. */
	protected static void answerItem(String item) {
		answer(R.id.lvSelList, item);
	}

	/**
	 * The app's modal dialogs keep the main thread's messages flowing while they wait, so a message
	 * queued before the dialog shows is dispatched while it waits; it looks again until the dialog
	 * is there.
	 */
	private static void answer(final int viewId, final String item) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final long deadline = System.currentTimeMillis() + 30000;
		post(handler, new Runnable() {
			@Override
			public void run() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				android.view.View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(viewId);
				if (view == null || (item != null && !pick((ListView) view, item))) {
					if (System.currentTimeMillis() < deadline) {
						post(handler, this);
					}
				} else if (item == null) {
					view.performClick();
				}
			}
		});
	}

	/** Asynchronous, as input is, so that a layout's sync barrier cannot hold the answer back. */
	private static void post(Handler handler, Runnable runnable) {
		Message message = Message.obtain(handler, runnable);
		message.setAsynchronous(true);
		handler.sendMessage(message);
	}

	private static boolean pick(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				return true;
			}
		}
		return false;
	}
}
