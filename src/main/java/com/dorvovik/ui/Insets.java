package com.dorvovik.ui;

/**
 * Immutable padding or margin values in pixels, given in the order top, left, bottom, right.
 */
public class Insets {
	private final int top;
	private final int left;
	private final int bottom;
	private final int right;

	public Insets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public static Insets zeroInsets() {
		return new Insets(0, 0, 0, 0);
	}

	public int top() {
		return top;
	}

	public int left() {
		return left;
	}

	public int bottom() {
		return bottom;
	}

	public int right() {
		return right;
	}
}
