/*
 * Exercises two custom views with native drawing. SildingFinishLayout inside ShopAd must finish
 * the activity only on a long enough rightward swipe. MyImageView inside a product cell must keep
 * drawing after TImgCache recycles the bitmap it shows. swipe() sends a synthetic down, move,
 * move, up sequence and idles the looper so the slide can settle; draw() renders a view into a
 * fresh 40x40 bitmap so its pixels can be read.
 */
package com.lanverio.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.lanverio.data.TImgCache;
import com.lanverio.data.TImgForCache;
import com.lanverio.hdcloudbuy.AppTestBase;
import com.lanverio.hdcloudbuy.R;
import com.lanverio.hdcloudbuy.ShopAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)   // draws pixels, and fails on a recycled bitmap as a device does
public class ControlViewsTest extends AppTestBase {
	@Test
	public void theAdvertClosesOnARightSwipeAndStaysOnAShortOne() {
		ShopAd ad = Robolectric.buildActivity(ShopAd.class).setup().get();
		// Lets layout run so the layout has a width to scale the swipes by.
		idle(100);
		SildingFinishLayout layout = ad.findViewById(R.id.llAd);
		int width = layout.getWidth();
		assertTrue(width > 0);
		// A fifth of the width to the right is too short: the layout scrolls back to 0 and stays
		// open.
		swipe(layout, width / 5);
		assertFalse(ad.isFinishing());
		assertEquals(0, layout.getScrollX());
		// Half the width to the left never closes it; only rightward movement counts.
		swipe(layout, -width / 2);
		assertFalse(ad.isFinishing());
		// Half the width to the right does finish the activity.
		swipe(layout, width / 2);
		assertTrue(ad.isFinishing());
	}

	@Test
	public void aProductCellShowsItsImageAndSurvivesItsBitmapBeingRecycled() {
		View cell = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.include_product_cell, null);
		MyImageView image = cell.findViewById(R.id.PCellIVCursor);
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		TImgCache cache = new TImgCache();
		cache.addImgToCache(new TImgForCache(7, bitmap));
		image.setImageBitmap(bitmap);
		image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		image.layout(0, 0, 40, 40);
		// The 40x40 view shows the red 20x20 bitmap, so its centre pixel is red.
		assertEquals(Color.RED, draw(image).getPixel(20, 20));
		cache.removeImgFromCache(7);   // the cache recycles the bitmap the view still holds
		assertTrue(bitmap.isRecycled());
		// After the recycle, the view draws nothing at its centre instead of failing as native
		// drawing of a recycled bitmap would.
		assertEquals(Color.TRANSPARENT, draw(image).getPixel(20, 20));
	}

	private static Bitmap draw(View view) {
		Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	/** A finger moves dx to the right (left when negative) over the view, then the slide runs out. */
	private static void swipe(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// Starts half of dx before the centre so the gesture is centred; for example, width 400
		// and dx 80 run from x 160 to x 240.
		float x = view.getWidth() / 2f - dx / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Gives the slide or snap-back animation time to finish.
		idle(1000);
	}
}
