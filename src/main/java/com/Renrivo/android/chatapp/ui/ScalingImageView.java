/*
 * Image view whose measured height follows its drawable's aspect ratio at the width it is offered.
 * Without a drawable it measures like a plain ImageView.
 */
package com.renrivo.android.chatapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalingImageView extends ImageView {
	
	public ScalingImageView(Context context) {
		super(context);
	}
	
	public ScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null){
            // For a 400x200 drawable the ratio is 2, so a width spec of 600 gives an exact height
            // of 300 before the base measure runs.
            float ratio = (float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
            // Height follows the drawable's aspect ratio at the given width
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec) / ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
