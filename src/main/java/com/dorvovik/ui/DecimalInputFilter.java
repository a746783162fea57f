package com.dorvovik.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more than the allowed number of digits after the decimal
 * point (either '.' or ',').
 */
public class DecimalInputFilter implements InputFilter
{
	private final int decimalPlaces;

	public DecimalInputFilter(int decimal_places)
	{
		decimalPlaces = decimal_places;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		int point = result.indexOf('.');
		if (point == -1) point = result.indexOf(',');
		if (point != -1) {
			String decimals = result.substring(point + 1);
			if (decimals.indexOf('.') != -1 || decimals.indexOf(',') != -1 || decimals.length() > decimalPlaces) {
				// keep the text as it was
				return dest.subSequence(dstart, dend);
			}
		}
		return null;
	}
}
