/*
 * Keeps two home-screen analog clock widgets ticking, a mid-size one and a large one, by
 * rebuilding their RemoteViews on each start command and pointing each image layer at a PNG file
 * in the app's files directory. Each widget stacks three images: a fixed dial, an hour-and-minute
 * layer recomposed only when the minute changes, and a second-hand frame chosen by the current
 * second from files rendered ahead of time. Public static flags decide, per start command, whether
 * a widget is set up, has its second-hand frames rendered again on a worker thread, or is just
 * redrawn. Drawing is skipped while the screen is off or a worker is still writing frames. Both
 * widgets share one Time, Paint, AppWidgetManager and output stream field.
 */
package com.soltaza.clockwurkx;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A started service whose state lives partly in instance fields and partly in public static flags
 * that other components can set before sending a start command.
 */
@SuppressLint("WorldReadableFiles")
public class TickerService extends Service {

    /**
     * Click actions built by initMid and initHigh from getAlarmPackage; null means the widget gets
     * no click handler.
     */
    private PendingIntent midClickIntent;
    private PendingIntent hiClickIntent;
    /**
     * Read by onStartCommand to suppress drawing; in this class only its initializer assigns it.
     */
    public static boolean screenOn = true;
    /**
     * Set once a widget has been initialised, and required before drawMid or drawHigh runs.
     */
    public static boolean mid = false;
    public static boolean high = false;
    /**
     * Set in onCreate when that widget's dial file already exists, and cleared by initMid or
     * initHigh.
     */
    public static boolean initMid = false;
    public static boolean initHigh = false;
    /**
     * When set, the next start command initialises that widget again and renders its second-hand
     * frames again.
     */
    public static boolean refMid;
    public static boolean refHigh;
    /**
     * Package names read from the Settings preferences; when non-null they replace the default
     * clock app as the click target.
     */
    public static String midApp;
    public static String hiApp;

    /**
     * True while a frame-rendering worker runs; volatile because the worker clears it while the
     * service's own thread reads it.
     */
    private volatile boolean refreshingMid;
    private volatile boolean refreshingHi;
    /**
     * The most recently started worker; a finishing thread clears its refreshing flag only if it
     * is still this one.
     */
    private volatile midThread midT;
    private volatile hiThread hiT;

    /**
     * Set once in onCreate from the heap limit; when true, the large widget keeps only even-second
     * frames on disk.
     */
    private boolean vmlow = false;

    private Canvas canvas;
    private BroadcastReceiver mReceiver;
    private Bitmap msec, mhour, mmin, mBitT;
    private Bitmap hsec, hhour, hmin, hBitT = null, sBitT;

    /**
     * muri and huri point at the dials, tmmuri and thmuri at the latest hour-and-minute layers,
     * and tsuri at the current second-hand frame.
     */
    private Uri muri, huri, tmmuri, tsuri, thmuri;

    private Time mCalendar;

    /**
     * Widget sizes in pixels from resources, and their halves, which serve as the rotation pivot;
     * with an odd size such as 151 the half is 75 and the composed bitmaps are 150 pixels square.
     */
    private int hsize, hsizemid, msize, msizemid;
    /**
     * prevMmin and prevHmin hold the minute last drawn; mtick and htick are 1 or 2 and pick which
     * of two files gets the next hour-and-minute layer.
     */
    private int hour, minute, second, prevMmin, prevHmin, mtick, htick;
    private float mHour, hHour;

    private String sDir;

    private ComponentName midWidComp;
    private ComponentName highWidComp;

    private AppWidgetManager appWidgetManager;
    private RemoteViews widgetView;
    private Paint mPaint;

    /**
     * One stream field reused by onCreate, drawMid and the odd-second path of drawHigh.
     */
    private FileOutputStream out;

    public TickerService(String name) {
    }

    /**
     * The platform creates services through the no-argument constructor; all setup happens in
     * onCreate.
     */
    public TickerService() {
    }

    public void onCreate() {
        super.onCreate();
        initMid = false;
        initHigh = false;
        // Files written with openFileOutput land in this directory, so sDir plus a file name gives
        // the path the widget URIs use.
        sDir = getFilesDir().getPath() + "/";
        prevMmin = 0;
        prevHmin = 0;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Screen on and off broadcasts go to RecScreen; the receiver is registered here and
        // unregistered in onDestroy.
        mReceiver = new RecScreen();
        registerReceiver(mReceiver, filter);

        msize = getApplicationContext().getResources()
                .getDimensionPixelSize(R.dimen.widget_mid_size);
        msizemid = msize / 2;

        hsize = getApplicationContext().getResources()
                .getDimensionPixelSize(R.dimen.widget_high_size);
        hsizemid = hsize / 2;

        mCalendar = new Time();
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        // Starting at 1 makes the first composed layer of each widget go to mtmp.png or htmp.png.
        mtick = 1;
        htick = 1;
        // An existing dial file means the widget was set up before, so the next start command
        // initialises it without a refresh request.
        File midDialFile = new File(sDir + "mdial.png");
        if (midDialFile.exists()) {
            initMid = true;
        }
        File highDialFile = new File(sDir + "hdial.png");
        if (highDialFile.exists()) {
            initHigh = true;
        }

        // The presence of ax.png marks that the two placeholder images were already copied out of
        // resources; both are written only when it is absent.
        File axFile = new File(sDir + "ax.png");

        if (!axFile.exists()) {

            final Bitmap loadingBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.aloading2);
            try {
                out = openFileOutput("aloading2.png", Context.MODE_WORLD_READABLE);
                loadingBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap ax = BitmapFactory.decodeResource(getResources(), R.drawable.ax);

            try {
                out = openFileOutput("ax.png", Context.MODE_WORLD_READABLE);
                ax.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Devices with a heap of 16 MB or less only get every other second hand frame prerendered
        if (Runtime.getRuntime().maxMemory() / (1024 * 1024) > 16) {
            // Integer division: a 24 MB limit gives 24, which keeps full frame sets, while exactly
            // 16 MB gives 16, which is not above 16, so vmlow is set.
            vmlow = false;
        }
        else {
            vmlow = true;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // Plain initialisation is skipped when a refresh is pending, because refMid and refHigh
        // call it themselves. The order init, refresh, draw means a widget initialised in this
        // call is drawn in the same call, but one whose refresh just started is not.
        if (initHigh && !refHigh) {
            initHigh();
        }
        if (initMid && !refMid) {
            initMid();
        }
        if (refMid) {
            refMid();
        }
        if (refHigh) {
            refHigh();
        }
        if (!refreshingMid && screenOn && mid) {
            drawMid();
        }
        if (!refreshingHi && screenOn && high) {
            drawHigh();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Shows the loading image and the ax.png placeholder until the first drawMid replaces them.
     * prevMmin is reset to -1, a minute that never comes, so the hour and minute layer is rebuilt
     * on the next draw.
     */
    public void initMid() {
        prevMmin = -1;
        initMid = false;
        mid = true;
        // A ComponentName for the provider class makes each update go to every placed mid widget
        // at once.
        midWidComp = new ComponentName(this, ClockWidget.class);

        // midApp must be read before getAlarmPackage, which uses it to pick the click target.
        midApp = getSharedPreferences("Settings", MODE_PRIVATE).getString(
                "midAppClick", null);

        Intent testIntent = getAlarmPackage(this, true, false);
        if (testIntent == null) {
            midClickIntent = null;
        }
        else {
            midClickIntent = PendingIntent.getActivity(this, 0, testIntent, 0);
        }

        // Each hand is scaled to the square widget size, so the pivot at msizemid sits at its
        // centre.
        msec = BitmapFactory.decodeFile(sDir + "msec.png");
        msec = Bitmap.createScaledBitmap(msec, msize, msize, true);

        mhour = BitmapFactory.decodeFile(sDir + "mhour.png");
        mhour = Bitmap.createScaledBitmap(mhour, msize, msize, true);

        mmin = BitmapFactory.decodeFile(sDir + "mmin.png");
        mmin = Bitmap.createScaledBitmap(mmin, msize, msize, true);

        muri = Uri.parse(sDir + "mdial.png");
        Uri nuri = Uri.parse(sDir + "aloading2.png");
        Uri xuri = Uri.parse(sDir + "ax.png");

        // Kept in a field for drawMid and drawHigh, which push their updates through it.
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        widgetView = new RemoteViews(getPackageName(), R.layout.widmid);
        widgetView.setImageViewUri(R.id.dialView, nuri);
        widgetView.setImageViewUri(R.id.himoView, xuri);
        widgetView.setImageViewUri(R.id.secView, xuri);
        appWidgetManager.updateAppWidget(midWidComp, widgetView);
    }

    /**
     * Writes the scaled hand bitmaps back over their source files, so the next initMid decodes
     * images already at widget size. An IOException on one file does not stop the other two from
     * being written.
     */
    public void saveMidHands() {
        FileOutputStream outStream;
        try {
            outStream = openFileOutput("msec.png", Context.MODE_WORLD_READABLE);
            msec.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        }
        catch (IOException e) {
        }
        try {
            outStream = openFileOutput("mhour.png", Context.MODE_WORLD_READABLE);
            mhour.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        }
        catch (IOException e) {
        }
        try {
            outStream = openFileOutput("mmin.png", Context.MODE_WORLD_READABLE);
            mmin.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * refreshingMid is raised first, so drawMid stays off until midThread has written all 60
     * frames. The hands are loaded and saved before the thread starts, because the thread draws
     * from msec.
     */
    public void refMid() {
        refreshingMid = true;
        refMid = false;
        initMid();
        saveMidHands();
        midT = new midThread();
        midT.start();
    }

    /**
     * Unlike initMid, this keeps the hand images at their stored size, and refHigh has no save
     * step.
     */
    public void initHigh() {
        initHigh = false;
        prevHmin = -1;
        high = true;

        // Targets every placed ClockWidHigh widget, as the mid path does for ClockWidget.
        highWidComp = new ComponentName(this, ClockWidHigh.class);
        hiApp = getSharedPreferences("Settings", MODE_PRIVATE).getString(
                "hiAppClick", null);
        Intent testIntent = getAlarmPackage(this, false, true);
        if (testIntent == null) {
            hiClickIntent = null;
        }
        else {
            hiClickIntent = PendingIntent.getActivity(this, 0, testIntent, 0);
        }

        hsec = BitmapFactory.decodeFile(sDir + "hsec.png");
        hhour = BitmapFactory.decodeFile(sDir + "hhour.png");
        hmin = BitmapFactory.decodeFile(sDir + "hmin.png");

        huri = Uri.parse(sDir + "hdial.png");
        Uri nuri = Uri.parse(sDir + "aloading2.png");
        Uri xuri = Uri.parse(sDir + "ax.png");

        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        widgetView = new RemoteViews(getPackageName(), R.layout.widhigh);
        widgetView.setImageViewUri(R.id.dialView, nuri);
        widgetView.setImageViewUri(R.id.himoView, xuri);
        widgetView.setImageViewUri(R.id.secView, xuri);
        appWidgetManager.updateAppWidget(highWidComp, widgetView);
    }

    /**
     * Same sequence as refMid without saving hands; the flag is raised before hiThread starts, so
     * drawHigh waits for the new frames.
     */
    public void refHigh() {
        refHigh = false;
        refreshingHi = true;
        initHigh();
        hiT = new hiThread();
        hiT.start();
    }

    public void drawMid() {
        mCalendar.setToNow();
        hour = mCalendar.hour;
        minute = mCalendar.minute;
        second = mCalendar.second;

        // The hour-and-minute layer is recomposed only when the minute differs from the last drawn
        // one; otherwise tmmuri from the previous call is sent again.
        if (prevMmin != minute) {

            mBitT = Bitmap.createBitmap(msizemid * 2, msizemid * 2,
                    Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            final Canvas mCanv = new Canvas(mBitT);

            // A fractional hour lets the hour hand move between marks. At 14:30 mHour is 14.5 and
            // its rotation is 14.5 / 12 * 360 = 435 degrees, the same position as 75 degrees,
            // while the minute hand turns 30 / 60 * 360 = 180 degrees.
            mHour = hour + minute / (float) 60;

            // The minute hand is drawn before the hour hand, so the hour hand lies on top.
            mCanv.save();
            matrix.setRotate((minute / (float) 60) * 360, msizemid,
                    msizemid);
            mCanv.drawBitmap(mmin, matrix, mPaint);
            mCanv.restore();
            mCanv.save();
            matrix.setRotate((mHour / (float) 12) * 360, msizemid,
                    msizemid);
            mCanv.drawBitmap(mhour, matrix, mPaint);
            mCanv.restore();

            // Alternate between two files so the widget sees a new URI each minute
            if (mtick == 1) {
                try {
                    out = openFileOutput("mtmp.png", Context.MODE_WORLD_READABLE);
                    mBitT.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                tmmuri = Uri.parse(sDir + "mtmp.png");
            }
            if (mtick == 2) {
                try {
                    out = openFileOutput("mtmp2.png", Context.MODE_WORLD_READABLE);
                    mBitT.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                tmmuri = Uri.parse(sDir + "mtmp2.png");
            }

            // Flipping after the write makes successive minutes go to mtmp.png, mtmp2.png,
            // mtmp.png and so on.
            if (mtick == 1) {
                mtick = 2;
            }
            else {
                mtick = 1;
            }
        }
        // The second-hand frame is picked by name: at second 7 this is m7.png, one of the 60 files
        // written by midThread.
        tsuri = Uri.parse(sDir + "m" + second + ".png");

        try {
            // A fresh RemoteViews carries all three images and the click intent, because
            // updateAppWidget replaces the widget's whole view set.
            widgetView = new RemoteViews(getPackageName(), R.layout.widmid);

            if (midClickIntent != null) {
                widgetView.setOnClickPendingIntent(R.id.clickView, midClickIntent);
            }

            widgetView.setImageViewUri(R.id.dialView, muri);
            widgetView.setImageViewUri(R.id.himoView, tmmuri);
            widgetView.setImageViewUri(R.id.secView, tsuri);
            appWidgetManager.updateAppWidget(midWidComp, widgetView);

        }
        catch (Exception e) {
        }
        // Recorded after the update, so the next call in the same minute skips composing the
        // layer.
        prevMmin = minute;
    }

    public void drawHigh() {
        mCalendar.setToNow();

        hour = mCalendar.hour;
        minute = mCalendar.minute;
        second = mCalendar.second;

        // Same minute-gated composition as drawMid, using the large widget's size, hands, files
        // and tick.
        if (prevHmin != minute) {
            hBitT = Bitmap.createBitmap(hsizemid * 2, hsizemid * 2,
                    Bitmap.Config.ARGB_8888);

            Matrix matrix = new Matrix();
            final Canvas mCanv = new Canvas(hBitT);
            hHour = hour + minute / (float) 60;

            mCanv.save();
            matrix.setRotate((minute / (float) 60) * 360, hsizemid,
                    hsizemid);
            mCanv.drawBitmap(hmin, matrix, mPaint);
            mCanv.restore();
            mCanv.save();
            matrix.setRotate((hHour / (float) 12) * 360, hsizemid,
                    hsizemid);
            mCanv.drawBitmap(hhour, matrix, mPaint);
            mCanv.restore();

            if (htick == 1) {
                try {
                    FileOutputStream out = openFileOutput("htmp.png", Context.MODE_WORLD_READABLE);
                    hBitT.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                thmuri = Uri.parse(sDir + "htmp.png");
            }
            if (htick == 2) {
                try {
                    FileOutputStream out = openFileOutput("htmp2.png", Context.MODE_WORLD_READABLE);
                    hBitT.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                thmuri = Uri.parse(sDir + "htmp2.png");
            }

            if (htick == 1) {
                htick = 2;
            }
            else {
                htick = 1;
            }
        }

        if (vmlow) {
            // Only even seconds are prerendered; odd seconds are drawn on the fly
            if (second % 2 == 0) {
                tsuri = Uri.parse(sDir + "h" + second + ".png");
            }
            else {
                // For an odd second such as 37, the hand is drawn now at 37 / 60 * 360 = 222
                // degrees into htmp3.png, which every odd second overwrites.
                sBitT = Bitmap.createBitmap(hsizemid * 2, hsizemid * 2,
                        Bitmap.Config.ARGB_8888);
                Matrix matrix = new Matrix();
                canvas = new Canvas(sBitT);
                canvas.save();
                matrix.setRotate((second / (float) 60) * 360, hsizemid,
                        hsizemid);
                canvas.drawBitmap(hsec, matrix, mPaint);
                canvas.restore();

                try {
                    out = openFileOutput("htmp3.png", Context.MODE_WORLD_READABLE);
                    sBitT.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                tsuri = Uri.parse(sDir + "htmp3.png");

            }

        }
        else {
            // With the full frame set, each second maps straight to its file, such as second 37 to
            // h37.png.
            tsuri = Uri.parse(sDir + "h" + second + ".png");
        }

        try {
            widgetView = new RemoteViews(getPackageName(), R.layout.widhigh);

            if (hiClickIntent != null) {
                widgetView.setOnClickPendingIntent(R.id.clickView, hiClickIntent);
            }

            widgetView.setImageViewUri(R.id.dialView, huri);
            widgetView.setImageViewUri(R.id.himoView, thmuri);
            widgetView.setImageViewUri(R.id.secView, tsuri);
            appWidgetManager.updateAppWidget(highWidComp, widgetView);

        }
        catch (Exception e) {
        }

        prevHmin = minute;
    }

    /**
     * Only the screen receiver is released here; a running frame worker is not interrupted.
     */
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Renders the 60 second-hand frames for the mid widget. refreshingMid is cleared only after
     * the last file is written, and only by the thread of the latest refresh.
     */
    public class midThread extends Thread {

        /**
         * Frame x turns msec by x * 6 degrees about the centre, so frame 15 is at 90 degrees and
         * goes to m15.png. A failed write is printed, and the loop goes on to the next frame.
         */
        public void run() {
            int start = 0;
            int end = 59;
            for (int x = start; x <= end; x++) {
                Bitmap sTBitT = Bitmap.createBitmap(msizemid * 2, msizemid * 2,
                        Bitmap.Config.ARGB_8888);
                Matrix matrix = new Matrix();
                Canvas mCanvas = new Canvas(sTBitT);
                mCanvas.save();
                matrix.setRotate((x / (float) 60) * 360, msizemid, msizemid);
                mCanvas.drawBitmap(msec, matrix, mPaint);
                mCanvas.restore();
                try {
                    FileOutputStream mout = openFileOutput("m" + x + ".png",
                            Context.MODE_WORLD_READABLE);
                    sTBitT.compress(Bitmap.CompressFormat.PNG, 100, mout);
                    mout.flush();
                    mout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (midT == this) {
                refreshingMid = false;
            }
        }
    }

    /**
     * The vmlow branch writes only the 30 even frames, h0.png through h58.png. Otherwise it writes
     * all 60. As with midThread, only the latest refresh's thread clears refreshingHi.
     */
    public class hiThread extends Thread {

        public void run() {
            int start = 0;
            int end = 59;

            if (vmlow) {
                for (int x = start; x <= end; x++) {

                    if (x % 2 == 0) {
                        Bitmap sHBitT = Bitmap.createBitmap(hsizemid * 2, hsizemid * 2,
                                Bitmap.Config.ARGB_8888);
                        Matrix matrix = new Matrix();
                        Canvas hCanvas = new Canvas(sHBitT);
                        hCanvas.save();
                        // Frame x turns hsec by x * 6 degrees about the centre; x = 58 gives 348
                        // degrees.
                        matrix.setRotate((x / (float) 60) * 360, hsizemid, hsizemid);
                        hCanvas.drawBitmap(hsec, matrix, mPaint);
                        hCanvas.restore();

                        try {
                            FileOutputStream hout = openFileOutput("h" + x + ".png",
                                    Context.MODE_WORLD_READABLE);
                            sHBitT.compress(Bitmap.CompressFormat.PNG, 100, hout);
                            hout.flush();
                            hout.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                for (int x = start; x <= end; x++) {
                    Bitmap sHBitT = Bitmap.createBitmap(hsizemid * 2, hsizemid * 2,
                            Bitmap.Config.ARGB_8888);
                    Matrix matrix = new Matrix();
                    Canvas hCanvas = new Canvas(sHBitT);
                    hCanvas.save();
                    matrix.setRotate((x / (float) 60) * 360, hsizemid, hsizemid);
                    hCanvas.drawBitmap(hsec, matrix, mPaint);
                    hCanvas.restore();

                    try {
                        FileOutputStream hout = openFileOutput("h" + x + ".png",
                                Context.MODE_WORLD_READABLE);
                        sHBitT.compress(Bitmap.CompressFormat.PNG, 100, hout);
                        hout.flush();
                        hout.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (hiT == this) {
                refreshingHi = false;
            }
        }
    }

    /**
     * Binding is not offered; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the intent that a widget click launches. midC and hiC choose which stored app may
     * override the default: initMid passes true and false, and initHigh passes false and true. The
     * method returns null when neither a table entry nor a stored app matched.
     */
    public Intent getAlarmPackage(Context context, Boolean midC, Boolean hiC) {
        PackageManager packageManager = context.getPackageManager();
        Intent AlarmClockIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        String[][] clockImpls = new String[][] {{"Standard Alarm", "com.android.alarmclock",
                "com.android.alarmclock.AlarmClock"},
                {"HTC Alarm ClockDT", "com.htc.android.worldclock",
                        "com.htc.android.worldclock.WorldClockTabControl"},
                {"Standard Alarm ClockDT", "com.android.deskclock",
                        "com.android.deskclock.AlarmClock"},
                {"Froyo Nexus Alarm ClockDT", "com.google.android.deskclock",
                        "com.android.deskclock.AlarmClock"},
                {"Moto Blur Alarm ClockDT", "com.motorola.blur.alarmclock",
                        "com.motorola.blur.alarmclock.AlarmClock"},
                {"Samsung Galaxy S", "com.sec.android.app.clockpackage",
                        "com.sec.android.app.clockpackage.ClockPackage"}};
        boolean foundClockImpl = false;

        // The loop does not stop at a match, so when several listed clock activities are
        // installed, the last one in the table sets the component.
        for (int i = 0; i < clockImpls.length; i++) {
            String packageName = clockImpls[i][1];
            String className = clockImpls[i][2];
            try {
                ComponentName cn = new ComponentName(packageName, className);
                // getActivityInfo throws NameNotFoundException for a missing component, which
                // skips that entry and leaves the intent unchanged.
                packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
                AlarmClockIntent.setComponent(cn);
                foundClockImpl = true;
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (midC && midApp != null) {
            // getLaunchIntentForPackage returns null for a package with no launcher activity, so
            // the method can then return null even though foundClockImpl is set.
            AlarmClockIntent = packageManager.getLaunchIntentForPackage(midApp);
            foundClockImpl = true;
        }
        if (hiC && hiApp != null) {
            AlarmClockIntent = packageManager.getLaunchIntentForPackage(hiApp);
            foundClockImpl = true;
        }
        if (!foundClockImpl) {
            AlarmClockIntent = null;
        }
        return AlarmClockIntent;
    }

}
