package com.drabevan.say.ui.items;

import android.view.MotionEvent;

/**
 * Thin wrapper around a MotionEvent that gives SayUIImageView the coordinates of the first
 * pointer and of any pointer by index.
 */
public class SayUIWrapMotionEvent {

	protected MotionEvent event;

	protected SayUIWrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static SayUIWrapMotionEvent wrap(MotionEvent event) {
		return new SayUIWrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
