/*
 * A Gallery that turns each fling into one directional key press, so a single swipe moves exactly
 * one item.
 */
package com.brivono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 自定义Gallery，每次滑动只翻一页
 */
public class WelcomeGallery extends Gallery {
	public WelcomeGallery(Context context) {
		super(context);
	}

	public WelcomeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keycode;
		// A rightward swipe sends the left key to show the previous item; returning true consumes
		// the fling.
		if (e2.getX() > e1.getX()) {
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keycode, null);
		return true; 
	}
}
