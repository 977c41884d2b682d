/*
 * Shows a colour square and picks a colour from it by touch. The first draw layers three gradients
 * into a bitmap set as the background: white to black from top to bottom, then locCol fading
 * leftward to transparent, then transparent to black downward. Each touch samples that background
 * bitmap at the clamped point and writes its red, green and blue into ColorPickerDialog's static
 * fields. It then updates the preview, the hex text and the alpha bar, and draws a ring marker on
 * a separate overlay. State passes through static fields, so setting locCol and clearing drawn
 * makes the next draw rebuild the square with the new colour.
 */
package com.soltaza.colorpickor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("DefaultLocale")
public class ColorPickerBox extends ImageView {
	
	/**
	 * Colour at the right edge of the square; static, like drawn, so every instance shares it.
	 */
	public static int locCol=Color.RED;
	public static boolean drawn=false;
	Canvas canvas;
	Bitmap bitmap;
	GradientDrawable gradV;
	GradientDrawable gradV2;
	GradientDrawable gradH;
	BitmapDrawable dDraw;
	Rect bounds;
	/**
	 * Last touch point after clamping to the bitmap, used as the centre of the marker ring.
	 */
	int touchX;
	int touchY=0;
	ShapeDrawable dot;
	
    public ColorPickerBox(Context context) {
        super(context);
        onceOnly();
    }

    public ColorPickerBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onceOnly();
    }

    public ColorPickerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        onceOnly();
    }
    
    public void onceOnly(){
        bounds = new Rect();
        gradV = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.BLACK });
        gradV.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // onDraw rebuilds gradH from the current locCol, so the drawable made here is replaced
        // before it is drawn.
        gradH = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {locCol, Color.TRANSPARENT });
        gradH.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradH.setColorFilter(locCol, PorterDuff.Mode.MULTIPLY);
        // Drawn last, this layer darkens the hue layer toward the bottom.
        gradV2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, Color.BLACK });
        gradV2.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        gradV2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
        dot = new ShapeDrawable (new OvalShape());
        dot.getPaint().setARGB(255, 255, 255, 255);
        dot.getPaint().setStyle(Paint.Style.STROKE);
        
        dot.setIntrinsicWidth(6);
        dot.setIntrinsicHeight(6);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
	        // Order matters: the white-to-black base goes first, the colour layer over it and the
	        // darkening layer last; super.onDraw is not called, so only the background is shown.
	        if(!drawn){

		        bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),Bitmap.Config.ARGB_8888);
		        bounds.set(0,0,this.getWidth(),this.getHeight());
		        this.canvas = new Canvas(bitmap);
		        
		        gradH = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {locCol, Color.TRANSPARENT });
				gradV.setBounds(bounds);
				gradV.draw(this.canvas);
				gradH.setBounds(bounds);
				gradH.draw(this.canvas);
				gradV2.setBounds(bounds);
				gradV2.draw(this.canvas);
				
		        dDraw = new BitmapDrawable(getResources(), bitmap);
		        setBackgroundDrawable(dDraw);
        
		        drawn = true;
	        }
	    }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Down, move and up all sample the colour; only down also calls
		// ColorPickerDialog.clearFocus, and true is returned for every action.
		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	selCol((int) event.getX(), (int) event.getY());
                ColorPickerDialog.clearFocus();
                break;
            case MotionEvent.ACTION_MOVE:
            	selCol((int) event.getX(), (int) event.getY());
            	break;
            case MotionEvent.ACTION_UP:
            	selCol((int) event.getX(), (int) event.getY());
                break;
        }
        return true;
    }
	
	@SuppressLint("DefaultLocale")
	private void selCol(int x, int y) {
		// Any exception, such as when the background is not yet a BitmapDrawable, ends the update
		// silently and leaves every field unchanged.
		try{
			Bitmap source = ((BitmapDrawable) this.getBackground()).getBitmap();
	        // Clamping keeps getPixel inside the bitmap; with width 300, x 310 becomes 299 and x
	        // -5 becomes 0.
	        if(x>=source.getWidth())
	            x = source.getWidth()-1;
	        if(x<0)
	        	x=0;
	        if(y>=source.getHeight())
	        	y = source.getHeight()-1;
	        if(y<0)
	        	y=0;
	        
	        touchX=x;
	        touchY=y;
	        final int pixel = source.getPixel(x, y);
	        
	        ColorPickerDialog.r = Color.red(pixel);
	        ColorPickerDialog.b = Color.blue(pixel);
	        ColorPickerDialog.g = Color.green(pixel);

	        // The alpha already held in ColorPickerDialog.a is kept; only red, green and blue come
	        // from the sampled pixel.
	        int tmpCol = Color.argb(ColorPickerDialog.a, ColorPickerDialog.r,ColorPickerDialog.g,ColorPickerDialog.b);
	        ColorPickerDialog.colorPreview.setBackgroundColor(tmpCol);
	        // The alpha bar gets the fully opaque version; clearing its drawn flag before
	        // invalidate makes it redraw its gradient with this colour.
	        ColorPickerAlpha.inCol = Color.argb(255, ColorPickerDialog.r, ColorPickerDialog.g, ColorPickerDialog.b);
	        ColorPickerAlpha.drawn=false;
	        ColorPickerDialog.alphaBar.invalidate();
	        
	        // A fresh transparent bitmap per touch keeps only one marker visible, and drawing it
	        // on the overlay leaves the sampled background untouched.
	        bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),Bitmap.Config.ARGB_8888);
	        this.canvas = new Canvas(bitmap);
	        
	        // With the 6 px dot and touchX 100, the horizontal bounds run from 97 to 103.
	        dot.setBounds(new Rect(touchX - dot.getIntrinsicWidth()/2, touchY - dot.getIntrinsicHeight()/2,touchX + dot.getIntrinsicWidth()/2,touchY + dot.getIntrinsicHeight()/2));
	        dot.draw(this.canvas);
	        
	        dDraw = new BitmapDrawable(getResources(), bitmap);
	        ColorPickerDialog.colorBoxOverlay.setBackgroundDrawable(dDraw);
	        
	        // Each channel is padded to two hex digits, so a 255, r 10, g 0, b 200 gives
	        // "#FF0A00C8".
	        String aHex = Integer.toHexString(ColorPickerDialog.a).toUpperCase();
	        if(aHex.length()==1)
	        	aHex = "0"+aHex;
	        String rHex = Integer.toHexString(ColorPickerDialog.r).toUpperCase();
	        if(rHex.length()==1)
	        	rHex = "0"+rHex;
	        String gHex = Integer.toHexString(ColorPickerDialog.g).toUpperCase();
	        if(gHex.length()==1)
	        	gHex = "0"+gHex;
	        String bHex = Integer.toHexString(ColorPickerDialog.b).toUpperCase();
	        if(bHex.length()==1)
	        	bHex = "0"+bHex;
	        ColorPickerDialog.colorHex.setText("#"+aHex+rHex+gHex+bHex);
		}catch(Exception e){
			//No Color
		}
    }
}
