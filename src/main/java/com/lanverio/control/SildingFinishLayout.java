package com.lanverio.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Layout that closes by a swipe to the right: while a finger moves right over the touch view the
 * content follows it; let go more than a third of the width to the right and the content slides
 * out, then onSildingFinish is called. A shorter move, a move to the left or a cancelled touch
 * slides the content back and calls nothing.
 */
public class SildingFinishLayout extends RelativeLayout implements View.OnTouchListener {
	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

	private final Scroller scroller;
	private OnSildingFinishListener listener;
	private float downX;
	private boolean closing;    // the running slide ends in onSildingFinish

	/** One animation step; runs each frame until the scroller is done. */
	private final Runnable step = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (closing) {
				closing = false;
				if (listener != null) listener.onSildingFinish();
			}
		}
	};

	public SildingFinishLayout(Context context) {
		this(context, null);
	}

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void setOnSildingFinishListener(OnSildingFinishListener listener) {
		this.listener = listener;
	}

	/** The view whose touches move this layout. */
	public void setTouchView(View view) {
		view.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		int dx = (int) Math.max(0, event.getRawX() - downX);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (closing) return false;   // sliding out already
			scroller.abortAnimation();   // a finger stops a spring back
			removeCallbacks(step);
			downX = event.getRawX();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(-dx, 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			closing = event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3;
			int target = closing ? -getWidth() : 0;
			scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 250);
			postOnAnimation(step);
			return true;
		}
		return false;
	}
}
