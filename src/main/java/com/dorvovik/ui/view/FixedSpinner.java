package com.dorvovik.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A Spinner that can stay without a selection: setSelection(-1) shows the prompt in place of an
 * item and getSelectedItemPosition() returns -1 until the user picks an item. (A plain Spinner
 * shows and returns the first item instead.)
 */
public class FixedSpinner extends Spinner
{
	private boolean nothingSelected;
	/** The item view that currently shows the prompt. */
	private View promptView;

	public FixedSpinner(Context context)
	{
		super(context);
	}

	@Override
	public void setSelection(int position)
	{
		nothingSelected = position < 0;
		super.setSelection(nothingSelected ? 0 : position);
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		nothingSelected = position < 0;
		super.setSelection(nothingSelected ? 0 : position, animate);
	}

	@Override
	public int getSelectedItemPosition()
	{
		return nothingSelected ? INVALID_POSITION : super.getSelectedItemPosition();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		View child = getChildAt(0);
		if (nothingSelected) {
			if (child instanceof TextView && child != promptView) {
				((TextView) child).setText(getPrompt());
				promptView = child;
			}
		}
		else if (child != null && child == promptView) {
			// the spinner reused the prompt view for the selected item: fill in the item again
			getAdapter().getView(super.getSelectedItemPosition(), child, this);
			promptView = null;
		}
	}
}
