/*
 * Sends an APPWIDGET_UPDATE broadcast for widget 7 to ClockWidget, runs the main looper so the
 * receiver handles it, and then checks the next scheduled alarm. The alarm must repeat every 1000
 * ms, and its PendingIntent must name TickerService.
 */
package com.soltaza.clockwurkx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

	@Test
	public void updateBroadcastSetsTheOneSecondTicker() {
		Context context = RuntimeEnvironment.getApplication();
		Intent update = new Intent(context, ClockWidget.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		context.sendBroadcast(update);
		// Robolectric queues the broadcast on the main looper, so the receiver runs only at this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(1000, alarm.getIntervalMs());
		assertEquals(TickerService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
