/*
 * Lets the user build a clock widget from seven image layers, keyed by the letters b, d, n, h, m,
 * s and r. Each layer is picked from numbered drawables and tinted with a multiply colour filter,
 * and a live preview shows the result with the h and s views spinning. Each layer's state is a tag
 * field (letter plus item number, or 'x' for empty) and a colour field ('a,r,g,b'); choiceClick,
 * colorChanged and colorCleared keep those fields and the preview views in step. A theme is the
 * seven pairs written as 'tag:colour' lines in a .dwcl file: saveTheme and shareTheme write them,
 * and openDialog and onResume read them back through readFile. Confirming renders the layers on a
 * worker thread into PNG files prefixed by SIZE, then configFinish stores the launch choice,
 * broadcasts a widget update and finishes; leaving without confirming frees the widget id in
 * onDestroy.
 */
package com.soltaza.clockwurkx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaza.colorpickor.ColorPickerDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the colour picker callbacks colorChanged and colorCleared, and the scroll callback
 * scrollerMove. SIZE is dereferenced in initPrefs during onCreate, so it must be non-null by then;
 * DRAWSIZE, PREVSIZE and ITEMSIZE get no value in this class except the tall-size case in
 * initPrefs.
 */
public abstract class ClockConfBase extends Activity implements ColorPickerDialog.ColList,
		dScrollView.ScrollViewListener {

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initPrefs comes first because it fills dDir and iDir, which diagLaunch and checkSD read,
		// and sets the default tags and colours.
		initPrefs();
		diagLaunch();
		// The app list is gathered on its own thread, and appDialog lists only what that thread
		// has published so far.
		new loadApps().start();
		// checkSD may move eDir and tDir to internal storage. It sets nuRun when the ClockWurkx
		// folder had to be created, and only then are the bundled themes copied into tDir.
		checkSD();
		if (nuRun == true) {
			loadAssets(this);
		}

		setContentView(R.layout.config);
		// launchView looks up views from the config layout, so it has to follow setContentView.
		launchView();
		// Find the widget id from the intent..
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				0);
		// If they gave us an intent without the widget id, just bail.
		if (widgetId == 0) {
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The private files dir is checked on every resume for downtheme.dwcl; when present it is
		// applied and then deleted, so it takes effect once.
		String ItFile = getFilesDir().getPath() + "/" + "downtheme" + FTYPE;
		File f = new File(ItFile);
		if (f.exists()) {
			try {
				String[] iLine = readFile(ItFile);
				for (String line : iLine) {
					if (line != null) {
						// Each line is tag:a,r,g,b. For example, 'h3:255,0,128,255' selects hour
						// image h3 and tints it with alpha 255, red 0, green 128 and blue 255.
						String[] parts = (line.split(":"));
						String[] nums = (parts[1].split("\\,"));
						// parts[0] is the whole tag: choiceClick uses it as the drawable name,
						// while colorChanged uses only its first letter to pick the layer.
						choiceClick(parts[0]);
						colorChanged(Integer.parseInt(nums[0]),
								Integer.parseInt(nums[1]),
								Integer.parseInt(nums[2]),
								Integer.parseInt(nums[3]), parts[0]);
					}
				}
			} catch (IOException e) {
			}
			// Reached even when reading threw IOException, so an unreadable file is not retried on
			// the next resume.
			f.delete();
		}

	}

	private void launchView() {
		// The scroll view reports which layer page is showing by calling scrollerMove with an
		// index.
		scroller = (dScrollView)this.findViewById(R.id.dView);
		 scroller.setScrollViewListener(this);
		BakImg = (ImageView) this.findViewById(R.id.img_b);
		HourImg = (ImageView) this.findViewById(R.id.img_h);
		MinImg = (ImageView) this.findViewById(R.id.img_m);
		SecImg = (ImageView) this.findViewById(R.id.img_s);
		DialImg = (ImageView) this.findViewById(R.id.img_d);
		NumImg = (ImageView) this.findViewById(R.id.img_n);
		RimImg = (ImageView) this.findViewById(R.id.img_r);
		// One Animation field is reused: hanim drives the h view and sanim the s view, while the m
		// view gets no animation here.
		rotation = AnimationUtils.loadAnimation(this, R.anim.hanim);
		HourImg.startAnimation(rotation);
		rotation = AnimationUtils.loadAnimation(this, R.anim.sanim);
		SecImg.startAnimation(rotation);
		// Only the b strip is filled at start; scrollerMove swaps in the other strips later.
		loadView("bxScrollView");
		// These set the starting preview. The d and n views keep their layout images, while dTag
		// and nTag stay 'dx' and 'nx' from initPrefs.
		choiceClick("b1");
		choiceClick("m1");
		choiceClick("h1");
		choiceClick("s1");
		choiceClick("rx");
	};

	private void removeWidget(int appWidgetId) {
		// Get the id object for our widget, and deallocated it allocated
		// in the widget picker.
		AppWidgetHost host = new AppWidgetHost(this, 1);
		host.deleteAppWidgetId(appWidgetId);
	}

	/**
	 * The first character picks the layer and the second marks 'x' for an empty slot, so tag
	 * needs at least two characters. An unknown drawable gives id 0. Decoding then yields no
	 * bitmap and scaling throws, so the catch shows the "x" image and stores the tag as layer
	 * letter plus "x".
	 */
	private void choiceClick(String tag) {
		Bitmap bitmapOrig;
		// For 'h3', subTag is '3' and iniTag is 'h'. For 'rx', subTag is 'x', so the shared 'x'
		// drawable is shown.
		String subTag = tag.substring(1, 2);
		String iniTag = tag.substring(0, 1);
		int resIcon = 0;
		if (subTag.equals("x")) {
			resIcon = super.getResources().getIdentifier("x", "drawable",
					getPackageName());
		} else {
			resIcon = super.getResources().getIdentifier(tag, "drawable",
					getPackageName());
		}
		try {
			bitmapOrig = BitmapFactory.decodeResource(getResources(), resIcon);
			// Scaled to a PREVSIZE square so every layer lines up in the preview stack.
			bitmapOrig = Bitmap.createScaledBitmap(bitmapOrig, PREVSIZE,
					PREVSIZE, false);
		} catch (Exception e) {
			resIcon = super.getResources().getIdentifier("x", "drawable",
					getPackageName());
			bitmapOrig = BitmapFactory.decodeResource(getResources(), resIcon);
			bitmapOrig = Bitmap.createScaledBitmap(bitmapOrig, PREVSIZE,
					PREVSIZE, false);
			tag = iniTag + "x";
		}
		// Plain ifs keyed on the first letter: exactly one matches for the seven layer letters,
		// and any other letter changes no view and no tag.
		if (tag.startsWith("b")) {
			BakImg.setImageBitmap(bitmapOrig);
			bTag = tag;
		}
		if (tag.startsWith("h")) {
			// A freshly loaded animation is started so the new hour image spins like the one
			// launchView set up.
			rotation = AnimationUtils.loadAnimation(this, R.anim.hanim);
			HourImg.setImageBitmap(bitmapOrig);
			HourImg.startAnimation(rotation);
			hTag = tag;
		}
		if (tag.startsWith("m")) {
			MinImg.setImageBitmap(bitmapOrig);
			mTag = tag;
		}
		if (tag.startsWith("s")) {
			rotation = AnimationUtils.loadAnimation(this, R.anim.sanim);
			SecImg.setImageBitmap(bitmapOrig);
			SecImg.startAnimation(rotation);
			sTag = tag;
		}
		if (tag.startsWith("d")) {
			DialImg.setImageBitmap(bitmapOrig);
			dTag = tag;
		}
		if (tag.startsWith("n")) {
			NumImg.setImageBitmap(bitmapOrig);
			nTag = tag;
		}
		if (tag.startsWith("r")) {
			RimImg.setImageBitmap(bitmapOrig);
			rTag = tag;
		}
	}

	public void configOk(View view) {
		// The top pane is emptied before the worker starts; its id is looked up by name.
		int id = getResources().getIdentifier("topPane", "id", getPackageName());
		LinearLayout tempView = (LinearLayout) findViewById(id);
		tempView.removeAllViews();
		custToast(getString(R.string.noti_creating), 2);
		// configThread renders off the UI thread and ends by calling configFinish, which therefore
		// also runs on that worker thread.
		new configThread().start();
	}

	private void configFinish() {
		// Set before finish so that onDestroy keeps the widget id.
		configured = true;
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Intent firstUpdate;
		// SIZE 'h' picks the tall provider and its preference key; any other value falls back to
		// the mid-size pair, so each widget size keeps one stored app choice.
		if (SIZE.equals("h")){
			editor.putString("hiAppClick", appClick);
			firstUpdate = new Intent(this, ClockWidHigh.class);
		} else{
			editor.putString("midAppClick", appClick);
			firstUpdate = new Intent(this, ClockWidget.class);
		}
		editor.commit();
		// The broadcast asks the chosen provider to update this widget id at once, and the same
		// intent returned with RESULT_OK tells the widget host the setup succeeded.
		firstUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		firstUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		this.sendBroadcast(firstUpdate);
		setResult(RESULT_OK, firstUpdate);
		finish();
	}

	@Override
	public void scrollerMove(dScrollView scrollView, int layerid) {
		// All seven strips are emptied first, so only one strip holds decoded bitmaps at a time.
		// layerid follows the order of laylist: 0 for b through 6 for r.
		custDiag("Loading View...");
		String[] laylist = { "bxScrollView", "dxScrollView", "nxScrollView",
				"hScrollView", "mScrollView", "sScrollView", "rxScrollView" };
		for (String layer : laylist) {
			int id = getResources().getIdentifier(layer, "id", getPackageName());
			LinearLayout tempView = (LinearLayout) findViewById(id);
			tempView.removeAllViews();
		}
		switch (layerid) {
		case 0:
			loadView("bxScrollView");
			break;
		case 1:
			loadView("dxScrollView");
			break;
		case 2:
			loadView("nxScrollView");
			break;
		case 3:
			loadView("hScrollView");
			break;
		case 4:
			loadView("mScrollView");
			break;
		case 5:
			loadView("sScrollView");
			break;
		case 6:
			loadView("rxScrollView");
			break;
		// Any other layerid leaves every strip empty.
		default:
			break;
		}
		waitDialog.dismiss();
	}

	private void loadView(String name) {

		// name is a strip id such as 'bxScrollView': its first letter is the layer, and a second
		// letter 'x' marks a layer that may be left empty.
		final int id = getResources().getIdentifier(name, "id",
				getPackageName());
		LinearLayout topLinearLayout = (LinearLayout) findViewById(id);

		String sid = name.substring(0, 1);
		String nat = name.substring(1, 2);

		boolean na=false;
		if (nat.equals("x")){
			na=true;
		}
		
		// Loads drawables sid1, sid2 and so on through reflection on R.drawable, up to MAXITEMS.
		// The first missing name throws, and the catch ends the loop; for example, with h1 to h5
		// present the h strip gets five buttons.
		for (int i = 1; i < MAXITEMS + 1; i++) {
			final String ssid = sid + i;
			try {
				int drawableId = R.drawable.class.getField(ssid).getInt(null);

				ImageButton imageView = new ImageButton(this);

				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						ITEMSIZE, ITEMSIZE);
				buttonParams.setMargins(0, 0, 0, 0);
				buttonParams.gravity = Gravity.CENTER;

				imageView.setLayoutParams(buttonParams);

				Bitmap tmpBit = BitmapFactory.decodeResource(getResources(),
						drawableId);
				Bitmap bitmapOrig = Bitmap.createScaledBitmap(tmpBit, ITEMSIZE,
						ITEMSIZE, false);

				imageView.setPadding(0, 0, 0, 0);
				imageView.setAdjustViewBounds(true);
				imageView.setBackgroundResource(R.drawable.abackdef);
				imageView.setImageBitmap(bitmapOrig);

				topLinearLayout.addView(imageView);
				// ssid is fixed per pass, so each button applies its own tag.
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						choiceClick(ssid);
					}
				});
			} catch (Exception e) {
				// On layers that may be empty, a button with the 'x' drawable is appended after
				// the last item found, and it sets the tag to the layer letter plus 'x'. If all
				// twelve names exist the loop ends without an exception, so no such button is
				// added.
				if (na == true){
				ImageButton imageView = new ImageButton(this);
				final String tsid = sid +"x";
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonParams.setMargins(0, 0, 0, 0);
				buttonParams.gravity = Gravity.CENTER;

				imageView.setLayoutParams(buttonParams);

				imageView.setPadding(0, 0, 0, 0);
				imageView.setAdjustViewBounds(true);
				imageView.setBackgroundResource(R.drawable.abackna);
				imageView.setImageResource(R.drawable.x);
				topLinearLayout.addView(imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						choiceClick(tsid);
					}
				});
				}
				// The break also runs when decoding or scaling an existing drawable throws, which
				// cuts the strip short at that item.
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// A setup that never reached configFinish, including one started without a widget id,
		// gives its id back to the widget host. A screen rebuilt for a turn of the device keeps it.
		if (configured == false && !isChangingConfigurations()) {
			removeWidget(widgetId);
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void initPrefs() {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// maxMemory is divided by 1048576 in long arithmetic, so the heap size in megabytes is
		// truncated before it becomes a float; for example, 50331648 bytes gives 48.
		long maxVM = Runtime.getRuntime().maxMemory();
		float vmmax = maxVM / 1048576L;
		// The checks run in rising order and each later one overwrites the earlier, so 48 MB
		// stores custMax 5 and viewMax 10, and 128 MB stores 10 and 20. Below 16 MB neither key is
		// written, so any earlier value stays.
		if (vmmax >= 16) {
			editor.putInt("custMax", 3);
			editor.putInt("viewMax", 5);
		}
		if (vmmax >= 32) {
			editor.putInt("custMax", 5);
			editor.putInt("viewMax", 10);
		}
		if (vmmax >= 64) {
			editor.putInt("custMax", 10);
			editor.putInt("viewMax", 20);
		}

		editor.putFloat("vmheap", vmmax);
		editor.commit();
		// dDir always ends in '/', and every path built from it appends directly to it.
		dDir = String.valueOf(getFilesDir().getPath()) + "/";
		iDir = dDir + "info/";
		// Every launch starts from these defaults: opaque white colours, which a multiply filter
		// leaves unchanged; item 1 for b, h, m and s; and empty d, n and r.
		configured = false;
		rColor = "255,255,255,255";
		nColor = "255,255,255,255";
		dColor = "255,255,255,255";
		sColor = "255,255,255,255";
		mColor = "255,255,255,255";
		hColor = "255,255,255,255";
		bColor = "255,255,255,255";
		bTag = "b1";
		hTag = "h1";
		mTag = "m1";
		sTag = "s1";
		dTag = "dx";
		nTag = "nx";
		rTag = "rx";
		// Null until a row in appDialog is picked; configFinish stores it as it is.
		appClick = null;
		// Only SIZE 'h' fits the preview and picker sizes to the screen; other sizes keep whatever
		// PREVSIZE and ITEMSIZE already hold.
		if (SIZE.equals("h")){
			int highsize=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_high_size);
			int midsize=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_mid_size);
			int laymargin=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.margin_layout);
			int small_margin=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.margin_small);
			int large_margin=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.margin_large);
			int layerbar_height=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.height_barlayer);
			int themebar_height=getApplicationContext().getResources().getDimensionPixelSize(R.dimen.height_bar);
			Point size = new Point();
			WindowManager wi = getWindowManager();
			int h;
		        // Newer systems report the height through getSize, older ones through the
		        // deprecated getHeight.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		        	
			       wi.getDefaultDisplay().getSize(size);
			        h = size.y;
		        } else{
		        	 Display d = wi.getDefaultDisplay(); 
				            h = d.getHeight(); 
		        }
		        // size2 sums the margins, the two bar heights, one high size and one mid size, and
		        // size3 uses a second high size in place of the mid one. For example, margins and
		        // bars adding to 200 with high 300 and mid 200 give size2 700 and size3 800. On a
		        // 750 px screen the preview then grows to highsize but the items do not.
		        int size2=large_margin+highsize+large_margin+layerbar_height+themebar_height+small_margin+midsize+small_margin+laymargin;
		        int size3=large_margin+highsize+large_margin+layerbar_height+themebar_height+small_margin+highsize+small_margin+laymargin;
		        if (size2 < h){
		        	PREVSIZE =highsize;
		        }
		        if (size3 < h){
		        	ITEMSIZE =highsize;
		        }
		     }
	}

	private void initWall() {
		WallpaperManager wM;
		wM = WallpaperManager.getInstance(this);
		LinearLayout prevPane = (LinearLayout) findViewById(R.id.previewPane);
		Drawable wallDrawTemp = wM.getDrawable();
		int dwidth = wallDrawTemp.getMinimumWidth();
		int width = prevPane.getWidth();
		int height = prevPane.getHeight();
		// owidth centres the crop when the wallpaper is wider than the pane; a 1440 wide wallpaper
		// and a 480 wide pane give owidth 480, so columns 480 to 959 are kept. A narrower
		// wallpaper is cropped from its left edge.
		int owidth = 0;
		if (dwidth > width) {
			owidth = (dwidth - width) / 2;
		}
		Bitmap tempBit;
		// A drawable that is not a bitmap is drawn into a new bitmap at its intrinsic size so that
		// it can be cropped.
		if (wallDrawTemp instanceof BitmapDrawable) {
			tempBit = ((BitmapDrawable) wallDrawTemp).getBitmap();
		} else {
			tempBit = Bitmap.createBitmap(wallDrawTemp.getIntrinsicWidth(),
					wallDrawTemp.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tempBit);
			wallDrawTemp.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			wallDrawTemp.draw(canvas);
		}
		// createBitmap needs the source to reach owidth plus width across and height down. The
		// pane must already be laid out, since its current size is used here.
		wallBit = Bitmap.createBitmap(tempBit, owidth, 0, width, height);
		// Kept in wallDraw, with the crop in wallBit, so the wallpaper is read only once per
		// activity.
		wallDraw = new BitmapDrawable(wallBit);
	}

	@SuppressLint("NewApi")
	private void custToast(String message, int type) {
		// type 1 = green (good), 2 = yellow (warning), 3 = red (fail), 4 = blue (info)
		int dura = Toast.LENGTH_SHORT;
		// A custom layout replaces the standard toast view, and the icon and duration come from
		// type.
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.cutoast, (ViewGroup) findViewById(R.id.toastbase));

		ImageView image = (ImageView) layout.findViewById(R.id.toasticon);
		TextView text = (TextView) layout.findViewById(R.id.toasttext);
		// Any other type keeps the short duration and the layout's own icon.
		switch (type) {
		case 1: {
			image.setImageResource(R.drawable.atoastgre);
			dura = Toast.LENGTH_SHORT;
		}
			break;
		case 2: {
			image.setImageResource(R.drawable.atoastyel);
			dura = Toast.LENGTH_LONG;
		}
			break;
		case 3: {
			image.setImageResource(R.drawable.atoastred);
			dura = Toast.LENGTH_LONG;
		}
			break;
		case 4: {
			image.setImageResource(R.drawable.atoastblu);
			dura = Toast.LENGTH_LONG;
		}
			break;
		}
		text.setText(message);
		 // Get the size of the display
        Point size = new Point();
        WindowManager wi = getWindowManager();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	
        	wi.getDefaultDisplay().getSize(size);
        	height = size.y;
        } else{
        	Display d = wi.getDefaultDisplay();
        	height = d.getHeight(); 
        }
		
        // offset is about seven sixteenths of the screen height, with integer rounding; for an 800
        // px screen it is 200 + 100 + 50 = 350.
        int offset = (height / 4) + (height / 8) + (height / 16);
	        
		Toast toast = new Toast(getApplicationContext());
		// FILL_HORIZONTAL stretches the toast across the screen width, and offset then moves it
		// down.
		toast.setGravity(Gravity.FILL_HORIZONTAL, 0, offset);
		toast.setDuration(dura);
		toast.setView(layout);
		toast.show();

	}

	private void custDiag(String message) {
		// Each call replaces waitDialog, so only the latest spinner can be dismissed through it.
		// The user cannot cancel it, so each caller pairs this with waitDialog.dismiss().
		waitDialog = new ProgressDialog(this);
		waitDialog.setIndeterminate(true);
		waitDialog.setCancelable(false);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage(message);
		waitDialog.show();
	}
	
	// Check the SD card state; fall back to internal storage if it is unusable
	private void checkSD(){
		// cardstate starts true, so storage states not listed below, and MEDIA_CHECKING after its
		// warning, keep external storage in use.
		boolean cardstate = true;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_BAD_REMOVAL.equals(state)) {
	        // Something bad.
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_BAD_REMOVAL), 3);
	    } else if (Environment.MEDIA_CHECKING.equals(state)) {
	        // Checking.
	    	custToast(getString(R.string.MEDIA_CHECKING), 2);
	    } else if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // Good.
	    	cardstate = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // Read only.
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_MOUNTED_READ_ONLY), 3);
	    } else if (Environment.MEDIA_NOFS.equals(state)) {
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_NOFS), 3);
	    } else if (Environment.MEDIA_REMOVED.equals(state)) {
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_REMOVED), 3);
	    } else if (Environment.MEDIA_SHARED.equals(state)) {
	    	cardstate = false;
	    	custToast(getString(R.string.MEDIA_SHARED), 2);
	    } else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {
	        // Something bad.
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_UNMOUNTABLE), 3);
	    } else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
	        // Something bad.
	    	cardstate = false;
	        custToast(getString(R.string.MEDIA_UNMOUNTED), 3);
	    } 
	    
		// When storage is unusable, eDir and tDir both move under the internal files dir, so
		// themes then live in dDir plus 'ClockWurkx/themes/'.
		if (cardstate == false){
			custToast(getString(R.string.sdcardproblem), 3);
			tDir = dDir + "ClockWurkx/themes/";
			eDir = dDir;
		}
		// The test checks eDir plus 'ClockWurkx', while creation uses tDir, its themes subfolder;
		// mkdirs makes both levels.
		File dir = new File(eDir + "ClockWurkx");
		if (!(dir.exists() && (dir.isDirectory()))) {
			File createFolder = new File(tDir);
			createFolder.mkdirs();

			custToast(getString(R.string.mkdir), 4);
			// nuRun tells onCreate to copy the bundled themes; if the folder already exists, the
			// copy is skipped.
			nuRun = true;
		}
	}

	private void diagLaunch() {
		// Marker files in iDir record that each notice has been shown; deleting one brings its
		// dialog back on the next launch.
		File iFolder = new File(iDir);
		String fname = iDir + "notev39";
		File file = new File(fname);
		if (file.exists() == false) {
			final Dialog noteDiag = new Dialog(this, R.style.def_diag);
			noteDiag.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			noteDiag.setContentView(R.layout.dinote);
			noteDiag.setTitle("Notes");

			// Pressing OK also deletes the WebView database files; a failure is logged and
			// ignored.
			Button okButton = (Button) noteDiag.findViewById(R.id.dialogButtonOK);

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noteDiag.dismiss();
					try {
						getApplicationContext().deleteDatabase(
								"webview.db");
						getApplicationContext().deleteDatabase(
								"webviewCache.db");
					} catch (Exception e) {
						Log.e("soltaza", "Clear Web Cache Notes Fail1");
					}
				}
			});

			WebView webview = (WebView) noteDiag.findViewById(R.id.webview);
			// The HTML comes from a string resource, and the base URL lets it refer to images
			// among the app's drawables.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", getString(R.string.note),
					"text/html", "utf-8", "");
			webview.setVerticalScrollBarEnabled(true);
			webview.setScrollbarFadingEnabled(false);

			noteDiag.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.adev);
			noteDiag.show();
			// The marker is written as soon as the dialog is shown, not on OK, so the notice
			// appears once however it is closed.
			File nufile = new File(fname);
			try {
				iFolder.mkdirs();
				nufile.createNewFile();
			} catch (IOException e) {
				Toast.makeText(getBaseContext(), "Failed Data Write!",
						Toast.LENGTH_SHORT).show();
			}
		}

		// The tutorial has its own marker, so both dialogs can appear on the same launch, with the
		// tutorial shown after the notes.
		fname = iDir + "tutorv37";
		File file1 = new File(fname);
		if (file1.exists() == false) {
			final Dialog tutDiag = new Dialog(this, R.style.def_diag);
			tutDiag.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			tutDiag.setContentView(R.layout.ditut);
			tutDiag.setTitle("Tutorial");

			Button okButton2 = (Button) tutDiag.findViewById(R.id.dialogButtonOK);

			okButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tutDiag.dismiss();
					try {
						getApplicationContext().deleteDatabase(
								"webview.db");
						getApplicationContext().deleteDatabase(
								"webviewCache.db");
					} catch (Exception e) {
						Log.e("soltaza", "Clear Web Cache Tut Fail1");
					}
				}
			});

			WebView webview2 = (WebView) tutDiag.findViewById(R.id.webview);
			webview2.loadDataWithBaseURL("file:///android_res/drawable/", getString(R.string.tut),
					"text/html", "utf-8", "");
			webview2.setVerticalScrollBarEnabled(true);
			webview2.setScrollbarFadingEnabled(false);

			tutDiag.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.atuttit);
			tutDiag.show();
			File nufile = new File(fname);
			try {
				iFolder.mkdirs();
				nufile.createNewFile();
			} catch (IOException e) {
				Toast.makeText(getBaseContext(), "Failed Data Write!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void loadAssets(Context context) {
		assetManager = context.getAssets();
		String[] assets = null;
		try {
			// Every file in the 'themes' asset folder is copied by name into tDir, overwriting any
			// file of that name already there.
			assets = assetManager.list("themes");
		} catch (IOException e) {
		}
		for (int i = 0; i < assets.length; i++) {
			// try-with-resources closes both streams for each file, and a failed copy skips only
			// that file.
			try (InputStream in = assetManager.open("themes/" + assets[i]);
					OutputStream out = new FileOutputStream(tDir + assets[i])) {
				copyFile(in, out);
			}
			catch (IOException e) {
			}
		}
	}

	public void appClick(View v) {
		appDialog();
	}

	protected Dialog appDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.apptitle));
		// Labels fill the list in appList's sorted order, so the clicked index maps straight back
		// to a row.
		String tempString[] = new String[appCount];

		for (int j = 0; j < tempString.length; j++) {
			tempString[j] = appList[j][0];
		}

		builder.setItems(tempString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Column 1 holds the package name, which configFinish saves under the key
						// for this widget size.
						appClick = appList[which][1];
						custToast(getString(R.string.noti_applaunch), 1);
					}
				});

		return builder.show();
	}

	public void colClick(View v) {
		int colorInt;
		// The button tag is the layer letter and 'c' followed by 'a,r,g,b', as colorChanged and
		// colorCleared set it, so substring(2) yields the colour; 'hc255,0,128,255' gives
		// '255,0,128,255'.
		String tag = (String) v.getTag();
		String color = tag.substring(2);
		String[] subCol = bColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		// Integer.toHexString drops leading zeros; an opaque colour gives eight digits, so
		// 255,255,0,0 becomes '#ffff0000'.
		String bHex = "#" + Integer.toHexString(colorInt);
		subCol = nColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String nHex = "#" + Integer.toHexString(colorInt);
		subCol = hColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String hHex = "#" + Integer.toHexString(colorInt);
		subCol = mColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String mHex = "#" + Integer.toHexString(colorInt);
		subCol = sColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String sHex = "#" + Integer.toHexString(colorInt);
		subCol = dColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String dHex = "#" + Integer.toHexString(colorInt);
		subCol = rColor.split(",");
		colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		String rHex = "#" + Integer.toHexString(colorInt);

		String blackCol = "#000000";
		String holoG = "#669900";
		String holoB = "#0099CC";
		String holoO = "#FF8800";
		String holoR = "#CC0000";
		String lholoG = "#99CC00";
		String lholoB = "#33B5E5";
		String lholoO = "#FFBB33";
		String lholoR = "#FF4444";

		// Sixteen swatches: the seven current layer colours in b, d, n, h, m, s, r order, then
		// black and four pairs of lighter and darker holo colours.
		String colors[] = { bHex, dHex, nHex, hHex, mHex, sHex, rHex, blackCol,
				lholoG, holoG, lholoB, holoB, lholoO, holoO, lholoR, holoR };

		// This activity is passed as the listener, and colorChanged and colorCleared both pick the
		// layer from the first letter of the tag they receive.
		dialog = new ColorPickerDialog(this, this, color, tag, colors);
		dialog.show();

	}

	@Override
	public void colorChanged(int a, int r, int g, int b, String tag) {
		// color keeps the 'a,r,g,b' form that themes, colClick and mkBit parse.
		String color = a + "," + r + "," + g + "," + b;
		int colorInt = Color.argb(a, r, g, b);
		// MULTIPLY scales each channel of the layer image by the chosen colour, so opaque white
		// leaves it as drawn and black turns it black.
		PorterDuffColorFilter tFilter = new PorterDuffColorFilter(colorInt,
				PorterDuff.Mode.MULTIPLY);
		// Each layer letter has one block doing the same four things: paint the swatch, tag it for
		// colClick, store the colour and tint the preview view. A tag starting with any other
		// letter changes nothing.
		if (tag.startsWith("b")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.bcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("bc" + color);
			bColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_b);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("d")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.dcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("dc" + color);
			dColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_d);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("n")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.ncBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("nc" + color);
			nColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_n);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("m")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.mcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("mc" + color);
			mColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_m);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("h")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.hcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("hc" + color);
			hColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_h);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("s")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.scBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("sc" + color);
			sColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_s);
			tempImg.setColorFilter(tFilter);
		}
		if (tag.startsWith("r")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.rcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbut);
			colPick.setTag("rc" + color);
			rColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_r);
			tempImg.setColorFilter(tFilter);
		}
	}

	@Override
	public void colorCleared(String tag) {
		// Clearing stores opaque white, the same value initPrefs uses, and removes the filter
		// rather than multiplying by white; the swatch shows acbuta instead of acbut.
		int b = 255;
		int g = 255;
		int r = 255;
		int a = 255;
		String color = a + "," + r + "," + g + "," + b;
		int colorInt = Color.argb(a, r, g, b);

		if (tag.startsWith("b")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.bcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("bc" + color);
			bColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_b);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("d")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.dcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("dc" + color);
			dColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_d);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("n")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.ncBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("nc" + color);
			nColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_n);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("m")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.mcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("mc" + color);
			mColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_m);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("h")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.hcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("hc" + color);
			hColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_h);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("s")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.scBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("sc" + color);
			sColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_s);
			tempImg.clearColorFilter();
		}
		if (tag.startsWith("r")) {
			ImageButton colPick = (ImageButton) findViewById(R.id.rcBut);
			colPick.setBackgroundColor(colorInt);
			colPick.setImageResource(R.drawable.acbuta);
			colPick.setTag("rc" + color);
			rColor = color;
			ImageView tempImg = (ImageView) findViewById(R.id.img_r);
			tempImg.clearColorFilter();
		}
	}

	public void shareClick(View v) {
		// uploading blocks repeated taps until the shareCreator worker has finished and reset the
		// flag on the UI thread.
		if (uploading == false) {
			uploading = true;
			custDiag(getString(R.string.loading_online));
			shareCreator();

		}
	}

	private void shareCreator() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Both files are written on this worker thread before the UI thread dismisses the
				// spinner and opens OnlineActivity.
				shareMake();
				shareTheme();

				runOnUiThread(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						// Reset on the UI thread, the same thread that tests it in shareClick.
						uploading = false;
						Intent intent = new Intent(getBaseContext(),
								OnlineActivity.class);
						startActivity(intent);
					}
				});
			}
		});
		thread.start();
	}

	public void shareMake() {
		// Builds one 420 px picture by stacking the layers bottom to top: b, d, n, m, then h
		// turned 90 degrees, s turned 135 degrees, and r on top. Each comImg result keeps the size
		// of the b bitmap.
		Bitmap botBit = mkoBit(bTag, bColor);
		Bitmap topBit = mkoBit(dTag, dColor);
		botBit = comImg(botBit, topBit);
		topBit = mkoBit(nTag, nColor);
		botBit = comImg(botBit, topBit);
		topBit = mkoBit(mTag, mColor);
		botBit = comImg(botBit, topBit);
		topBit = mkoBit(hTag, hColor);
		// RotateBitmap returns a new bitmap. A 90 degree turn keeps 420 by 420, while 135 degrees
		// grows the box to about 593 by 593, which comImg draws from the origin and clips to 420.
		topBit = RotateBitmap(topBit, 90);
		botBit = comImg(botBit, topBit);
		topBit = mkoBit(sTag, sColor);
		topBit = RotateBitmap(topBit, 135);
		botBit = comImg(botBit, topBit);
		topBit = mkoBit(rTag, rColor);
		botBit = comImg(botBit, topBit);
		// Written to the private files dir as upload.png, replacing any earlier one.
		saveBit(botBit, "upload.png");
		topBit.recycle();
		botBit.recycle();
	}

	/**
	 * Works like mkBit but always renders at 420 px; an empty slot draws the 'xx' drawable, not
	 * the 'x' shown in the picker.
	 */
	private Bitmap mkoBit(String tag, String color) {
		int resIcon;
		if (tag.substring(1, 2).equals("x")) {
			resIcon = getResources().getIdentifier("xx", "drawable",
					getPackageName());
		} else {
			resIcon = getResources().getIdentifier(tag, "drawable",
					getPackageName());
		}
		Drawable tmpDraw = getResources().getDrawable(resIcon);
		String[] subCol = color.split(",");
		int colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		PorterDuffColorFilter tFilter = new PorterDuffColorFilter(colorInt,
				PorterDuff.Mode.MULTIPLY);
		tmpDraw.setColorFilter(tFilter);
		int height = 420;
		int width = 420;
		Bitmap tempBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(tempBit);
		// The bounds cover the whole 420 square, so the drawable is scaled to fill it whatever its
		// own size.
		tmpDraw.setBounds(0, 0, height, width);
		tmpDraw.draw(comboImage);
		return tempBit;
	}

	public void shareTheme() {
		String bLine = bTag + ":" + bColor;
		String dLine = dTag + ":" + dColor;
		String nLine = nTag + ":" + nColor;
		String hLine = hTag + ":" + hColor;
		String mLine = mTag + ":" + mColor;
		String sLine = sTag + ":" + sColor;
		String rLine = rTag + ":" + rColor;
		// Same line format as saveTheme, but written to dDir as temptheme.dwcl, which each share
		// replaces; any write error is ignored.
		String FILENAME = dDir + "temptheme.dwcl";
		try {
			FileWriter f = new FileWriter(FILENAME, false);
			BufferedWriter bW = new BufferedWriter(f);
			bW.write(bLine);
			bW.newLine();
			bW.append(dLine);
			bW.newLine();
			bW.append(nLine);
			bW.newLine();
			bW.append(hLine);
			bW.newLine();
			bW.append(mLine);
			bW.newLine();
			bW.append(sLine);
			bW.newLine();
			bW.append(rLine);
			bW.newLine();
			bW.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Rotates about the centre and sizes the result to the rotated bounding box, so a w by h
	 * source turned by angle t gets |w cos t| + |h sin t| across. A 420 square stays 420 at 90
	 * degrees and becomes about 593 at 135.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {

		// Create a Paint object for using with canvas
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setFilterBitmap(true);

		// Create a Matrix for rotation
		Matrix matrix = new Matrix();

		// Apply rotation to the matrix
		matrix.setRotate(angle, source.getWidth() / 2,
				source.getHeight() / 2);

		// A RectF for mapping bitmap rectangle to canvas rectangle
		RectF rectF = new RectF(0, 0, source.getWidth(),
				source.getHeight());

		// Apply rectangle mapping to the matrix
		matrix.mapRect(rectF);

		// Create the result bitmap at the rotated size
		Bitmap bmpResult = Bitmap.createBitmap((int) rectF.width(),
				(int) rectF.height(), Bitmap.Config.ARGB_8888);

		// Prepare a new canvas to draw rotated image over it
		Canvas tempCanvas = new Canvas(bmpResult);

		// Now draw the original bitmap on the canvas
		// with the rotation matrix
		tempCanvas.drawBitmap(source, matrix, p);

		// Return the rotated bitmap image
		return bmpResult;
	}

	public void flipClick(View v) {
		// The wallpaper crop is built on first use only, and later taps reuse wallDraw.
		if (wallBit == null) {
			initWall();
		}
		LinearLayout prevPane = (LinearLayout) findViewById(R.id.previewPane);
		// wallpaper tracks what the pane shows; it starts false, with the white background.
		if (wallpaper == true) {
			wallpaper = false;
			prevPane.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bgwhite));
		} else {
			wallpaper = true;
			prevPane.setBackgroundDrawable(wallDraw);
		}

	}

	public void saveClick(View v) {
		saveDialog();
	}

	public void openClick(View v) {
		openDialog();
	}

	public void delClick(View v) {
		delDialog();
	}

	private Dialog delDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.deltitle));
		// mkdir makes only the last folder, so if its parent is missing the themes folder still
		// does not exist and the list stays empty.
		mPath = new File(tDir);
		try {
			mPath.mkdir();
		} catch (Exception e) {
		}
		tFileList = null;

		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// The filter uses contains rather than endsWith, so any name with '.dwcl'
					// anywhere in it is listed.
					return filename.contains(FTYPE);
				}
			};

			tFileList = mPath.list(filter);

		}

		if (tFileList != null) {
			int j = 0;

			for (String s : tFileList) {
				// Names are cut at the first dot, so 'Night Owl.dwcl' becomes 'Night Owl'.
				// saveTheme turns dots into spaces, so names it saves survive this cut.
				String[] tempString = s.split("\\.");
				tFileList[j] = tempString[0];
				j++;
			}

			// The sorted copy backs the dialog, so the clicked index refers to the sorted names,
			// while tFileList keeps directory order.
			final String[] ftFileList = tFileList.clone();
			Arrays.sort(ftFileList);
			builder.setItems(ftFileList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mChosenFile = ftFileList[which] + FTYPE;
							// Deleting waits for confirmation in sureDialog.
							sureDialog(mChosenFile);
						}
					});
		}
		return builder.show();
	}

	private void sureDialog(String fname) {
		final String locname = tDir + fname;
		new AlertDialog.Builder(this)
				.setTitle(getApplicationContext().getResources().getString(R.string.deltitle))
				.setMessage(getApplicationContext().getResources().getString(R.string.delsure))
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								File delFile = new File(locname);
								// The toast is shown whatever delete returns.
								delFile.delete();

								custToast(getString(R.string.noti_themedeleted), 1);
							}
						})
				.setNegativeButton(getApplicationContext().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).show();

	}

	private Dialog openDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.chotitle));
		// Listing works as in delDialog: make the folder if possible, filter by extension, cut at
		// the first dot and sort a copy.
		mPath = new File(tDir);
		try {
			mPath.mkdir();
		} catch (Exception e) {
		}
		tFileList = null;

		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.contains(FTYPE);
				}
			};

			tFileList = mPath.list(filter);

		}

		if (tFileList != null) {
			int j = 0;

			for (String s : tFileList) {
				String[] tempString = s.split("\\.");
				tFileList[j] = tempString[0];
				j++;
			}

			final String[] ftFileList = tFileList.clone();
			Arrays.sort(ftFileList);
			builder.setItems(ftFileList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mChosenFile = ftFileList[which] + FTYPE;

							try {
								// Each line is applied as in onResume, choiceClick then
								// colorChanged. Line order does not matter, because the first
								// letter of each tag picks the layer.
								String[] iLine = readFile(tDir + mChosenFile);
								for (String line : iLine) {
									if (line != null) {
										String[] parts = (line.split(":"));
										String[] nums = (parts[1]
												.split("\\,"));
										choiceClick(parts[0]);
										colorChanged(Integer.parseInt(nums[0]),
												Integer.parseInt(nums[1]),
												Integer.parseInt(nums[2]),
												Integer.parseInt(nums[3]),
												parts[0]);
									}

								}
							} catch (IOException e) {
							}
						}
					});
		}

		return builder.show();
	}

	/**
	 * Reads every line, into an array of seven slots that doubles when it is full. Bytes below 32
	 * are dropped, so carriage returns and tabs vanish, and each '\n' closes a line. Text after the
	 * last newline is never stored. Unused slots stay null, and both callers skip null slots.
	 */
	private String[] readFile(String fName) throws IOException {
		String[] out = new String[7];
		File inPutFile = new File(fName);
		FileInputStream is = new FileInputStream(inPutFile);
		int i = 0;
		int c;
		StringBuffer sb = new StringBuffer();
		while (true) {
			c = is.read();
			if (c < 0) {
				break;
			}
			if (c >= 32) {
				sb.append((char) c);
			}
			if (c == '\n') {
				if (i == out.length) {
					// Seven theme lines fill the array exactly; an eighth line would copy it into
					// 14 slots.
					out = Arrays.copyOf(out, i * 2);
				}
				out[i] = new String(sb);
				i++;
				sb.delete(0, sb.length());
			}
		}
		is.close();

		return out;
	}

	private void saveDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getApplicationContext().getResources().getString(R.string.savetitle));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String value = input.getText().toString();
						// The raw text goes to saveTheme, which shapes the file name.
						saveTheme(value);
					}
				});

		alert.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
					}
				});

		alert.show();
	}

	private void saveTheme(String fname) {
		String bLine = bTag + ":" + bColor;
		String hLine = hTag + ":" + hColor;
		String mLine = mTag + ":" + mColor;
		String sLine = sTag + ":" + sColor;
		String dLine = dTag + ":" + dColor;
		String nLine = nTag + ":" + nColor;
		String rLine = rTag + ":" + rColor;

		// titleIze runs before dots become spaces, so 'night.owl' becomes 'Night.owl' and then
		// 'Night owl', with the second word left lower case.
		String s = titleIze(fname).replace(".", " ");
		// A theme of the same name is overwritten without asking.
		String FILENAME = tDir + s + FTYPE;

		try {
			FileWriter f = new FileWriter(FILENAME, false);
			BufferedWriter bW = new BufferedWriter(f);
			// The line order differs from shareTheme. That is harmless because readers apply each
			// line by its tag's first letter. One line per layer.
			bW.write(bLine);
			bW.newLine();
			bW.append(hLine);
			bW.newLine();
			bW.append(mLine);
			bW.newLine();
			bW.append(sLine);
			bW.newLine();
			bW.append(dLine);
			bW.newLine();
			bW.append(nLine);
			bW.newLine();
			bW.append(rLine);
			bW.newLine();
			bW.close();
			custToast(getString(R.string.noti_themesaved), 1);
		} catch (Exception e) {
			custToast("Failed Data Write!", 3);
		}
	}

	private String titleIze(String source) {
		// Capitalises the first non-whitespace character of each run, so 'my  red clock' gives 'My
		// Red Clock'; all other characters keep their case.
		boolean cap = true;
		char[] out = source.toCharArray();
		int len = source.length();

		for (int i = 0; i < len; i++) {
			if (Character.isWhitespace(out[i])) {
				cap = true;
			} else if (cap) {
				out[i] = Character.toUpperCase(out[i]);
				cap = false;
			}
		}
		return new String(out);
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks until read returns -1. Neither stream is closed here, so the
		// caller owns both.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Renders one layer as a DRAWSIZE square, tinted by multiplying with its 'a,r,g,b' colour; a
	 * tag whose second letter is 'x' draws the 'xx' drawable.
	 */
	private Bitmap mkBit(String tag, String color) {
		int resIcon;
		if (tag.substring(1, 2).equals("x")) {
			resIcon = getResources().getIdentifier("xx", "drawable",
					getPackageName());
		} else {
			resIcon = getResources().getIdentifier(tag, "drawable",
					getPackageName());
		}

		Drawable tmpDraw = getResources().getDrawable(resIcon);

		String[] subCol = color.split(",");
		int colorInt = Color.argb(Integer.parseInt(subCol[0]),
				Integer.parseInt(subCol[1]), Integer.parseInt(subCol[2]),
				Integer.parseInt(subCol[3]));
		PorterDuffColorFilter tFilter = new PorterDuffColorFilter(colorInt,
				PorterDuff.Mode.MULTIPLY);
		tmpDraw.setColorFilter(tFilter);

		int height = DRAWSIZE;
		int width = DRAWSIZE;
		Bitmap tempBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(tempBit);
		tmpDraw.setBounds(0, 0, height, width);
		tmpDraw.draw(comboImage);
		return tempBit;
	}

	/**
	 * Returns a new bitmap the size of c, with s drawn over it at the origin, so any part of s
	 * beyond c is clipped. Neither input is recycled; callers do that themselves.
	 */
	private Bitmap comImg(Bitmap c, Bitmap s) {
		int height = c.getHeight();
		int width = c.getWidth();
		Bitmap comBit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(comBit);
		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, 0f, 0f, null);
		return comBit;
	}

	/**
	 * Writes sBit as a PNG into the private files dir under sName, replacing any file of that
	 * name. PNG ignores the quality value 100, and write errors are dropped.
	 */
	@SuppressLint("WorldReadableFiles")
	private void saveBit(Bitmap sBit, String sName) {
		try {
			@SuppressWarnings("deprecation")
			FileOutputStream outStream = openFileOutput(sName,
					MODE_WORLD_READABLE);
			sBit.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Collects every installed app that has a launch intent as a [label, package] row, sorted by
	 * label.
	 */
	private class loadApps extends Thread {
		private String[][] apps;
		private int appTotal;

		public void run() {
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(PackageManager.GET_META_DATA);
			appTotal = 0;
			// Two passes over the same list: the first counts launchable apps to size the array
			// and the second fills it, so the count and the rows agree.
			for (ApplicationInfo packageInfo : packages) {
				if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
					appTotal++;
				}
			}
			apps = new String[appTotal][2];
			appTotal = 0;
			for (ApplicationInfo packageInfo : packages) {
				if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
					apps[appTotal][0] = (String) packageInfo.loadLabel(pm);
					apps[appTotal][1] = packageInfo.packageName;
					appTotal++;
				}
			}
			// compareTo is case-sensitive, so labels starting with an upper-case letter sort
			// before lower-case ones; 'Zoo' comes before 'alarm'.
			Arrays.sort(apps, new Comparator<String[]>() {
				public int compare(final String[] entry1, final String[] entry2) {
					final String label1 = entry1[0];
					final String label2 = entry2[0];
					return label1.compareTo(label2);
				}
			});
			// Until this thread finishes, appCount is 0, so appDialog shows an empty list. appList is
			// set first and appCount is volatile, so a count that appDialog sees comes with its list.
			appList = apps;
			appCount = appTotal;
		}
	}

	private class configThread extends Thread {
		public void run() {
			// The dial picture stacks four layers: d over b, r over n, then the second pair over
			// the first, giving b, d, n, r from bottom to top.
			Bitmap bitBakImg = mkBit(bTag, bColor);
			Bitmap bitDialImg = mkBit(dTag, dColor);
			Bitmap bak1 = comImg(bitBakImg, bitDialImg);
			bitBakImg.recycle();
			bitDialImg.recycle();
			Bitmap bitNumImg = mkBit(nTag, nColor);
			Bitmap bitRimImg = mkBit(rTag, rColor);
			Bitmap bak2 = comImg(bitNumImg, bitRimImg);
			bitNumImg.recycle();
			bitRimImg.recycle();
			Bitmap bak3 = comImg(bak1, bak2);
			bak1.recycle();
			bak2.recycle();

			// Files are named with the SIZE prefix, such as 'hdial.png', 'hhour.png', 'hmin.png'
			// and 'hsec.png' when SIZE is 'h', so each widget size keeps its own set.
			saveBit(bak3, SIZE + "dial.png");
			bak3.recycle();
			// Hands are saved separately and unrotated, and each bitmap is recycled once written
			// to limit how much memory is held at once.
			Bitmap bitHourImg = mkBit(hTag, hColor);
			saveBit(bitHourImg, SIZE + "hour.png");
			bitHourImg.recycle();
			Bitmap bitMinImg = mkBit(mTag, mColor);
			saveBit(bitMinImg, SIZE + "min.png");
			bitMinImg.recycle();
			Bitmap bitSecImg = mkBit(sTag, sColor);
			saveBit(bitSecImg, SIZE + "sec.png");
			bitSecImg.recycle();
			// Runs on this worker thread, after all four files are written.
			configFinish();
		}
	}

	/**
	 * 'h' selects the tall widget provider, its app-click key and the screen fitting in initPrefs;
	 * SIZE also prefixes the rendered file names.
	 */
	public String SIZE;
	/**
	 * Edge length in pixels of the layer bitmaps that configThread renders.
	 */
	public int DRAWSIZE;
	private Drawable wallDraw;
	/**
	 * PREVSIZE is the edge of the preview images and ITEMSIZE the edge of the picker buttons, both
	 * in pixels.
	 */
	public int PREVSIZE;
	public int ITEMSIZE;
	/**
	 * Set by checkSD when the ClockWurkx folder was created; onCreate then copies the bundled
	 * themes.
	 */
	private boolean nuRun = false;
	private boolean uploading = false;
	/**
	 * Theme file extension, used both to build file names and to filter listings.
	 */
	private static final String FTYPE = ".dwcl";
	/**
	 * Upper bound on picker items per layer, covering drawables named with the layer letter and 1
	 * to 12.
	 */
	private final int MAXITEMS = 12;
	/**
	 * Per-layer colours as 'a,r,g,b' decimal strings, each value 0 to 255, in the form
	 * colorChanged writes and Color.argb reads back.
	 */
	private String nColor;
	private String mColor;
	private String sColor;
	private String hColor;
	private String dColor;
	private String bColor;
	private String rColor;
	/**
	 * Per-layer image tags, each a layer letter followed by an item number or 'x' for empty; every
	 * dispatcher picks the layer by the first letter.
	 */
	private String hTag;
	private String mTag;
	private String sTag;
	private String dTag;
	private String nTag;
	private String rTag;
	/**
	 * Rows of [label, package name] sorted by label, published by loadApps.
	 */
	private String[][] appList;
	private String bTag;
	/**
	 * Package name picked in appDialog, or null if none was picked.
	 */
	private String appClick;
	private volatile int appCount;
	private String[] tFileList;
	/**
	 * Internal files path with a trailing slash, which checkSD uses as the fallback for eDir.
	 */
	private String dDir;
	/**
	 * Set when the activity is constructed, before onCreate; checkSD may replace eDir and tDir
	 * together.
	 */
	private String eDir = Environment.getExternalStorageDirectory().getPath() + "/";
	private String tDir = eDir + "ClockWurkx/themes/";
	private String iDir;
	/**
	 * True only once configFinish has run; while it is false, onDestroy frees the widget id.
	 */
	private boolean configured;
	private ImageView BakImg;
	private ImageView HourImg;
	private ImageView MinImg;
	private ImageView SecImg;
	private ImageView DialImg;
	private ImageView NumImg;
	private ImageView RimImg;
	private ColorPickerDialog dialog;
	private dScrollView scroller;
	private Animation rotation;
	private ProgressDialog waitDialog;
	private String mChosenFile;
	private File mPath;
	private AssetManager assetManager;
	/**
	 * The id from the launching intent, or 0 if the intent carried none.
	 */
	private int widgetId;
	/**
	 * True while the preview pane shows the wallpaper crop; wallBit caches that crop once it is
	 * built.
	 */
	private boolean wallpaper = false;
	private Bitmap wallBit = null;
}
