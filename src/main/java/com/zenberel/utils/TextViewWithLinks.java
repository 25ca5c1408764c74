package com.zenberel.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Класс позволяет создавать дополнительные кликабельные ссылки в TextView.
 * Ссылки из текста выполняют только действие, заранее заданное для их адреса через {@link #addAction(String, Runnable)}.
 *
 */
public class TextViewWithLinks extends TextView {
	
	private HashMap<String, Runnable> actions = new HashMap<String, Runnable>();

	public TextViewWithLinks(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this movement method, clickable spans do not receive taps.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Задает действие на указанную ссылку
	 * @param url Ссылка, которая должна стать кликабельной и будет сопоставляться с {@link MyURLSpan#link}
	 * @param action Действие, которая выполнится при клике на ссылку
	 */
	public void addAction(String url, Runnable action){
		actions.put(url, action);
	}
	
	private class MyURLSpan extends ClickableSpan {
		private String link;
		
		public MyURLSpan(String url){
			link = url;
		}

		@Override
		public void onClick(View widget) {
			// Links with no registered action do nothing when tapped.
			Runnable r = actions.get(link);
			if (r != null){
				r.run();
			}			
		}
		
	}

	/**
	 * NORMAL text is parsed as HTML, and SPANNABLE text must already implement Spanned. EDITABLE
	 * text throws. Every URLSpan is swapped for a MyURLSpan, so a tap runs the registered action
	 * instead of opening the link. Other character styles keep their range and flags.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text == null) text = new SpannedString("");
		// Layout previews skip the conversion and show the text as given.
		if (isInEditMode()){
			super.setText(text, type);
			return;
		}
		final Spanned spanned;
		if (type == BufferType.NORMAL) {
			spanned = Html.fromHtml(text.toString());
		} else if (type == BufferType.SPANNABLE) {
			spanned = (Spanned) text;
		} else {
			throw new UnsupportedOperationException();
		}
		
		// Built from plain text so that only the spans copied below survive.
		final SpannableStringBuilder s = new SpannableStringBuilder(spanned.toString());
		final CharacterStyle[] spans = spanned.getSpans(0, spanned.length(), CharacterStyle.class);
        for (int i = 0; i < spans.length; i++) {
            final CharacterStyle span = spans[i];
            CharacterStyle newSpan = span;
            if (span instanceof URLSpan) {
            	String url = ((URLSpan) span).getURL();
            	newSpan = new MyURLSpan(url);
            }
            s.setSpan(newSpan, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span));
        }
		super.setText(s, BufferType.SPANNABLE);
	}

}
