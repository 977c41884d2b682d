/*
 * A view that, on its first draw, tiles the acbg drawable across a bitmap the size of the view
 * with a repeating shader. It outlines that bitmap with a 2-px grey stroke and sets it as the
 * view's background. The drawn flag keeps the decoding and painting to one pass.
 */
package com.soltaza.colorpickor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.soltaza.clockwurkx.R;

public class ColorPickerPrevBg extends View {
	private boolean drawn = false;
	private Bitmap checkBoard, tmpBit;
	private BitmapShader shader;
	private Paint chkPaint, strokePaint;
	private final int INSET = 4;
	/**
	 * Only y is given 0 explicitly; x takes the int default of 0, so both rects start at the left
	 * edge.
	 */
	private int x, y = 0;

	public ColorPickerPrevBg(Context context) {
		super(context);

	}

	public ColorPickerPrevBg(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ColorPickerPrevBg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (drawn == false) {
			checkBoard = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.acbg);
			shader = new BitmapShader(checkBoard, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			chkPaint = new Paint();
			chkPaint.setShader(shader);
			strokePaint = new Paint();
			strokePaint.setARGB(255, 100, 100, 100);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);

			tmpBit = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(tmpBit);

			// The fill and the stroke share the same bounds, inset 4 px top and bottom, and the
			// stroke is drawn last so it sits on top of the tiles.
			canvas1.drawRect(x, y + INSET, getWidth(), getHeight() - INSET,
					chkPaint);
			canvas1.drawRect(x, y + INSET, getWidth(), getHeight() - INSET,
					strokePaint);

			BitmapDrawable dDraw = new BitmapDrawable(getResources(), tmpBit);
			this.setBackgroundDrawable(dDraw);
			drawn = true;
		}
	}

}
