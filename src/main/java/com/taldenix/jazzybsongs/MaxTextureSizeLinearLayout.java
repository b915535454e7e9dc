/*
 * Reads the maximum bitmap size of a hardware-accelerated canvas during the view's first draw and
 * stores it in BitmapLimits, then turns its own drawing back off.
 */
package com.taldenix.jazzybsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout normally skips onDraw, so without this the limits would never be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas size queries are used only from API 14 onward. If the first draw is not
		// hardware-accelerated, BitmapLimits keeps its previous values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			BitmapLimits.maxHardwareTextureWidth = canvas.getMaximumBitmapWidth();
			BitmapLimits.maxHardwareTextureHeight = canvas.getMaximumBitmapHeight();
		}
		// The limits only need to be read on the first draw.
		setWillNotDraw(true);
	}
}
