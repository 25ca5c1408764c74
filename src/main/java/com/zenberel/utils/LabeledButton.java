/*
 * Draws a bold title from the android:title attribute inside a Button, next to its own text. The
 * constructor measures the title, builds a StaticLayout for it and widens the left padding by the
 * title width. Right-aligned gravity keeps the button's own text clear of the title, which onDraw
 * paints after the normal button drawing.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.syvavex.base.R;

public class LabeledButton extends Button {
	private String title;
	private StaticLayout titleLayout;
	private TextPaint titlePaint;
	private int titleWidth;
	
	public LabeledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledView);
		title = a.getString(R.styleable.LabeledView_android_title);
		a.recycle();
		
		//Для режима редактирования
	    if (isInEditMode()) {
	    	title = "Edit mode";
	    }
	    
	    titlePaint = new TextPaint();
	    titlePaint.setAntiAlias(true);
	    titlePaint.setTextSize(getTextSize());
	    titlePaint.setFakeBoldText(true);
	    titlePaint.setColor(getCurrentTextColor());
	    
	    // The width is the text width plus 8dp of spacing, and the StaticLayout wraps at that
	    // width.
	    titleWidth = (int)titlePaint.measureText(title) + DIPConvertor.dptopx(8);
		titleLayout = new StaticLayout(title, titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		
		//Оставляем слева место под заголовок в зависимости от длины текста
		setPadding(getPaddingLeft() + titleWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// Gravity centres the button text vertically and pushes it to the right, away from the
		// title space.
		setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		//Вычисляем координаты, с которых начинается заголовок
		int freeHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int x = getPaddingRight();
		// Vertically centres the title in the padded area: with height 100, top and bottom padding
		// 10 and a title 20 high, y = (80 - 20) / 2 + 10 = 40.
		int y = (freeHeight - titleLayout.getHeight()) / 2 + getPaddingTop(); 
		canvas.translate(x, y);
		titleLayout.draw(canvas);
		
		canvas.restore();
	}
	
}
