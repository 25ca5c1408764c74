package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One row of a country or state picker.
 */
public class StringListCell extends TextView {

	public StringListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItem(String item) {
		setText(item);
	}
}
