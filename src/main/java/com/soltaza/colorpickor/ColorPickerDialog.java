/*
 * A dialog for picking a color from an initial "alpha,red,green,blue" string. The user can set it
 * with a hue bar, an alpha bar, a hex text field and an optional palette grid, and the result goes
 * to a ColList callback on OK or Clear. The current color lives in public static fields (a, r, g,
 * b, hsv, coInt) that every input path rewrites. Each path also pushes the hue into
 * ColorPickerAlpha.inCol and ColorPickerBox.locCol, clears their drawn flags and invalidates those
 * views. onCreate must run first, because it binds the views and parses the starting color that
 * the handlers rely on.
 */
package com.soltaza.colorpickor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaza.clockwurkx.R;

@SuppressLint("DefaultLocale")
public class ColorPickerDialog extends Dialog implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * Callback that receives alpha, red, green and blue on OK, or only the caller's tag on Clear.
	 */
	public interface ColList

	{
		public void colorChanged(int alpha, int red, int green, int blue,
				String tag);

		public void colorCleared(String tag);
	}
	private TextView hueText, alphaText;
	private Context context;
	private Button ok, cancel, clear;
	private String tag;
	private ColList listener;
	public static ImageView colorPreview;
	/**
	 * These are static, so every instance of this class shares one current color.
	 */
	public static int a, r, g, b;
	private String color, rHex, gHex, bHex, aHex, prevHex;
	public static SeekBar hueBar, alphaBar;
	private View colorBox;
	private static FrameLayout prevFrame;
	public static ImageView colorBoxOverlay;
	public static EditText colorHex;
	public static int coInt;
	private float tPerc; // Transparency Percent
	/**
	 * Holds hue, saturation and value of the current color; Color.RGBToHSV also writes into it as
	 * scratch output.
	 */
	public static float[] hsv = { 0, 0, 0 };
	/**
	 * Saturation and value stay at 1 and only the hue is replaced, so Color.HSVToColor on this
	 * array gives the fully saturated hue used for the color box.
	 */
	private float[] basehsv = { 360, 1, 1 };
	private String[] palItems;
	private GridView palGrid;
	/**
	 * Only the palette constructor sets this to true; onCreate uses it to choose between building
	 * the grid and collapsing the palette area.
	 */
	private boolean gridSet = false;

	/**
	 * color must hold at least four comma-separated decimal integers, which onCreate parses; the
	 * title feature is dropped here because that must happen before content is set.
	 */
	public ColorPickerDialog(Context context, ColList colorListener,
			String color, String Tag) {
		super(context);

		this.tag = Tag;
		this.listener = colorListener;
		this.color = color;
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Each palette entry must be a string Color.parseColor accepts, since a tap parses it
	 * directly.
	 */
	public ColorPickerDialog(Context context, ColList colorListener,
			String color, String Tag, String[] PalList) {
		super(context);
		this.tag = Tag;
		this.listener = colorListener;
		this.color = color;
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.palItems = PalList;
		gridSet = true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.colorpickor_cancel:
			this.cancel();
			break;
		case R.id.colorpickor_ok:
			// Alpha is taken from the alpha bar's progress, while red, green and blue come from
			// the static fields.
			listener.colorChanged(alphaBar.getProgress(), r, g,
					b, this.tag);
			dismiss();
			break;
		case R.id.colorpickor_clear:
			listener.colorCleared(this.tag);
			dismiss();
			break;
		}

	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.colorpickor);
		this.setTitle("Color Picker");
		hueBar = (SeekBar) findViewById(R.id.colorpickor_hue_bar);
		hueText = (TextView) findViewById(R.id.colorpickor_hue_text);
		alphaBar = (SeekBar) findViewById(R.id.colorpickor_alpha_bar);
		alphaText = (TextView) findViewById(R.id.colorpickor_alpha_text);
		ok = (Button) findViewById(R.id.colorpickor_ok);
		cancel = (Button) findViewById(R.id.colorpickor_cancel);
		clear = (Button) findViewById(R.id.colorpickor_clear);
		colorPreview = (ImageView) findViewById(R.id.colorpickor_preview);
		colorBox = findViewById(R.id.colorpickor_box);
		colorBoxOverlay = (ImageView) findViewById(R.id.colorpickor_box_overlay);
		colorHex = (EditText) findViewById(R.id.colorpickor_preview_hex);
		prevFrame = (FrameLayout) findViewById(R.id.colorpickor_preview_view);
		
		// Palette mode: a tap on an entry loads that entry as the current color.
		if (gridSet == true){
		palGrid = (GridView) findViewById(R.id.colorpickor_palette_grid);
		palGrid.setAdapter(new ColorPickerPaletteAdapter(getContext(),
				palItems));
		palGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				String tHex = palItems[position];
				tHex = tHex.toUpperCase();
				
				// An entry shorter than 8 characters, such as "#FF0000" (7), counts as opaque.
				// Otherwise non-hex characters are stripped and the first two digits give alpha,
				// so "#80FF0000" becomes "80FF0000" and a = 0x80 = 128.
				if (tHex.length() < 8 ) {
					a = 255;
				} else {
					tHex = tHex.replaceAll("[^a-fA-F0-9]+", "");
					a =  Integer
							.valueOf("" + tHex.charAt(0) + tHex.charAt(1), 16);
				}
				
				
				
				coInt = Color.parseColor(palItems[position]);
				r = Color.red(coInt);
				g = Color.green(coInt);
				b = Color.blue(coInt);
				Color.RGBToHSV(r, g, b, hsv);
				// The bar gets the color at full alpha, and clearing drawn makes ColorPickerAlpha
				// rebuild its gradient on the invalidate.
				int tmpCol = Color.HSVToColor(255, hsv);
				ColorPickerAlpha.inCol = tmpCol;
				ColorPickerAlpha.drawn = false;
				alphaBar.invalidate();
				basehsv[0] = hsv[0];
				ColorPickerBox.locCol = Color.HSVToColor(255, basehsv);
				ColorPickerBox.drawn = false;

				colorBox.invalidate();
				// If the value changes, this fires onProgressChanged, which rebuilds r, g and b
				// from the whole-degree hue and rewrites the hex text.
				hueBar.setProgress((int) hsv[0]);
				alphaBar.setProgress(a);
				colorPreview.setBackgroundColor(Color.argb(a,
						r, g, b));
			}
		});
		} else { 
			// With no palette, the palette container is emptied and sized 0×0 so it takes no
			// space.
			LinearLayout palBox = (LinearLayout) findViewById(R.id.colorpickor_palette_view);
			palBox.removeAllViews();
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, 0);
			palBox.setLayoutParams(buttonParams);
			
		}

		// For example, "255,0,128,255" gives a = 255, r = 0, g = 128 and b = 255.
		String[] colorVal = color.split(",");
		a = (Integer.parseInt(colorVal[0]));
		r = Integer.parseInt(colorVal[1]);
		g = Integer.parseInt(colorVal[2]);
		b = Integer.parseInt(colorVal[3]);

		Color.RGBToHSV(r, g, b, hsv);
		setHex();
		colorPreview.setBackgroundColor(Color.argb(a, r,
				g, b));

		hueBar.setOnSeekBarChangeListener(this);
		alphaBar.setOnSeekBarChangeListener(this);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		clear.setOnClickListener(this);

		// When the field gains focus its text is saved so invalid input can be rolled back; when
		// it loses focus the soft keyboard is hidden.
		colorHex.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					prevHex = colorHex.getText().toString();
				}
			}
		});

		colorHex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Boolean valid = false;
				String tHex = colorHex.getText().toString();
				String fHex = "";
				// For example, "#f0a" becomes "F0A"; any length other than 3, 4, 6 or 8 leaves
				// valid false.
				tHex = tHex.replaceAll("[^a-fA-F0-9]+", "").toUpperCase();

				// Each of the three digits is doubled, so "F0A" becomes "#FF00AA", which is
				// opaque.
				if (tHex.length() == 3) {
					valid = true;
					fHex = "#" + tHex.charAt(0) + tHex.charAt(0)
							+ tHex.charAt(1) + tHex.charAt(1) + tHex.charAt(2)
							+ tHex.charAt(2);
					a = 255;
					colorHex.setText(fHex);
				}
				// Each of the four digits is doubled, so "8F0A" becomes "#88FF00AA", with alpha
				// 0x88 = 136 taken from the first digit.
				if (tHex.length() == 4) {
					fHex = "#" + tHex.charAt(0) + tHex.charAt(0)
							+ tHex.charAt(1) + tHex.charAt(1) + tHex.charAt(2)
							+ tHex.charAt(2) + tHex.charAt(3) + tHex.charAt(3);
					
					colorHex.setText(fHex);
					a = Integer
							.valueOf("" + tHex.charAt(0) + tHex.charAt(0), 16);
					valid = true;
				}
				if (tHex.length() == 6) {
					valid = true;
					fHex = "#" + tHex;
					a = 255;
					colorHex.setText(tHex);
				}
				// Eight digits read as AARRGGBB, with alpha from the first pair.
				if (tHex.length() == 8) {
					valid = true;
					fHex = "#" + tHex;
					a = Integer
							.valueOf("" + tHex.charAt(0) + tHex.charAt(1), 16);
					colorHex.setText(tHex);
				}

				if (valid) {
					coInt = Color.parseColor(fHex);
					r = Color.red(coInt);
					g = Color.green(coInt);
					b = Color.blue(coInt);
					Color.RGBToHSV(r, g, b, hsv);
					int tmpCol = Color.HSVToColor(255, hsv);
					ColorPickerAlpha.inCol = tmpCol;
					ColorPickerAlpha.drawn = false;
					alphaBar.invalidate();
					basehsv[0] = hsv[0];
					ColorPickerBox.locCol = Color.HSVToColor(255, basehsv);
					ColorPickerBox.drawn = false;

					colorBox.invalidate();
					// A grey, which has no hue, puts the hue bar at 180.
					if ((int) hsv[0] == 0 && hsv[1] == 0) {
						hueBar.setProgress(180);
					} else {
						hueBar.setProgress((int) hsv[0]);
					}
					alphaBar.setProgress(a);
					
					colorPreview.setBackgroundColor(Color.argb(a,
							r, g, b));
				} else {
					Toast.makeText(context, "Invalid Hex: #" + tHex,
							Toast.LENGTH_SHORT).show();
					colorHex.setText(prevHex);
				}

				// Moving focus to the preview frame ends the edit and hides the keyboard through
				// the focus listener; returning true consumes the action.
				prevFrame.requestFocus();
				return true;

			}
		});

		// The starting hue at full alpha feeds both the alpha bar and the box.
		int aInt = (Color.HSVToColor(255, hsv));
		ColorPickerAlpha.inCol = aInt;
		ColorPickerBox.locCol = aInt;
		// Same rule as in the editor handler: a grey sets the bar to 180.
		if ((int) hsv[0] == 0 && hsv[1] == 0) {
			hueBar.setProgress(180);
		} else if ((int) hsv[0] == 0) {
			// A new bar already stands at 0, where setProgress fires no change.
			onProgressChanged(hueBar, 0, false);
		} else {
			hueBar.setProgress((int) hsv[0]);
		}
		// If a differs from the bar's current value, this runs the alpha case of
		// onProgressChanged.
		alphaBar.setProgress(a);
		this.setCancelable(true);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// The hue case keeps the current saturation and value and swaps in the bar's degree. For
		// example, r=255, g=0, b=0 at progress 120 gives HSV (120, 1, 1), so r=0, g=255, b=0.
		switch (seekBar.getId()) {
		case R.id.colorpickor_hue_bar:
			hueText.setText(Integer.toString((progress)) + "°");
			Color.RGBToHSV(r, g, b, hsv);
			hsv[0] = seekBar.getProgress();
			coInt = Color.HSVToColor(a, hsv);
			r = Color.red(coInt);
			g = Color.green(coInt);
			b = Color.blue(coInt);
			int tmpCol = Color.HSVToColor(255, hsv);
			ColorPickerAlpha.inCol = tmpCol;
			ColorPickerAlpha.drawn = false;
			alphaBar.invalidate();
			basehsv[0] = hsv[0];
			ColorPickerBox.locCol = Color.HSVToColor(255, basehsv);
			ColorPickerBox.drawn = false;

			colorBox.invalidate();
			setHex();
			clearFocus();
			break;
		case R.id.colorpickor_alpha_bar:
			// Alpha runs 0–255 and shows as a whole percent; for example, a = 128 gives 50.19,
			// shown as "50%". The color keeps its RGB and takes the new alpha.
			a = (seekBar.getProgress());
			tPerc = (a / 255.0f) * 100.0f;
			alphaText.setText(Integer.toString(((int) tPerc)) + "%");
			Color.RGBToHSV(r, g, b, hsv);
			coInt = Color.HSVToColor(a, hsv);
			setHex();
			clearFocus();
			break;
		}

		// Both cases set coInt first, so the preview shows the color with its alpha.
		colorPreview.setBackgroundColor(coInt);
	}

	/**
	 * Builds "#AARRGGBB" with each part padded to two uppercase digits; for example, a=255, r=10,
	 * g=0, b=200 gives "#FF0A00C8".
	 */
	private void setHex() {
		aHex = (Integer.toHexString(a).toUpperCase());
		if (aHex.length() == 1) {
			aHex = "0" + aHex;
		}
		rHex = (Integer.toHexString(r).toUpperCase());
		if (rHex.length() == 1) {
			rHex = "0" + rHex;
		}
		gHex = (Integer.toHexString(g).toUpperCase());
		if (gHex.length() == 1) {
			gHex = "0" + gHex;
		}
		bHex = (Integer.toHexString(b).toUpperCase());
		if (bHex.length() == 1) {
			bHex = "0" + bHex;
		}
		colorHex.setText("#" + aHex + rHex + gHex + bHex);
	}

	/**
	 * This is static, so other classes can pull focus off the hex field; it needs onCreate to have
	 * set prevFrame first.
	 */
	public static void clearFocus() {
		prevFrame.requestFocus();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
