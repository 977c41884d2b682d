/*
 * Turns a ScrollView into a pager that jumps one layer at a time on a vertical flick. The first
 * onDraw measures the marker layout plus the bxScrollView layout and stores their sum in hSize as
 * one layer's height. It sets this view to hSize and pins seven named child layouts to the
 * bxScrollView height. onTouchEvent then turns each drag-and-release into a smooth scroll of one
 * view height and reports the target layer to the listener. onDraw must have run before a flick,
 * since hSize is the divisor for the layer index.
 */
package com.soltaza.clockwurkx;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class dScrollView extends ScrollView {

	/**
	 * Called after a flick starts a scroll, with this view and the layer index the scroll is
	 * heading to.
	 */
	public interface ScrollViewListener {
		void scrollerMove(dScrollView scrollView,
			int layerid);
        }
	/**
	 * moving is true from the first ACTION_MOVE of a gesture until release or cancel; prevY holds
	 * the y of that first move.
	 */
	private boolean moving = false;
    private boolean drawn = false;
    private int prevY;
    private int layid;
    /**
     * Height of one layer in pixels, set once in onDraw and used to turn scroll offsets into layer
     * indices.
     */
    private int hSize;
    private ScrollViewListener scrollViewListener = null;
    /**
     * The finger must travel strictly more than 25 px for a flick to count; forward flicks only go
     * ahead while the layer index is below 7.
     */
    private final int FLICKDIFF = 25;
    private final int MAXLAYERS = 7;

	public dScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public dScrollView(Context context) {
		super(context);
	}
	
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Sizing runs in the first draw because child heights are only known after layout; the
		// flag keeps it from running again.
		if(!drawn){
			
	        RelativeLayout RL = (RelativeLayout)findViewById(R.id.marker);
	        LinearLayout HSV = (LinearLayout)findViewById(R.id.bxScrollView);
	        int SVHeight = HSV.getHeight();
	        hSize = RL.getHeight() + SVHeight;
	        super.getLayoutParams().height= hSize;
	        super.invalidate();
	        
	        
	        // Each listed layout gets the same height as bxScrollView so every layer lines up with
	        // one hSize step.
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.dxScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.nxScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.hScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.mScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.sScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
	        HSV = (LinearLayout)findViewById(R.id.rxScrollView);
	        HSV.getLayoutParams().height= SVHeight;
	        HSV.requestLayout();
	        
			drawn = true;
		}
	}
			
	
	/**
	 * super.onTouchEvent is never called, so the ScrollView's own drag scrolling never runs and
	 * the view moves only through smoothScrollTo here; returning true for every action keeps the
	 * gesture's events coming.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        // respond to vertical flick motion events (drag and release)
        final int action = ev.getAction();
        final float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
        	// The start point is taken at the first move event, not at ACTION_DOWN.
        	if(!moving){
        		prevY = (int) y;
        		moving = true;
        	}
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	if(moving){

        		// The finger moved up, so the target is one view height further down; with hSize
        		// 400 and scrollY 800, diffY is 1200 and layid is 3.
        		if(prevY > (int)y){
        			int diff = prevY - (int)y;
        			int diffY = super.getHeight()+super.getScrollY();
                	layid = diffY/hSize;
                	if(diff > FLICKDIFF && layid < MAXLAYERS){
                	    	super.smoothScrollTo(super.getScrollX(), diffY);
	                	if (scrollViewListener != null) {
	                		scrollViewListener.scrollerMove(this, layid);
	                	}
                	}
        		}else{
        			// Equal start and end positions land here too, but a diff of 0 never passes
        			// the threshold.
        			int diff = (int)y - prevY;
        			int diffY = super.getScrollY()-super.getHeight();
                	layid = diffY/hSize;
                	// Going back from scrollY 800 with height 400 gives diffY 400 and layid 1;
                	// from scrollY 0 it gives -400 and layid -1, so the scroll is refused.
                	if(diff > FLICKDIFF && layid > -1){
                	    	super.smoothScrollTo(super.getScrollX(), diffY);
	                	if (scrollViewListener != null) {
	                		scrollViewListener.scrollerMove(this, layid);
	                	}
                	}
        		}
                // Cleared so the next gesture records a fresh start point.
                moving = false;
        	}
            return true;
        }
        return true;
    }
}
