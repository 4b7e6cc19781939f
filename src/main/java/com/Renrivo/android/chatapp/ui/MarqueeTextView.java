/*
 * Text view that always reports itself as focused, so TextView behaviour that runs only while
 * focused, such as marquee scrolling, keeps going without real focus. Only focus gains are passed
 * on to the base class.
 */
package com.renrivo.android.chatapp.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus losses are dropped here and in onWindowFocusChanged, so TextView never handles
		// them.
		if(focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused) super.onWindowFocusChanged(focused);
	}
}
