/*
 * A view that, on its first draw, paints a left-to-right hue spectrum inside a grey outline into a
 * bitmap the size of the view, then uses that bitmap as its background. The drawn flag skips the
 * work on later draws.
 */
package com.soltaza.colorpickor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerHueBg extends View {
	private boolean drawn = false;
	float[] hsv = { 0, 1, 1};

	public ColorPickerHueBg(Context context) {
		super(context);

	}

	public ColorPickerHueBg(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ColorPickerHueBg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawn == false) {
			Paint huePaint = new Paint();
			Bitmap b = Bitmap.createBitmap(this.getWidth(), this.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Paint strokePaint = new Paint();
			strokePaint.setARGB(200, 100, 100, 100);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);
			c.drawRect(1, 4, getWidth() - 1, getHeight() - 4, strokePaint);
			for (float i = 0; i < getWidth(); i++) {

				// Column i maps to hue i/width·360 at full saturation and value; in a 200-px view,
				// column 50 gets hue 90. Each rect is 2 px wide, so neighbouring columns overlap
				// with no gaps.
				hsv[0] = ((i / getWidth()) * 360);
				huePaint.setColor(Color.HSVToColor(hsv));
				c.drawRect(i, 5, i + 2, getHeight() - 5, huePaint);

			}
			BitmapDrawable dDraw = new BitmapDrawable(getResources(), b);
			this.setBackgroundDrawable(dDraw);
			drawn = true;
		}
	}

}
