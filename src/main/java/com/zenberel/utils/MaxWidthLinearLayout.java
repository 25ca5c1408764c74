/*
 * Measures a LinearLayout with optional minimum and maximum width and height read from the
 * MaxWidth styleable or set through setters. onMeasure picks a starting size from the spec or the
 * previous measurement, clamps it, caps it again by an AT_MOST spec size, and hands a new spec
 * with the original mode to LinearLayout.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvavex.base.R;

public class MaxWidthLinearLayout extends LinearLayout {

	/**
	 * The extreme defaults make each bound a no-op until it is set.
	 */
	private int maxWidth = Integer.MAX_VALUE,
			maxHeight = Integer.MAX_VALUE,
			minWidth = Integer.MIN_VALUE,
			minHeight = Integer.MIN_VALUE;
	
	public MaxWidthLinearLayout(Context context) {
		super(context);
	}
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
        // Missing attributes fall back to the same no-limit defaults as the field initialisers.
        minWidth = a.getDimensionPixelSize(R.styleable.MaxWidth_minWidth, Integer.MIN_VALUE);
        minHeight = a.getDimensionPixelSize(R.styleable.MaxWidth_minHeight, Integer.MIN_VALUE);
        a.recycle();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int resultWidth;
		if (specWidthMode != MeasureSpec.UNSPECIFIED) {
			resultWidth = specWidthSize;
		} else {
			// When the size is unspecified, the previous measured size is the starting point, and
			// it is 0 on the first pass.
			resultWidth = getMeasuredWidth();
		}
		
		if (resultWidth < minWidth) {
			resultWidth = minWidth;
		}
		if (resultWidth > maxWidth) {
			resultWidth = maxWidth;
		}
		
		// The parent's limit takes precedence over maxWidth: with AT_MOST 500 and maxWidth 300 the
		// result is 300, and with maxWidth 800 the result is 500.
		if (specWidthMode == MeasureSpec.AT_MOST) {
			resultWidth = Math.min(resultWidth, specWidthSize);
		}
		
		
		int resultHeight;
		// Only EXACTLY takes the spec height; AT_MOST and UNSPECIFIED start from the last measured
		// height.
		if (specHeightMode == MeasureSpec.EXACTLY) {
			resultHeight = specHeightSize;
		} else {
			resultHeight = getMeasuredHeight();
		}
		
		if (resultHeight < minHeight) {
			resultHeight = minHeight;
		}
		if (resultHeight > maxHeight) {
			resultHeight = maxHeight;
		}
		
		if (specHeightMode == MeasureSpec.AT_MOST) {
			resultHeight = Math.min(resultHeight, specHeightSize);
			//Если получилось, что высота 0, задаем ее равной спецификации
			if (resultHeight == 0) {
				resultHeight = Math.max(resultHeight, specHeightSize);
			}
		}
		
		// The original modes are kept, so EXACTLY stays exact at the clamped size and AT_MOST
		// becomes a cap.
		super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, specWidthMode), MeasureSpec.makeMeasureSpec(resultHeight, specHeightMode));
	}
	
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
	
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}
	
	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

}
