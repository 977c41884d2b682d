/*
 * Tests the colour picker that ClockConfMid opens from the hour layer's colour button. Each test
 * opens a fresh screen for widget 5. Results are read from the dialog's static a, r, g and b
 * fields, which a later dialog may overwrite. hexAfter types into the hex field and reports those
 * fields. boxShown draws the colour box and returns its image, and touchBox presses it at a point.
 */
package com.soltaza.clockwurkx;

import static com.soltaza.clockwurkx.ClockConfTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltaza.colorpickor.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	private ClockConfMid screen;

	@Before
	public void openScreen() {
		// The screen is opened here without ClockConfTest's setup, so the choreographer is paused
		// here too.
		ShadowChoreographer.setPaused(true);
		screen = ClockConfTest.open(ClockConfMid.class, 5).get();
	}

	/** Opens the picker through the hour layer's colour button. */
	private ColorPickerDialog pick() {
		screen.findViewById(R.id.hcBut).performClick();
		idle();
		// The cast assumes the picker is the last dialog shown.
		return (ColorPickerDialog) ShadowDialog.getLatestDialog();
	}

	private static String hexAfter(ColorPickerDialog picker, String typed) {
		EditText hex = (EditText) picker.findViewById(R.id.colorpickor_preview_hex);
		hex.setText(typed);
		hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The result is alpha first: "#f0a" gives 255,255,0,170, each digit doubled so that a
		// becomes aa, or 170, and full alpha is added. In "8F0A" the first digit is alpha, so 88
		// gives 136.
		return ColorPickerDialog.a + "," + ColorPickerDialog.r + "," + ColorPickerDialog.g + ","
				+ ColorPickerDialog.b;
	}

	/** Draws the picker's colour box as the screen would and returns the image it shows. */
	private static Bitmap boxShown(ColorPickerDialog picker) {
		View box = picker.findViewById(R.id.colorpickor_box);
		box.draw(new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(),
				Bitmap.Config.ARGB_8888)));
		// The background is read after the draw and must then be a BitmapDrawable.
		return ((BitmapDrawable) box.getBackground()).getBitmap();
	}

	private static void touchBox(ColorPickerDialog picker, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN is enough for the box to pick a colour.
		picker.findViewById(R.id.colorpickor_box).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void aPaletteColourTintsTheLayerAndClearResetsIt() {
		ImageView hour = (ImageView) screen.findViewById(R.id.img_h);
		View button = screen.findViewById(R.id.hcBut);
		ColorPickerDialog picker = pick();
		GridView palette = (GridView) picker.findViewById(R.id.colorpickor_palette_grid);
		// Cell 14 of the palette is #FF4444, after the seven layer colours and seven others.
		palette.performItemClick(null, 14, 14);
		picker.findViewById(R.id.colorpickor_ok).performClick();
		int chosen = Color.rgb(255, 68, 68);
		assertEquals("hc255,255,68,68", button.getTag());
		// The layer is tinted by multiplying with the chosen colour, not by replacing it.
		assertEquals(new PorterDuffColorFilter(chosen, PorterDuff.Mode.MULTIPLY), hour.getColorFilter());

		// Cancel changes nothing.
		picker = pick();
		((GridView) picker.findViewById(R.id.colorpickor_palette_grid)).performItemClick(null, 7, 7);
		picker.findViewById(R.id.colorpickor_cancel).performClick();
		assertEquals("hc255,255,68,68", button.getTag());

		pick().findViewById(R.id.colorpickor_clear).performClick();
		// Clear sets opaque white and removes the tint entirely.
		assertEquals("hc255,255,255,255", button.getTag());
		assertNull(hour.getColorFilter());
	}

	@Test
	public void theHexFieldTakesThreeFourSixAndEightDigits() {
		ColorPickerDialog picker = pick();
		assertEquals("255,255,0,170", hexAfter(picker, "#f0a"));
		assertEquals("136,255,0,170", hexAfter(picker, "8F0A"));
		assertEquals("255,0,255,0", hexAfter(picker, "00ff00"));
		assertEquals("128,255,0,0", hexAfter(picker, "80FF0000"));

		EditText hex = (EditText) picker.findViewById(R.id.colorpickor_preview_hex);
		hex.requestFocus();
		String before = hex.getText().toString();
		hexAfter(picker, "12345");
		// Five digits fit none of the accepted lengths, so a toast names the text and the field
		// goes back to its earlier text.
		assertEquals("Invalid Hex: #12345", ShadowToast.getTextOfLatestToast());
		assertEquals(before, hex.getText().toString());
	}

	@Test
	public void theBoxPicksItsPixelAndTheHueBarKeepsSaturationAndValue() {
		ColorPickerDialog picker = pick();
		SeekBar alpha = (SeekBar) picker.findViewById(R.id.colorpickor_alpha_bar);
		alpha.setProgress(100);
		Bitmap shown = boxShown(picker);
		// A touch beyond the box is taken at its nearest edge.
		touchBox(picker, shown.getWidth() + 50, shown.getHeight() / 2);
		// The nearest edge is the last column, x = width - 1. The alpha bar's 100 is combined with
		// the colour under the touch.
		int pixel = shown.getPixel(shown.getWidth() - 1, shown.getHeight() / 2);
		assertEquals(Color.argb(100, Color.red(pixel), Color.green(pixel), Color.blue(pixel)),
				Color.argb(ColorPickerDialog.a, ColorPickerDialog.r, ColorPickerDialog.g,
						ColorPickerDialog.b));

		// #804020 has red 128, green 64 and blue 32. Its value is 128/255 and its saturation is
		// (128 - 32) / 128 = 0.75, which the hue change must keep.
		hexAfter(picker, "#804020");
		((SeekBar) picker.findViewById(R.id.colorpickor_hue_bar)).setProgress(200);
		float[] hsv = new float[3];
		Color.RGBToHSV(ColorPickerDialog.r, ColorPickerDialog.g, ColorPickerDialog.b, hsv);
		assertEquals(200, hsv[0], 1);
		assertEquals(0.75f, hsv[1], 0.01);
		assertEquals(128 / 255f, hsv[2], 0.01);
	}

	@Test
	public void aPickerReopenedOnARedLayerDrawsARedBoxThatPicks() {
		ColorPickerDialog picker = pick();
		((GridView) picker.findViewById(R.id.colorpickor_palette_grid)).performItemClick(null, 14, 14);
		boxShown(picker);
		picker.findViewById(R.id.colorpickor_ok).performClick();

		picker = pick();
		// #FF4444 has equal green and blue, so its hue is 0 and the reopened picker starts there.
		assertEquals("0°", ((TextView) picker.findViewById(R.id.colorpickor_hue_text)).getText().toString());
		Bitmap shown = boxShown(picker);
		int x = shown.getWidth() - 1, y = shown.getHeight() / 4;
		touchBox(picker, x, y);
		int pixel = shown.getPixel(x, y);
		assertEquals(Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel)),
				Color.rgb(ColorPickerDialog.r, ColorPickerDialog.g, ColorPickerDialog.b));
		// The box is built from the pure hue: red, with green and blue equal and well below it.
		assertEquals(ColorPickerDialog.g, ColorPickerDialog.b);
		assertTrue(ColorPickerDialog.r > ColorPickerDialog.g + 100);
	}
}
