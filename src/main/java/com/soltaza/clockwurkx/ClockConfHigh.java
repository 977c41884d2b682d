/*
 * Sets up the "h" clock variant. The preview and item sizes use the mid dimension, the drawing
 * size uses the high dimension, and the size tag is "h", all assigned before the base onCreate
 * runs.
 */
package com.soltaza.clockwurkx;

import android.os.Bundle;

public class ClockConfHigh extends ClockConfBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PREVSIZE = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_mid_size);
		ITEMSIZE = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_mid_size);
		DRAWSIZE = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_high_size);
		SIZE = "h";
		
        super.onCreate(savedInstanceState);
        
	}
	
}
