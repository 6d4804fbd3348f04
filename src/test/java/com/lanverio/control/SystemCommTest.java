/*
 * Checks the blocking dialog helpers of WaitingDialog and SystemComm, plus SystemComm's number
 * utilities. work() is the shared probe: it shows a WaitingDialog whose worker sleeps and then
 * stores 7, and asserts that the call returns ID_OK after the dialog was shown and dismissed. The
 * first test calls it from onCreate, from a click and from a delayed main-looper message. The
 * dialog tests queue their answer before each call, because the calls do not return until
 * answered. The rest covers float money arithmetic and formatting, grid counts, and the MaxMsgID
 * file round trip.
 */
package com.lanverio.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanverio.data.TMsgInfo;
import com.lanverio.hdcloudbuy.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The modal waits and dialogs, money, grid counts and MaxMsgID. */
public class SystemCommTest extends AppTestBase {

	/** An activity that makes a cloud-like call from onCreate. */
	public static class Host extends InputText {
		/**
		 * Set by work() during onCreate and read once setup() has returned.
		 */
		int fromCreate;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			fromCreate = work(this);
		}
	}

	/** A WaitingDialog call whose worker sleeps and sets 7; the dialog is shown, then dismissed. */
	static int work(Activity a) {
		// A one-element array, because the lambda may capture only effectively final locals.
		final int[] v = { 0 };
		WaitingDialog w = new WaitingDialog(a, "wait");
		assertEquals(DimConst.ID_OK, w.showDialog(true, () -> {
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			v[0] = 7;
		}));
		assertTrue(ShadowDialog.getShownDialogs().contains(w));
		assertFalse(w.isShowing());
		// Is 7 only if the worker had finished before showDialog returned.
		return v[0];
	}

	@Test
	public void waitingDialogReturnsFromCreateClickAndDelayedRunnable() {
		final Host a = Robolectric.buildActivity(Host.class).setup().get();
		assertEquals(7, a.fromCreate);
		final int[] got = { 0, 0 };
		View v = new View(a);
		v.setOnClickListener(x -> got[0] = work(a));
		v.performClick();
		// The 500 ms delay falls inside the following idle(1000), so it runs before the asserts.
		new Handler(Looper.getMainLooper()).postDelayed(() -> got[1] = work(a), 500);
		idle(1000);
		assertEquals(7, got[0]);
		assertEquals(7, got[1]);
	}

	@Test
	public void modalDialogsReturnPickOrCancel() {
		Activity a = Robolectric.buildActivity(InputText.class).setup().get();
		String[] items = { "男", "女" };
		// Queued before the call because showComboBox blocks until a pick; "女" is index 1 of
		// items.
		answerItem("女");
		assertEquals(1, SystemComm.showComboBox(a, items, "性别"));
		pressBack();
		// Backing out of the list yields a negative result instead of an index.
		assertTrue(SystemComm.showComboBox(a, items, "性别") < 0);
		answerOk();
		assertEquals(DimConst.ID_OK, SystemComm.OkCancelDlg(a, "提示", "是否?"));
		answerCancel();
		assertEquals(DimConst.ID_CANCEL, SystemComm.OkCancelDlg(a, "提示", "是否?"));
		pressBack();
		// A back press on the OK/cancel dialog counts as cancel.
		assertEquals(DimConst.ID_CANCEL, SystemComm.OkCancelDlg(a, "提示", "是否?"));
	}

	/** Queues a back press on the next dialog that shows. */
	private static void pressBack() {
		// Captures the latest dialog now, so a dialog left over from an earlier call is not
		// mistaken for the next one.
		final Dialog old = ShadowDialog.getLatestDialog();
		final Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Keeps reposting itself until a new, showing dialog appears; unlike answer() it
				// has no deadline.
				if (d != old && d.isShowing()) d.onBackPressed();
				else h.post(this);
			}
		});
	}

	@Test
	public void moneyHasNoFloatNoise() {
		// A delta of 0 requires the exact float for each decimal result.
		assertEquals(7.5f, SystemComm.mul(2.5f, 3), 0f);
		assertEquals(0.3f, SystemComm.add(0.1f, 0.2f), 0f);
		assertEquals(0.1f, SystemComm.sub(1f, 0.9f), 0f);
		assertEquals(3.3f, SystemComm.mul(1.1f, 3), 0f);
		assertEquals("7.50", SystemComm.getFormatedString(7.5f));
		assertEquals("0.00", SystemComm.getFormatedString(0f));
		// 2.675f is stored just below 2.675, so expecting 2.68 means the rounding treats the value
		// as the decimal 2.675 and rounds it up.
		assertEquals("2.68", SystemComm.getFormatedString(2.675f));
	}

	@Test
	public void gridCounts() {
		// Rows are the item count divided by columns, rounded up: 5 items in 2 columns need 3
		// rows.
		assertEquals(2, SystemComm.getRow(4, 2));
		assertEquals(3, SystemComm.getRow(5, 2));
		assertEquals(1, SystemComm.getRow(3, 3));
		// Counts the items in the last row: 5 over 2 leaves 1, and a full last row counts all its
		// columns (4 over 2 gives 2, 3 over 3 gives 3).
		assertEquals(2, SystemComm.getSpeColCount(4, 2));
		assertEquals(1, SystemComm.getSpeColCount(5, 2));
		assertEquals(3, SystemComm.getSpeColCount(3, 3));
	}

	@Test
	public void maxMsgIDIsZeroThenWhatTMsgInfoWrites() {
		// Shop 77 has no file yet, so the read falls back to 0.
		assertEquals(0, SystemComm.readMaxMsgIDFromXML_EX(77));
		TMsgInfo.writeMaxMsgIDToXML(15, 77);
		assertEquals(15, SystemComm.readMaxMsgIDFromXML_EX(77));
		TMsgInfo.writeMaxMsgIDToXML(20, 77);
		// The later write of 20 is what is read back.
		assertEquals(20, SystemComm.readMaxMsgIDFromXML_EX(77));
	}
}
