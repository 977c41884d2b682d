/*
 * A seek bar for hue that, on its first draw only, swaps its progress drawable for a blank 1×1
 * bitmap. Above Honeycomb it also swaps its thumb for a light grey rectangle 8 px wide, so only
 * the thumb marks the position. The drawn flag limits this setup to one pass.
 */
package com.soltaza.colorpickor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorPickerHue extends SeekBar {
	private boolean drawn = false;

	public ColorPickerHue(Context context) {
		super(context);

	}

	public ColorPickerHue(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ColorPickerHue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawn == false) {
			Bitmap n = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			BitmapDrawable nDraw = new BitmapDrawable(getResources(), n);
			this.setProgressDrawable(nDraw);
			ShapeDrawable thumb = new ShapeDrawable(new RectShape());
			thumb.getPaint().setARGB(220, 220, 220, 220);
			thumb.setIntrinsicWidth(8);
			// The height is read during the first draw, after layout, so the thumb matches the
			// bar's size.
			thumb.setIntrinsicHeight(this.getHeight());
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				this.setThumb(thumb);
				this.setThumbOffset(20);
			}
			drawn = true;
		}
	}
}
