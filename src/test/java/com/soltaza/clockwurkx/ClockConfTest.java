/*
 * Robolectric tests for the mid and high clock configuration screens, driven through static
 * helpers that ColorPickerTest and OnlineTest also import. open builds a screen with an optional
 * widget id and then lets the main looper run for 20 ms. field reads private state by reflection,
 * waitFor polls with sleeps and looper runs, toasts collects shown toast texts, and drawOnce and
 * flick give the layer pager a size and a gesture. Before each test the choreographer is paused
 * and external storage is mounted. Two shadows stand in for the wallpaper manager and the widget
 * host. HostShadow's list is static, so each test that uses it clears it first.
 */
package com.soltaza.clockwurkx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class ClockConfTest {

	/**
	 * The application context, used here only to look up expected string resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private File themes;

	@Before
	public void mountStorage() {
		// The preview's hands turn for ever; frames come only when a test lets time pass.
		ShadowChoreographer.setPaused(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The theme folder the screen is expected to fill when storage is mounted. A test that
		// changes the storage state before opening a screen can expect another folder.
		themes = new File(Environment.getExternalStorageDirectory(), "ClockWurkx/themes");
	}

	/**
	 * A widgetId of 0 puts no extra on the intent, which is how withoutAWidgetIdTheScreenFinishes
	 * opens a screen without an id. setup() runs the activity through create, start, resume and
	 * visible.
	 */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, int widgetId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (widgetId != 0) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Runs the main looper messages posted during setup before the caller checks dialogs,
		// toasts or files.
		idle();
		return controller;
	}

	static void idle() {
		// Moves the paused main looper's clock on by 20 ms and runs each message that falls due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A private field of the object, declared in its class or one above. */
	static Object field(Object owner, String name) {
		// Walks from the runtime class up to Object. The first class that declares the name wins,
		// so a subclass field hides a parent field with the same name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// Look in the class above.
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new AssertionError("no field " + name);
	}

	/** Polls, letting the main looper run, until done or the seconds are up. */
	static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 20 ms of real time so background threads can progress, then runs the
		// main looper so their posted results land. For example, 10 seconds gives at most 500
		// rounds.
		for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// The final check turns a timeout into a test failure instead of a silent return.
		assertTrue(done.getAsBoolean());
	}

	static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		// Every toast shown in the application since the test began, oldest first. Each toast must
		// use a custom view that holds a toasttext TextView.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add(((TextView) toast.getView().findViewById(R.id.toasttext)).getText().toString());
		}
		return texts;
	}

	/**
	 * The view must already be laid out: Bitmap.createBitmap throws on a width or height of zero.
	 */
	private static void drawOnce(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888)));
		idle();
	}

	private static void flick(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// The gesture is a MOVE and then an UP 50 ms later, both at x = 10. Only the two y
		// positions set the direction and length, so 300 to 100 is an upward drag of 200 px.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0));
		idle();
	}

	@Test
	public void addingAClockShowsNotesAndTutorialOnceAndCopiesTheBundledThemes() {
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		assertFalse(screen.isFinishing());
		// Shown dialogs add up over the whole test, so the two counted here are the ones the first
		// clock opens.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(new File(themes, "Classic.dwcl").exists());
		assertTrue(toasts().contains(context.getString(R.string.mkdir)));

		open(ClockConfHigh.class, 6);
		// The count is still two after a second clock is added, so neither dialog is shown again.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unusableStorageKeepsThemesInternalWithAToast() {
		// Set before the screen opens, so theme copying sees unusable storage from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		// The bundled themes then go under the app's internal files folder, not external storage.
		assertTrue(new File(screen.getFilesDir(), "ClockWurkx/themes/Classic.dwcl").exists());
		assertFalse(new File(themes, "Classic.dwcl").exists());
		assertTrue(toasts().contains(context.getString(R.string.sdcardproblem)));
	}

	@Test
	public void withoutAWidgetIdTheScreenFinishes() {
		assertTrue(open(ClockConfMid.class, 0).get().isFinishing());
	}

	@Test
	public void aFlickPagesToTheNextLayerAndATapPutsItsItemInThePreview() throws Exception {
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		View pager = screen.findViewById(R.id.dView);
		LinearLayout dials = (LinearLayout) screen.findViewById(R.id.dxScrollView);
		// Drawing once gives the pager its measured size, which the flick needs.
		drawOnce(pager);
		// An upward drag of 200 px moves from the dial background layer to the next one.
		flick(pager, 300, 100);
		// Only the visible layer's list is filled: the layer left behind is emptied.
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.bxScrollView)).getChildCount());
		// Ten dial items plus the trailing "x" item.
		assertEquals(11, dials.getChildCount());

		ImageView preview = (ImageView) screen.findViewById(R.id.img_d);
		dials.getChildAt(2).performClick();
		// The tapped item's tag is stored in dTag.
		assertEquals("d3", field(screen, "dTag"));
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// Compares the preview's centre pixel with pixel (32, 32) of the d3 resource, so the
		// preview shows that drawable.
		assertEquals(BitmapFactory.decodeResource(screen.getResources(), R.drawable.d3)
				.getPixel(32, 32), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		// The optional dial layer ends with "x", which empties it.
		dials.getChildAt(10).performClick();
		assertEquals("dx", field(screen, "dTag"));
	}

	@Test
	public void flickRules() throws Exception {
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		View pager = screen.findViewById(R.id.dView);
		drawOnce(pager);
		// A drag of 25 px or less pages nothing.
		flick(pager, 300, 280);
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.dxScrollView)).getChildCount());
		// A 200 px upward drag, past the 25 px limit, pages to the next layer.
		flick(pager, 300, 100);
		// Where the smooth scroll lands: the second page.
		pager.scrollTo(0, pager.getHeight());
		// Downwards goes back one layer.
		flick(pager, 100, 300);
		// The earlier layer is back with its 11 items and the one left is emptied.
		assertEquals(11, ((LinearLayout) screen.findViewById(R.id.bxScrollView)).getChildCount());
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.dxScrollView)).getChildCount());
		// A required layer has no "x".
		screen.scrollerMove(null, 3);
		// Ten items against the 11 of an optional layer, because the hour layer gets no "x".
		assertEquals(10, ((LinearLayout) screen.findViewById(R.id.hScrollView)).getChildCount());
	}

	/**
	 * Registers a package under a label, plus a launcher activity named pkg + ".Main" matched to a
	 * MAIN/LAUNCHER intent narrowed to that package.
	 */
	static void installApp(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = pkg + ".Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
				launcher);
	}

	@Test
	public void theChosenAppIsStoredForTheHighClockAtOk() throws Exception {
		installApp("org.example.zebra", "Zebra");
		installApp("org.example.alarm", "Alarm");
		ClockConfHigh screen = open(ClockConfHigh.class, 8).get();
		// appCount reaches 2 only once the screen has counted both installed apps, so the test
		// polls for it instead of assuming it at open.
		waitFor(2, () -> (Integer) field(screen, "appCount") == 2);
		screen.appClick(null);
		AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
		// The list is ordered by label, so Alarm comes first although Zebra was installed first.
		assertEquals("Alarm", apps.getListView().getAdapter().getItem(0));
		assertEquals("Zebra", apps.getListView().getAdapter().getItem(1));
		// Item 1 is Zebra. Its package, not its label, is what OK stores under hiAppClick in the
		// Settings preferences.
		shadowOf(apps).clickOnItem(1);
		screen.configOk(null);
		waitFor(30, screen::isFinishing);
		assertEquals("org.example.zebra", screen.getSharedPreferences("Settings", 0)
				.getString("hiAppClick", null));
	}

	/** Robolectric keeps the wallpaper that is set but can't hand it back as a drawable. */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow extends ShadowWallpaperManager {
		@Implementation
		protected Drawable getDrawable() {
			// Wraps the bitmap last set with FLAG_SYSTEM, so a screen that reads the wallpaper as
			// a drawable gets the image this test set.
			return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
		}
	}

	@Test
	@Config(shadows = WallpaperShadow.class)
	public void flipShowsTheMiddleOfTheWallpaperThenWhite() throws Exception {
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		View pane = screen.findViewById(R.id.previewPane);
		// The wallpaper is 200 px wider and 10 px taller than the pane, so a crop has room on
		// every side.
		Bitmap wall = Bitmap.createBitmap(pane.getWidth() + 200, pane.getHeight() + 10,
				Bitmap.Config.ARGB_8888);
		wall.eraseColor(Color.GREEN);
		Canvas left = new Canvas(wall);
		// The clip limits the blue fill to columns 0 to 99, and the rest stays green.
		left.clipRect(0, 0, 100, wall.getHeight());
		left.drawColor(Color.BLUE);
		WallpaperManager.getInstance(screen).setBitmap(wall, null, true, WallpaperManager.FLAG_SYSTEM);

		screen.flipClick(null);
		Bitmap shown = ((BitmapDrawable) pane.getBackground()).getBitmap();
		assertEquals(pane.getWidth(), shown.getWidth());
		// A middle crop takes half of the 200 spare columns from each side, so it starts at x =
		// 100, the first green column. A crop from the left edge would read blue here.
		assertEquals(Color.GREEN, shown.getPixel(0, 0));
		screen.flipClick(null);
		// A second flip swaps the wallpaper for a plain white background.
		assertEquals(Color.WHITE, ((BitmapDrawable) pane.getBackground()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void themesAreSavedOpenedAndDeleted() throws Exception {
		ClockConfMid screen = open(ClockConfMid.class, 5).get();
		screen.colorChanged(255, 0, 0, 255, "h1");
		screen.saveClick(null);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("blue.steel night");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		File saved = new File(themes, "Blue steel Night.dwcl");
		List<String> lines = Files.readAllLines(saved.toPath());
		// One line per layer. The hour line carries the colour set above as alpha, red, green,
		// blue.
		assertEquals(7, lines.size());
		assertTrue(lines.contains("h1:255,0,0,255"));

		// Open applies each line's item and colour; carriage returns are dropped.
		try (FileWriter w = new FileWriter(new File(themes, "Aaa.dwcl"))) {
			w.write("b2:255,255,255,255\r\nh3:255,255,0,0\r\nnx:128,10,20,30\r\n");
		}
		screen.openClick(null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Theme names are listed in sorted order without the .dwcl ending, so Aaa comes first.
		assertEquals("Aaa", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		assertEquals("h3", field(screen, "hTag"));
		assertEquals("b2", field(screen, "bTag"));
		// A colour button's tag is its layer letter, "c", and the four numbers from the file. The
		// nx line still sets the nc colour.
		assertEquals("hc255,255,0,0", screen.findViewById(R.id.hcBut).getTag());
		assertEquals("nc128,10,20,30", screen.findViewById(R.id.ncBut).getTag());

		screen.delClick(null);
		list = ShadowAlertDialog.getLatestAlertDialog();
		// The saved theme sorts right after Aaa, at index 1.
		assertEquals("Blue steel Night", list.getListView().getAdapter().getItem(1));
		shadowOf(list).clickOnItem(1);
		// The negative button of the confirmation leaves the file in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(saved.exists());
		screen.delClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(saved.exists());
	}

	@Test
	@Config(shadows = HostShadow.class)
	public void okRendersTheClockImagesUpdatesTheWidgetAndReturnsOk() throws Exception {
		// The list is static and outlives earlier tests.
		HostShadow.deleted.clear();
		ActivityController<ClockConfMid> controller = open(ClockConfMid.class, 5);
		ClockConfMid screen = controller.get();
		screen.colorChanged(255, 255, 0, 0, "h1");
		screen.configOk(null);
		waitFor(30, screen::isFinishing);

		int size = screen.getResources().getDimensionPixelSize(R.dimen.widget_mid_size);
		// All four images are square at the mid widget size.
		for (String name : new String[] { "mdial", "mhour", "mmin", "msec" }) {
			Bitmap image = BitmapFactory.decodeFile(screen.getFilesDir() + "/" + name + ".png");
			assertEquals(size, image.getWidth());
			assertEquals(size, image.getHeight());
		}
		Bitmap hour = BitmapFactory.decodeFile(screen.getFilesDir() + "/mhour.png");
		// With the hour colour set to opaque red, a point above the centre lies on the hand and a
		// point three quarters down is fully transparent.
		assertEquals(Color.RED, hour.getPixel(size / 2, size / 3));
		assertEquals(0, Color.alpha(hour.getPixel(size / 2, size * 3 / 4)));
		Bitmap dial = BitmapFactory.decodeFile(screen.getFilesDir() + "/mdial.png");
		assertEquals(BitmapFactory.decodeResource(screen.getResources(), R.drawable.b1).getPixel(32, 32),
				dial.getPixel(size / 2, size / 2));

		// The first broadcast the application sent in this test is the widget update for id 5.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(ClockWidget.class.getName(), update.getComponent().getClassName());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertEquals(5, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		controller.pause().stop().destroy();
		// After OK the id stays with the widget, so destroying the screen gives nothing back to
		// the host.
		assertTrue(HostShadow.deleted.isEmpty());
	}

	/** Records the ids given back to the widget host, which Robolectric lets pass unseen. */
	@Implements(AppWidgetHost.class)
	public static class HostShadow extends ShadowAppWidgetHost {
		/**
		 * Static, so it is shared across tests. Each test that uses it clears it first.
		 */
		static List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			deleted.add(appWidgetId);
		}
	}

	@Test
	@Config(shadows = HostShadow.class)
	public void leavingWithoutOkGivesTheWidgetIdBack() {
		HostShadow.deleted.clear();
		// Turning the device rebuilds the screen for the same widget, which keeps its id.
		ActivityController<ClockConfMid> controller = open(ClockConfMid.class, 5);
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The recreation destroys the old instance, yet no id is given back at that point.
		controller.configurationChange(turned);
		assertTrue(HostShadow.deleted.isEmpty());
		controller.pause().stop().destroy();
		// A single 5 shows that only the final destroy, with no OK, returned the id.
		assertEquals(Arrays.asList(5), HostShadow.deleted);
	}
}
