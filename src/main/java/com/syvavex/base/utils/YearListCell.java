/*
 * A text row for the year picker. It shows the year as plain decimal digits, with no grouping
 * separator.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One row of the year picker.
 */
public class YearListCell extends TextView {

	public YearListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setYear(int year) {
		setText(Integer.toString(year));
	}
}
