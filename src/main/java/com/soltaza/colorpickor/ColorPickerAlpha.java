/*
 * Makes a SeekBar into an alpha slider whose track fades from transparent at the left to the
 * colour in inCol at the right. The gradient is drawn once into a bitmap background, on the first
 * draw after the static drawn flag is cleared. ColorPickerBox sets inCol, clears drawn and
 * invalidates this bar to get it repainted with the newly picked colour.
 */
package com.soltaza.colorpickor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorPickerAlpha extends SeekBar {
    /**
     * Both fields are static and so shared by every instance; ColorPickerBox writes them on each
     * pick.
     */
    public static int inCol;
    public static boolean drawn = false;
	private Canvas canvas;
	private Bitmap bitmap;
	private GradientDrawable gradient;
	private BitmapDrawable dDraw;
	private Rect bounds;
	private ShapeDrawable thumb;
	
	public ColorPickerAlpha(Context context) {
        super(context);
        onceOnly();
    }

    public ColorPickerAlpha(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onceOnly();
    }

    public ColorPickerAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
        onceOnly();
    }
    
	public void onceOnly(){
    	// An empty 1x1 bitmap replaces the default progress drawable so the gradient background
    	// shows through the track.
    	Bitmap n = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
        BitmapDrawable nDraw = new BitmapDrawable(getResources(), n);
        setProgressDrawable(nDraw);
        
    	gradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {inCol, 0 });
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bounds = new Rect();
        
        thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setARGB(220, 220, 220, 220);
        
        // The thumb is a light grey 8 px bar; its height is set in onDraw once the view height is
        // known.
        thumb.setIntrinsicWidth(8);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        if(!drawn){
		        bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(),Bitmap.Config.ARGB_8888);
		        this.canvas = new Canvas(bitmap);
		        // The gradient band is inset 4 px top and bottom; for a 40 px tall bar it spans y
		        // 4 to 36.
		        bounds.set(0,4,this.canvas.getWidth(),this.canvas.getHeight()-4);
		        // Rebuilt from the current inCol so a colour picked since the last draw is shown.
		        gradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {inCol, 0 });
		        gradient.setBounds(bounds);
		        gradient.draw(this.canvas);
		        dDraw = new BitmapDrawable(getResources(), bitmap);
		        setBackgroundDrawable(dDraw);
		        
		        thumb.setIntrinsicHeight(this.getHeight());
		        // The custom thumb and its 20 px offset are applied only above API level 11; on
		        // older versions the default thumb stays.
		        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
		        	setThumb(thumb);
			        setThumbOffset(20);
		        }
		        
		        drawn = true;
	        }
	    }
	}
