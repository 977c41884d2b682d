/*
 * Robolectric tests that run the clock widget's ticker service end to end and check what it draws.
 * Helpers write the dial and hand images that a configured size needs, bind widgets through the
 * shadowed widget host, fire the alarm that starts TickerService, and poll until its frame
 * rendering for a size has finished. The tests then sample the PNG frames the service writes by
 * pixel angle and compare them with the bitmaps the widget host shows. Each test must write its
 * images before it adds a widget, and must call tick() before startCommand.
 */
package com.soltaza.clockwurkx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TickerServiceTest.WidgetHostShadow.class)
public class TickerServiceTest {

	/** The widget host routes an update by provider to each of its widgets, as Android does. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHostShadow extends ShadowAppWidgetManager {
		/**
		 * Taking the ids bound to this provider means views sent for ClockWidget reach only widget
		 * 1 and never the ClockWidHigh widget, which eachSizeTapsOnlyToItsOwnTarget relies on.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	/**
	 * Pixel edge lengths of the two widget sizes. They serve as the bitmap sizes and as the base
	 * for the hand radii checked below.
	 */
	private final int mid = size(R.dimen.widget_mid_size);
	private final int high = size(R.dimen.widget_high_size);

	@Before
	public void freshProcess() {
		// The app's statics outlive a test here; a new process starts them at their defaults.
		ClockWidget.curCon = null;
		ClockWidHigh.curCon = null;
		TickerService.screenOn = true;
		TickerService.mid = false;
		TickerService.high = false;
		TickerService.refMid = false;
		TickerService.refHigh = false;
	}

	/**
	 * getDimensionPixelSize converts the dimension to whole pixels for the device density.
	 */
	private int size(int dimen) {
		return app.getResources().getDimensionPixelSize(dimen);
	}

	/** Leaves the four images that the configuration screen writes for a size. */
	private void configured(String prefix, int size) throws Exception {
		// Each pair is the suffix of the output file and a drawable resource: prefix "m" writes
		// mdial.png from drawable b1, and so on.
		String[][] images = { { "dial", "b1" }, { "hour", "h1" }, { "min", "m1" }, { "sec", "s1" } };
		for (String[] image : images) {
			Bitmap item = BitmapFactory.decodeResource(app.getResources(),
					app.getResources().getIdentifier(image[1], "drawable", app.getPackageName()));
			try (FileOutputStream out = new FileOutputStream(file(prefix + image[0] + ".png"))) {
				// Every image is scaled to a size×size square, so pixel sampling lines up with the
				// widget size. The quality of 100 is ignored for the lossless PNG format.
				Bitmap.createScaledBitmap(item, size, size, true).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/**
	 * The service's output frames are read back from this same private files folder.
	 */
	private File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	/** The widget host binds the clock; its configuration then sends the provider the update. */
	private int addWidget(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		// The id is bound first so the shadow knows its provider; otherwise the routed update in
		// WidgetHostShadow would find no widget for it.
		shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, provider));
		send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		return id;
	}

	/** Delivers an explicit broadcast as Android does: to a new instance of that receiver only. */
	private void send(Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
		// A fresh receiver for each send means no state kept on a receiver instance carries over
		// between broadcasts.
		provider.getDeclaredConstructor().newInstance().onReceive(app, intent.setClass(app, provider));
	}

	/** Fires the ticker's alarm as AlarmManager would and builds the service it starts. */
	private ServiceController<TickerService> tick() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// Throws NullPointerException if adding a widget scheduled no alarm, which fails the test.
		// Robolectric records the started service rather than running it.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TickerService.class.getName(), started.getComponent().getClassName());
		// Only create() is called here, so each test chooses when each start command arrives and
		// with which start id.
		return Robolectric.buildService(TickerService.class, started).create();
	}

	private static void awaitFrames(TickerService service, String flag) throws Exception {
		// Polls, through ClockConfTest's reflection helpers, until the service's private boolean
		// flag reads false, passing 60 on as waitFor's limit.
		ClockConfTest.waitFor(60, () -> !(Boolean) ClockConfTest.field(service, flag));
	}

	private static Bitmap shown(View widget, int id) {
		// Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
	}

	private Bitmap image(String name) {
		return BitmapFactory.decodeFile(file(name).getPath());
	}

	/** True where the bitmap is drawn at distance r from its centre in the direction of degrees. */
	private static boolean drawnAt(Bitmap bitmap, double degrees, int r) {
		// Since y grows downward, 0 degrees points to 12 o'clock. For a 100-pixel bitmap, c is 50,
		// and 90 degrees with r 30 samples (80, 50), which is 3 o'clock. Alpha above 128 means
		// more than half opaque. r must stay below c, or getPixel goes out of bounds.
		int c = bitmap.getWidth() / 2;
		double a = Math.toRadians(degrees);
		return Color.alpha(bitmap.getPixel((int) Math.round(c + r * Math.sin(a)),
				(int) Math.round(c - r * Math.cos(a)))) > 128;
	}

	@Test
	public void theClockRunsForBothSizes() throws Exception {
		configured("m", mid);
		configured("h", high);
		int highId = addWidget(ClockWidHigh.class, 2);
		int midId = addWidget(ClockWidget.class, 1);
		ServiceController<TickerService> ticker = tick();
		// The first start renders the frames for both sizes, and the flags are awaited for each
		// size. The second start is the one whose widget output is checked below.
		ticker.startCommand(0, 1);
		awaitFrames(ticker.get(), "refreshingMid");
		awaitFrames(ticker.get(), "refreshingHi");
		ticker.startCommand(0, 2);

		Time now = new Time();
		now.setToNow();
		String[] prefixes = { "m", "h" };
		int[] ids = { midId, highId };
		int[] sizes = { mid, high };
		for (int i = 0; i < 2; i++) {
			String p = prefixes[i];
			// With integer maths a 100-pixel size gives r 30. Frame x must have its second hand at
			// x*6 degrees (x 15 gives 90 degrees) and nothing opposite, so the hand runs from the
			// centre outward only.
			int r = sizes[i] * 3 / 10;
			for (int x = 0; x < 60; x++) {
				assertTrue(p + x, drawnAt(image(p + x + ".png"), x * 6, r));
				assertFalse(p + x, drawnAt(image(p + x + ".png"), x * 6 + 180, r));
			}
			Bitmap hands = image(p + "tmp.png");
			assertTrue(drawnAt(hands, now.minute * 6, r));
			// The hour hand moves between hours: at 14:30 this is (2 + 0.5) × 30 = 75 degrees,
			// sampled at the shorter radius size/6.
			assertTrue(drawnAt(hands, (now.hour % 12 + now.minute / 60f) * 30, sizes[i] / 6));
			assertFalse(drawnAt(hands, now.minute * 6 + 180, r));

			View widget = shadowOf(widgets).getViewFor(ids[i]);
			assertTrue(shown(widget, R.id.dialView).sameAs(image(p + "dial.png")));
			assertTrue(shown(widget, R.id.himoView).sameAs(hands));
			assertTrue(shown(widget, R.id.secView).sameAs(image(p + now.second + ".png")));
		}
	}

	/** A new ticker for configured clocks that need no refresh: it draws on its first start. */
	private View drawnWidget(int id) {
		// Each call builds a new service, so the preferences and installed activities are read as
		// they stand at that call.
		Robolectric.buildService(TickerService.class).create().startCommand(0, 1);
		return shadowOf(widgets).getViewFor(id);
	}

	@Test
	public void theTapOpensTheChosenAppElseAnAlarmClockElseNothing() throws Exception {
		configured("m", mid);
		shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, ClockWidget.class));
		// With no chosen app and no alarm clock activity installed, the tap area gets no listener
		// at all.
		assertFalse(drawnWidget(1).findViewById(R.id.clickView).hasOnClickListeners());

		ComponentName alarm = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
		// Registering the desk clock's AlarmClock activity lets the package manager resolve it, so
		// the next tap opens it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(alarm);
		drawnWidget(1).findViewById(R.id.clickView).performClick();
		assertEquals(alarm, shadowOf(app).getNextStartedActivity().getComponent());

		ClockConfTest.installApp("org.example.zebra", "Zebra");
		// A chosen app in the "Settings" preferences wins over the alarm clock found before.
		app.getSharedPreferences("Settings", 0).edit().putString("midAppClick", "org.example.zebra").commit();
		drawnWidget(1).findViewById(R.id.clickView).performClick();
		assertEquals("org.example.zebra", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void eachSizeTapsOnlyToItsOwnTarget() throws Exception {
		configured("m", mid);
		configured("h", high);
		shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, ClockWidget.class));
		shadowOf(widgets).bindAppWidgetId(2, new ComponentName(app, ClockWidHigh.class));
		ClockConfTest.installApp("org.example.zebra", "Zebra");
		// Only the high size gets a chosen app, and no alarm clock is registered, so the mid
		// widget must stay without a click listener.
		app.getSharedPreferences("Settings", 0).edit().putString("hiAppClick", "org.example.zebra").commit();
		drawnWidget(2).findViewById(R.id.clickView).performClick();
		assertEquals("org.example.zebra", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertFalse(shadowOf(widgets).getViewFor(1).findViewById(R.id.clickView).hasOnClickListeners());
	}

	@Test
	public void nothingIsDrawnWhileTheScreenIsOff() throws Exception {
		configured("m", mid);
		int id = addWidget(ClockWidget.class, 1);
		ServiceController<TickerService> ticker = tick();
		ticker.startCommand(0, 1);
		awaitFrames(ticker.get(), "refreshingMid");
		View widget = shadowOf(widgets).getViewFor(id);
		// The drawable shown after the first rendering is kept so that assertSame can prove later
		// that no new image was set.
		Drawable loading = ((ImageView) widget.findViewById(R.id.secView)).getDrawable();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast to registered receivers. The clock then
		// moves one second, so the next start falls in a new second.
		ShadowLooper.idleMainLooper();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ticker.startCommand(0, 2);
		assertSame(loading, ((ImageView) widget.findViewById(R.id.secView)).getDrawable());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ticker.startCommand(0, 3);
		Time now = new Time();
		now.setToNow();
		assertTrue(shown(widget, R.id.secView).sameAs(image("m" + now.second + ".png")));
	}

	@Test
	public void aSmallHeapPrerendersEvenFramesAndDrawsOddSecondsOnTheFly() throws Exception {
		configured("h", high);
		int id = addWidget(ClockWidHigh.class, 2);
		ServiceController<TickerService> ticker = tick();
		// Reflection forces the small-heap path before the first start renders any frames.
		Field vmlow = TickerService.class.getDeclaredField("vmlow");
		vmlow.setAccessible(true);
		vmlow.setBoolean(ticker.get(), true);
		ticker.startCommand(0, 1);
		awaitFrames(ticker.get(), "refreshingHi");
		// Only even seconds are prerendered, so 58 exists and 59 does not.
		assertTrue(file("h58.png").exists());
		assertFalse(file("h59.png").exists());

		Time now = new Time();
		now.setToNow();
		// Moves to an odd second so that the next start must draw its frame on the fly.
		if (now.second % 2 == 0) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			now.setToNow();
		}
		ticker.startCommand(0, 2);
		// The on-the-fly odd frame is checked at radius high/3 and must be the image the widget
		// shows.
		Bitmap odd = image("htmp3.png");
		assertTrue(drawnAt(odd, now.second * 6, high / 3));
		assertTrue(shown(shadowOf(widgets).getViewFor(id), R.id.secView).sameAs(odd));

		// One more second lands on an even second, whose prerendered frame must be shown.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		now.setToNow();
		ticker.startCommand(0, 3);
		assertTrue(shown(shadowOf(widgets).getViewFor(id), R.id.secView)
				.sameAs(image("h" + now.second + ".png")));
	}

	@Test
	public void removingTheLastMidClockDeletesItsFilesAndKeepsTheTickerForTheHighOne() throws Exception {
		configured("m", mid);
		configured("h", high);
		addWidget(ClockWidget.class, 1);
		// Disabling is sent only to the mid provider. Its four images must go, while the high
		// images stay.
		send(ClockWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		for (String name : new String[] { "mdial", "mhour", "mmin", "msec" }) {
			assertFalse(file(name + ".png").exists());
		}
		assertTrue(file("hdial.png").exists());
		assertFalse(TickerService.mid);
		AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// getNextScheduledAlarm gives null when nothing is scheduled, so this proves an alarm is
		// still pending after the mid size is gone.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
