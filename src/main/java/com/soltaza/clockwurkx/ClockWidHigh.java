package com.soltaza.clockwurkx;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

@SuppressLint("SdCardPath")
public class ClockWidHigh extends AppWidgetProvider {
	
	/**
	 * Used to interpret if the package has changed
	 * @see ClockWidget.curCon
	 */
	public static String curCon = null;
	/**
	 * Cleared in onReceive once an update broadcast has been handled while it is set.
	 */
	public static boolean booting = false;
	
	/**
	 * Boolean value of package change
	 * @see ClockWidget.curCon
	 */
	boolean nuPkg = false;
	
	/**
	 * Continuous service variable
	 */
	private PendingIntent service = null;

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	// Records the code path so onReceive can tell a later broadcast from a different package
    	// path.
    	curCon = context.getPackageCodePath();
    	
		// Set an Alarm for updating the Clock every second
		Calendar startTime = Calendar.getInstance();
		// The first tick lands 50 ms into the next whole second. For example, 12:00:07.830 becomes
		// 12:00:08.050. Calendar is lenient, so second 60 rolls into the next minute.
		startTime.set(Calendar.MILLISECOND, 50);
		startTime.set(Calendar.SECOND, startTime.get(Calendar.SECOND) + 1);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		Intent serviceIntent = new Intent(context, TickerService.class);
		if(service == null)
			service = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// If not booting, update the clock start image.
		if (!booting){
			// hdial.png in the files dir marks a configured high clock. refHigh is raised only
			// when that file exists.
			String sDir = context.getFilesDir().getPath() + "/";
			File tFile = new File(sDir + "hdial" + ".png");
			if(tFile.exists()){
				TickerService.refHigh = true;
			}
		}
		
		// Start the clock updates
		alarmManager.setRepeating(AlarmManager.RTC, startTime.getTimeInMillis(), 1000, service);
        
    }

    /**
     * Occurs when widget is disabled from the last instance of widget instances
     */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		// variable detailing if service should be killed
		boolean kill = true;
		
		String dDir = context.getFilesDir().getPath() + "/";
		
		File directory = new File(dDir);
		FileFilter filter = new FileFilter() {
			public boolean accept(File theFile) {
				// This removes every plain file whose name starts with "h", not only hdial.png.
				return theFile.isFile() ? theFile.getName().startsWith("h") : false;
			}
		};
		
		// Delete images
		for (File deletableFile : directory.listFiles(filter)) {
			deletableFile.delete();
		}
		
		TickerService.high = false;
		
		// check if smaller clocks are used
		String iPath = dDir + "mdial" + ".png";
		// mdial.png is the marker for mid clocks. ClockWidget.onDisabled deletes it along with its
		// other "m" files, so after that this check lets the service be killed.
		File tFile = new File(iPath);
		if(tFile.exists())
			kill = false;
		
		// Kill the service if no clocks are present
		if(kill){
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
			Intent serviceIntent = new Intent(context, TickerService.class);		
			
			service = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);		
			alarmManager.cancel(service);
			context.stopService(serviceIntent);
			
			// This ends the whole process. Static state such as curCon and booting starts again
			// from its defaults on the next launch.
			System.exit(0);
		}
		
	}

	/**
	 * Occurs when the first clock is added to the screen
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		// Set the package name
		curCon = context.getPackageCodePath();
		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
        	
        	// If the first of this package or a new Clock is being added
        	String tempCon = context.getPackageCodePath();
    		// curCon is null in a fresh process, so the first update broadcast after a start
    		// counts as a new package.
    		if(tempCon.equals(curCon))
    			nuPkg = false;
    		else
    			nuPkg = true;
        	// While booting or on a new package, every id in the broadcast is updated, and then
        	// booting is cleared.
        	if(ClockWidHigh.booting || nuPkg){
        		final Bundle extras = intent.getExtras();
        		
	            if (extras != null) {
	                final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	                
	                if ((appWidgetIds != null) && (appWidgetIds.length > 0)) {
	                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
	                }
	            }
	            
	            ClockWidHigh.booting = false;
        	}
        	
        	// A single-id update is handled as well, even after the bulk path above has already
        	// run.
        	int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	if(widgetID != AppWidgetManager.INVALID_APPWIDGET_ID){
        		onUpdate(context, AppWidgetManager.getInstance(context), new int[] {widgetID});
        	}
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {        	
            final Bundle extras = intent.getExtras();
		     
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
		        final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		        this.onDeleted(context, new int[] { appWidgetId });
		    }
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
        	onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
        	onDisabled(context);
        }
        
    }
	
}
