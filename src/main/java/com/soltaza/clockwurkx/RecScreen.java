package com.soltaza.clockwurkx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by TickerService for the screen on and off broadcasts. While the screen is off,
 * onStartCommand draws nothing.
 */
public class RecScreen extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			TickerService.screenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			TickerService.screenOn = true;
		}
	}
}
