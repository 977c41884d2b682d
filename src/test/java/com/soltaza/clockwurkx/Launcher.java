package com.soltaza.clockwurkx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: does the launcher's part when a clock is added. It takes a new widget id from the
 * widget host, opens each size's configuration screen with it, and writes what the screen shows
 * to target/ClockConfMid.png and target/ClockConfHigh.png. Run with mvn -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void addClocks() throws Exception {
		// The preview's hands turn for ever; only the frames that layout needs are run.
		ShadowChoreographer.setPaused(true);
		show(ClockConfMid.class, 1);
		show(ClockConfHigh.class, 2);
	}

	private void show(Class<? extends Activity> screen, int newId) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetHost host = new AppWidgetHost(context, 1);
		shadowOf(host).setAppWidgetIdToAllocate(newId);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, screen)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, host.allocateAppWidgetId());
		Activity activity = Robolectric.buildActivity(screen, configure).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
