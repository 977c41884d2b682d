/*
 * Tests the online gallery screens against a ThemeServer started on a fresh temporary data folder
 * before each test and stopped after it. In that folder, each developer has a subfolder named by
 * the hex hash of an account name, holding a dev name, numbered .png and .dwcl files and sometimes
 * custom images. A top-level themes file indexes them. The helpers write that layout, make solid
 * PNGs, read a URL as text and open the upload screen ready to send. The tests cover sharing from
 * the configuration screen, uploading and its refusals, the Top and New lists, image caching and
 * downloading a theme.
 */
package com.soltaza.clockwurkx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	/**
	 * The account name whose hash names the developer folder on the server.
	 */
	private static final String EMAIL = "clock.fan@gmail.com";
	/**
	 * A lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long.
	 */
	private static final String HASH = sha256(EMAIL);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File data;
	private ThemeServer server;

	@Before
	public void startServer() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new folder per test, so nothing written by one test is seen by the next.
		data = folder.newFolder("server");
		server = ThemeServer.start(data);
	}

	@After
	public void stopServer() {
		// Tests that stop the server mid-way assign a new one to server before they end.
		server.stop();
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x on a byte prints it as two unsigned hex digits, for example -1 as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can run in a static field initialiser.
			throw new AssertionError(e);
		}
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static byte[] png(int color) throws Exception {
		// A 40 by 40 square of one colour. The image loader test expects sample size 2 to halve
		// the width to 20.
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A data folder with the given themes of one developer, oldest first. */
	private void themes(String... names) throws Exception {
		File dir = new File(data, HASH);
		dir.mkdirs();
		Files.write(new File(dir, "dev").toPath(), "Clocksmith".getBytes(StandardCharsets.UTF_8));
		StringBuilder index = new StringBuilder();
		for (int i = 1; i <= names.length; i++) {
			// For themes("Sunrise", "Night"), the index has one line per theme: the hash,
			// "/1::Sunrise", and then the hash, "/2::Night".
			index.append(HASH + "/" + i + "::" + names[i - 1] + "\n");
			// Theme i is red at 40 * i, so the first thumbnail reads rgb(40, 0, 0).
			Files.write(new File(dir, i + ".png").toPath(), png(Color.rgb(40 * i, 0, 0)));
			Files.write(new File(dir, i + ".dwcl").toPath(), ("b" + i + ":255,255,255,255\nh" + i
					+ ":255,255,0,0\n").getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(data, "themes").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Button uploadScreen() throws Exception {
		// An account of the Google type. withoutAGoogleAccountTheUploadTabCloses shows that
		// another type closes the tab.
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		Files.write(new File(app.getFilesDir(), "upload.png").toPath(), png(Color.BLUE));
		Files.write(new File(app.getFilesDir(), "temptheme.dwcl").toPath(),
				"b1:255,255,255,255\n".getBytes(StandardCharsets.UTF_8));
		Activity screen = Robolectric.buildActivity(OnlineUpload.class).setup().get();
		Button upload = (Button) screen.findViewById(R.id.Upload);
		// Upload starts disabled, and the test waits up to 10 s for the screen to enable it.
		ClockConfTest.waitFor(10, upload::isEnabled);
		return upload;
	}

	@Test
	public void shareRendersTheThemeAndOpensTheGalleryWhichCleansUp() throws Exception {
		ClockConfMid screen = ClockConfTest.open(ClockConfMid.class, 5).get();
		screen.shareClick(null);
		ClockConfTest.waitFor(10, () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent online = shadowOf(screen).getNextStartedActivity();
		assertEquals(OnlineActivity.class.getName(), online.getComponent().getClassName());

		File image = new File(app.getFilesDir(), "upload.png");
		Bitmap shared = BitmapFactory.decodeFile(image.getPath());
		// The shared image is 420 px wide, with its centre near x = 210.
		assertEquals(420, shared.getWidth());
		// The hour hand is turned to three o'clock over the dark background.
		assertEquals(Color.WHITE, shared.getPixel(270, 210));
		// Left of centre, at x = 150, the dial shows the b1 drawable.
		assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.b1).getPixel(32, 32),
				shared.getPixel(150, 210));
		File theme = new File(app.getFilesDir(), "temptheme.dwcl");
		// The temporary theme has one line per layer, like a saved one.
		assertEquals(7, Files.readAllLines(theme.toPath()).size());

		ActivityController<OnlineActivity> gallery = Robolectric.buildActivity(OnlineActivity.class, online).setup();
		ShadowTabHost tabs = shadowOf(gallery.get().getTabHost());
		assertEquals("Upload", tabs.getCurrentTabSpec().getTag());
		assertEquals(OnlineTop.class.getName(), shadowOf(tabs.getSpecByTag("Top")).getContentAsIntent()
				.getComponent().getClassName());
		assertEquals(OnlineNew.class.getName(), shadowOf(tabs.getSpecByTag("New")).getContentAsIntent()
				.getComponent().getClassName());
		gallery.pause();
		// Pausing the gallery deletes both temporary files.
		assertFalse(image.exists());
		assertFalse(theme.exists());
	}

	@Test
	public void uploadSendsTheThemeOfANewUserAndTheStubListsIt() throws Exception {
		Button upload = uploadScreen();
		Activity screen = (Activity) upload.getContext();
		// The account has no developer yet, so a new-user toast appears and the developer name
		// starts as Anon.
		assertTrue(ClockConfTest.toasts().contains(app.getString(R.string.new_user)));
		assertEquals("Anon", ((EditText) screen.findViewById(R.id.devText)).getText().toString());
		((EditText) screen.findViewById(R.id.nameText)).setText("blue steel");
		upload.performClick();
		// Success is reported by a toast, and the Upload button stays disabled afterwards.
		ClockConfTest.waitFor(10, () -> ClockConfTest.toasts().stream().anyMatch(t -> t.contains("SUCCESS")));
		assertFalse(upload.isEnabled());

		// The New listing gives the image's address, the name with each word capitalised and the
		// developer, joined by "::".
		assertEquals("http://themes.example/clockwurkx/themes/" + HASH + "/1.png::Blue Steel::Anon\n",
				get("http://themes.example/clockwurkx/themes/new"));
		// The server keeps a byte-for-byte copy of the uploaded image as theme 1.
		assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "upload.png").toPath()),
				Files.readAllBytes(new File(data, HASH + "/1.png").toPath()));
		assertEquals("b1:255,255,255,255\n", get("http://themes.example/clockwurkx/themes/" + HASH + "/1.dwcl"));
		assertEquals(EMAIL, new String(Files.readAllBytes(new File(data, HASH + "/email").toPath()),
				StandardCharsets.UTF_8).trim());
	}

	@Test
	public void uploadRefusals() throws Exception {
		Button upload = uploadScreen();
		Activity screen = (Activity) upload.getContext();
		upload.performClick();
		assertTrue(ClockConfTest.toasts().contains(app.getString(R.string.enter_name)));
		((EditText) screen.findViewById(R.id.nameText)).setText("dusk");
		((EditText) screen.findViewById(R.id.devText)).setText("");
		upload.performClick();
		assertTrue(ClockConfTest.toasts().contains(app.getString(R.string.enter_dev)));
		// Gives any background send time to reach the server before the check that no index was
		// written.
		Thread.sleep(200);
		assertFalse(new File(data, "themes").exists());

		// A null active network means no connection, and the upload screen then closes with a
		// toast.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(Robolectric.buildActivity(OnlineUpload.class).setup().get().isFinishing());
		assertTrue(ClockConfTest.toasts().contains(app.getString(R.string.no_network)));
	}

	@Test
	public void aFailedUploadEndsItsWaitAndCanBeSentAgain() throws Exception {
		Button upload = uploadScreen();
		((EditText) ((Activity) upload.getContext()).findViewById(R.id.nameText)).setText("dusk");
		server.stop();
		upload.performClick();
		ClockConfTest.waitFor(10, () -> ClockConfTest.toasts().stream().anyMatch(t -> t.startsWith("ERROR:")));
		// The wait dialog is the latest one shown and must be hidden after the error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A new server on the same data lets the second click succeed.
		server = ThemeServer.start(data);
		upload.performClick();
		ClockConfTest.waitFor(10, () -> ClockConfTest.toasts().stream().anyMatch(t -> t.contains("SUCCESS")));
	}

	@Test
	public void withoutAGoogleAccountTheUploadTabCloses() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.org", "org.example"));
		assertTrue(Robolectric.buildActivity(OnlineUpload.class).setup().get().isFinishing());
		assertTrue(ClockConfTest.toasts().contains(app.getString(R.string.account_failed)));
	}

	@Test
	public void topListsThemesWithThumbnailsAndATapAppliesOneWithItsCustomImages() throws Exception {
		themes("Sunrise", "Night");
		File dir = new File(data, HASH);
		// Thirteen lines: the seven layers, five custom images and one that points outside.
		String theme = "b2:255,255,255,255\nd1:255,255,255,255\nn1:255,255,255,255\nh3:255,255,0,0\n"
				+ "m1:255,255,255,255\ns1:255,255,255,255\nrx:255,255,255,255\n";
		String custom = null;
		for (int i = 1; i <= 5; i++) {
			custom = "c" + i + "_" + HASH + "_face.png";
			Files.write(new File(dir, custom).toPath(), png(Color.GREEN));
			theme += custom + ":255,255,255,255\n";
		}
		Files.write(new File(dir, "1.dwcl").toPath(), (theme + "cb_" + HASH
				+ "/../../../outside.png:255,255,255,255\n").getBytes(StandardCharsets.UTF_8));
		File web = new File(Environment.getExternalStorageDirectory(), ".ClockWurkxPro/web");
		web.mkdirs();
		ActivityController<ClockConfMid> config = ClockConfTest.open(ClockConfMid.class, 5);
		// The screen stays paused while the theme is downloaded, and resuming it later applies the
		// theme.
		config.pause();

		OnlineTop top = Robolectric.buildActivity(OnlineTop.class).setup().get();
		LinearLayout list = (LinearLayout) top.findViewById(R.id.topScroller);
		// Each theme adds three children, in order the thumbnail, the name and the "by" developer
		// line, so two themes give six.
		ClockConfTest.waitFor(10, () -> list.getChildCount() == 6);
		assertEquals("Sunrise", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("by Clocksmith", ((TextView) list.getChildAt(2)).getText().toString());
		assertEquals("Night", ((TextView) list.getChildAt(4)).getText().toString());
		ImageView thumb = (ImageView) list.getChildAt(0);
		// A thumbnail fetched over the network arrives as a fade, whose second layer holds the
		// image.
		ClockConfTest.waitFor(10, () -> thumb.getDrawable() instanceof TransitionDrawable);
		Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) thumb.getDrawable()).getDrawable(1)).getBitmap();
		assertEquals(Color.rgb(40, 0, 0), shown.getPixel(5, 5));

		thumb.performClick();
		ClockConfTest.waitFor(10, top::isFinishing);
		// The custom images are copied into the web folder under their own names.
		assertArrayEquals(png(Color.GREEN), Files.readAllBytes(new File(web, custom).toPath()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.png").exists());

		config.resume();
		ClockConfTest.idle();
		assertEquals("b2", ClockConfTest.field(config.get(), "bTag"));
		assertEquals("hc255,255,0,0", config.get().findViewById(R.id.hcBut).getTag());
		// The downloaded theme file is removed once the resumed screen has applied it.
		assertFalse(new File(app.getFilesDir(), "downtheme.dwcl").exists());
	}

	@Test
	public void imageLoaderKeepsFilesAndKeysItsMemoryBySampleSize() throws Exception {
		themes("Sunrise");
		String url = "http://themes.example/clockwurkx/themes/" + HASH + "/1.png";
		ImageLoader loader = new ImageLoader(app, 1);
		// The memory cache is static, so it is emptied first so the first display goes to the
		// network.
		ImageLoader.clearMemory();
		ImageView first = new ImageView(app);
		loader.DisplayImage(url, first);
		ClockConfTest.waitFor(10, () -> first.getDrawable() instanceof TransitionDrawable);
		// From memory the bitmap is shown at once, with no transition.
		ImageView again = new ImageView(app);
		loader.DisplayImage(url, again);
		ClockConfTest.waitFor(10, () -> again.getDrawable() != null);
		// Shown from memory, the image is set directly as a BitmapDrawable, with no fade.
		assertTrue(again.getDrawable() instanceof BitmapDrawable);

		// Another sample size misses the memory cache and decodes the cached file.
		server.stop();
		ImageView half = new ImageView(app);
		new ImageLoader(app, 2).DisplayImage(url, half);
		ClockConfTest.waitFor(10, () -> half.getDrawable() instanceof TransitionDrawable);
		// With the server stopped, sample size 2 must decode the file cached on disk, and the 40
		// px image comes out 20 px wide.
		assertEquals(20, ((BitmapDrawable) ((TransitionDrawable) half.getDrawable()).getDrawable(1))
				.getBitmap().getWidth());
		// Restarted so that stopServer has a running server to stop.
		server = ThemeServer.start(data);
	}

	@Test
	public void newListsTheNewestFirstUpToViewMaxAndATapDownloadsIt() throws Exception {
		themes("Sunrise", "Noon", "Night");
		// viewMax 2 limits the list to the two newest of the three themes.
		app.getSharedPreferences("Settings", 0).edit().putInt("viewMax", 2).commit();
		OnlineNew screen = Robolectric.buildActivity(OnlineNew.class).setup().get();
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.newScroller);
		ClockConfTest.waitFor(10, () -> list.getChildCount() == 6);
		// Newest first: Night, theme 3, is at child 1 and Noon, theme 2, at child 4.
		assertEquals("Night", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("Noon", ((TextView) list.getChildAt(4)).getText().toString());

		list.getChildAt(0).performClick();
		ClockConfTest.waitFor(10, screen::isFinishing);
		// The tapped theme's file is downloaded byte for byte as downtheme.dwcl.
		assertArrayEquals(Files.readAllBytes(new File(data, HASH + "/3.dwcl").toPath()),
				Files.readAllBytes(new File(app.getFilesDir(), "downtheme.dwcl").toPath()));
	}

	@Test
	public void aBlankLineInTheListIsPassedOver() {
		OnlineNew screen = Robolectric.buildActivity(OnlineNew.class).setup().get();
		// An inner task bound to this screen. Its result fields are set directly so that
		// onPostExecute runs without a server.
		OnlineNew.getNewTask answer = screen.new getNewTask();
		answer.isok = true;
		// The task turns the lines newest first, so an answer's closing blank line comes first.
		answer.inString = "\nhttp://themes.example/clockwurkx/themes/" + HASH + "/1.png::Dusk::Anon\n";
		answer.onPostExecute(null);
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.newScroller);
		// The blank line adds nothing, so Dusk's name is the second child, after its thumbnail.
		assertEquals("Dusk", ((TextView) list.getChildAt(1)).getText().toString());
	}
}
