/*
 * Paints a checkerboard backdrop with a grey outline, tiled from the acbg drawable, for showing
 * transparency. On the first onDraw it renders into a bitmap the size of the view and sets that as
 * the background. Later draws do nothing, so the backdrop keeps the size the view had at that
 * first draw.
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

public class ColorPickerAlphaBg extends View{
	private Bitmap checkBoard;
	private Bitmap tmpBit;
	private BitmapShader shader;
	private Paint chkPaint;
	private Paint strokePaint;
	private boolean drawn=false;
	/**
	 * Vertical inset in pixels, matching the 4 px inset of the gradient band in ColorPickerAlpha.
	 */
	private final int INSET = 4;
	private int x;
	private int y = 0;

	
	public ColorPickerAlphaBg(Context context) {
        super(context);
    }

    public ColorPickerAlphaBg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColorPickerAlphaBg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
        
        if(!drawn){
        	checkBoard = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.acbg);
        	// REPEAT on both axes tiles the checker image across the whole rectangle.
        	shader = new BitmapShader(checkBoard, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	chkPaint = new Paint();
        	chkPaint.setShader(shader);
        	
        	strokePaint = new Paint();
        	strokePaint.setARGB(255, 100, 100, 100);
        	strokePaint.setStyle(Paint.Style.STROKE);
        	strokePaint.setStrokeWidth(2);
        	
        	tmpBit = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
        	Canvas bgCanvas = new Canvas(tmpBit);
        	// For a view 40 px tall the rectangle runs from y 4 to 36; the checker fill goes first
        	// and the 2 px grey stroke is drawn over the same edges.
        	bgCanvas.drawRect(x,y+INSET , getWidth(), getHeight()-INSET, chkPaint);
        	bgCanvas.drawRect(x,y+INSET , getWidth(), getHeight()-INSET, strokePaint);
        	
	        BitmapDrawable dDraw = new BitmapDrawable(getResources(), tmpBit);
	        setBackgroundDrawable(dDraw);
	        
	        drawn = true;
        }
    }
}
