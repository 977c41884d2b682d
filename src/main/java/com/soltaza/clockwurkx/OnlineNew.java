/*
 * Fetches a line-based theme listing from the server's "new" address and shows up to MAXITEMS
 * entries, each as a preview image followed by name and developer text, inside nScroll. onResume
 * calls launch, which shows the shared progress dialog and starts getNewTask; the task downloads
 * in the background and builds the rows in onPostExecute, then dismisses that dialog. Tapping a
 * preview calls goClick, which clears the list and, on a worker thread, saves the matching .dwcl
 * file as downtheme.dwcl in the app files directory. It then dismisses the dialog and finishes the
 * activity.
 */
package com.soltaza.clockwurkx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class OnlineNew extends Activity {
	
	/**
	 * Upper bound on listing rows shown; onCreate overwrites it from the "viewMax" setting,
	 * defaulting to 3.
	 */
	private int MAXITEMS=3;
	/**
	 * The listing request appends "new" directly to this string, so it needs its trailing slash.
	 */
	private String HTPATH="http://themes.example/clockwurkx/themes/";
	/**
	 * Every custDiag call replaces this, so each later dismiss acts on the most recently shown
	 * dialog.
	 */
	private ProgressDialog waitDialog;
	private LinearLayout nScroll;
	private ImageLoader imgLoad;
	
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.onlinenew); 
		 imgLoad=new ImageLoader(this, 1);
		 //delete the webview databases
			getApplicationContext().deleteDatabase("webview.db");
			getApplicationContext().deleteDatabase("webviewCache.db");
		 ImageLoader.clearCache();
		 ImageLoader.clearMemory();
		 nScroll=(LinearLayout)findViewById(R.id.newScroller);
		//Shared preference VIEWMAX
		MAXITEMS=this.getSharedPreferences("Settings", MODE_PRIVATE).getInt("viewMax", 3);
	}
	
	/**
	 * The dialog must be shown before the task starts, because onPostExecute dismisses waitDialog
	 * unconditionally.
	 */
	public void launch(){
		custDiag(getString(R.string.loading_newest));
		getNewTask mTask=new getNewTask();
    	mTask.execute();
	}
	
	/**
	 * The list is cleared first so no other preview can be tapped during the download. Network I/O
	 * can't run on the UI thread, so getOTheme runs on a plain thread and closes the dialog and
	 * activity itself.
	 */
	private void goClick(String fname){
		final String ffname=fname;
		custDiag(getString(R.string.loading_download));
		nScroll.removeAllViews();
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        getOTheme(ffname);
		    }
		});

		thread.start(); 
	}
	
	/**
	 * Streams the link in 1 KB chunks into downtheme.dwcl in the app files directory, replacing
	 * any earlier download of that name.
	 */
	private void getOTheme(String link){
        try {
            URL url = new URL(link);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            String dDir=getFilesDir().getPath()+"/";
            String filename=dDir+"downtheme.dwcl";
            File file = new File(filename);
            file.createNewFile();
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                    InputStream inputStream = c.getInputStream()) {
                int bufferLength = 0;
                byte[] buffer = new byte[1024];
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                	fileOutput.write(buffer, 0, bufferLength);
                }
            }
         } catch (MalformedURLException e) {
            // A malformed link fails in the URL constructor before any file is opened, so nothing
            // is deleted here. This catch must stay above IOException, which MalformedURLException
            // extends, or Java rejects it as unreachable.
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
            //no half-downloaded theme is left to apply
            new File(getFilesDir(), "downtheme.dwcl").delete();
         }
        // Runs after success and failure alike. The dialog has to be dismissed on the UI thread,
        // and finish then ends the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                waitDialog.dismiss();
            }});
        finish();
	}
	
	/**
	 * Views are dropped on pause and onResume calls launch again, so the listing is refetched on
	 * every return and is never shown twice.
	 */
	public void onPause(){
  	  super.onPause();
  	  nScroll.removeAllViews();
  	  System.gc();
    }
	
	public void onResume(){
		super.onResume();
		launch();
	}
	
	//make the custom dialog
	private void custDiag(String message){
    	waitDialog=new ProgressDialog(this);
    	waitDialog.setIndeterminate(true);
    	waitDialog.setCancelable(true);
    	waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	waitDialog.setMessage(message);
    	waitDialog.show();
    }
	
	/**
	 * inString and isok carry the result from doInBackground to onPostExecute; isok false means
	 * onPostExecute only dismisses the dialog.
	 */
	public class getNewTask extends AsyncTask<Void, Void, Void> {
		String inString;
		boolean isok;
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
		}
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	isok=true;
	    	try{
	    		DefaultHttpClient httpclient = new DefaultHttpClient();
	    		HttpGet httpget = new HttpGet(HTPATH+"new");
	    		HttpResponse response = httpclient.execute(httpget);
	    		HttpEntity ht = response.getEntity();
	    		BufferedHttpEntity buf = new BufferedHttpEntity(ht);
	    		InputStream is = buf.getContent();
	    		BufferedReader r = new BufferedReader(new InputStreamReader(is));
	    		StringBuilder total = new StringBuilder();
	    		//we should reading this line by line!
	    		String line;
	    		//use a stack to have LIFO functions
	    		Stack<String> lines = new Stack<String>();
	    		// Lines are pushed, then popped, so the display order is the reverse of the
	    		// server's: a response a, b, c is shown as c, b, a.
	    		while ((line = r.readLine()) != null) {
	    			lines.push(line);
	    		}
	
	    		//pop the stack and write the output
	    		while (!lines.empty()){
	    			total.append(lines.pop() + "\n");
	    		}
	
	    		inString=total.toString();
	    		// Because of the reversal, this tests the response's last line; a page ending with
	    		// that tag counts as a failure.
	    		if (inString.startsWith("</body>")){
	    			isok=false;
	    		}
	    	}	
	        catch(Exception e){
	        	isok=false;
	            e.printStackTrace();
	        }
	    	return null;
	    }
	    
	    @SuppressWarnings("deprecation")
		@Override
	    protected  void onPostExecute(Void result) {
        	if (isok==true){
        		Scanner scanner = new Scanner(inString);
        		int count=0;
        		// Each line is image::name::developer. Only complete rows count toward MAXITEMS.
        		while (scanner.hasNextLine() && (count < MAXITEMS)){
        			
        			String[] sline=scanner.nextLine().split("::");
        			//a blank or broken line lacks the name and developer, pass it over
        			if (sline.length < 3){
        				// Skipping before count++ means malformed lines don't use up the MAXITEMS
        				// quota.
        				continue;
        			}
        			
        			//build the message boxes
          		  	
        			TextView nameText = new TextView(OnlineNew.this);
          		  	nameText.setText(sline[1]);
          		  	nameText.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT));
          		  	nameText.setGravity(Gravity.CENTER);
          		  	nameText.setTextColor(Color.parseColor("#222222"));
          		  	nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
          		  
          		  	TextView devText = new TextView(OnlineNew.this);
          		  	devText.setText("by " + sline[2]);
          		  	devText.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT));
          		  	devText.setGravity(Gravity.CENTER);
          		  	devText.setTextColor(Color.parseColor("#666666"));
          		  	devText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
          		 
                	 ImageView tempView = new ImageView(OnlineNew.this);
             		 // Field 0 is both the preview URL and the download source: on tap "x.png"
             		 // becomes "x.dwcl" and getOTheme opens it as is, so it must be an absolute
             		 // URL. replace changes every ".png" in the string, not just the suffix.
             		 tempView.setTag(sline[0]);
             		 final String fline=sline[0]; 
             		 tempView.setOnClickListener(new View.OnClickListener()
                	    {
            				@Override
            				public void onClick(View v) {
            					goClick(fline.replace(".png",".dwcl"));
            				}
                	    });
                	    
             		 imgLoad.DisplayImage(fline, tempView);
                	 // Each row adds three views in a fixed order: image, then name, then
                	 // developer.
                	 nScroll.addView(tempView);
  	         
          		  
          		  	//add the text items
  	           		nScroll.addView(nameText);
  	           		nScroll.addView(devText);
  	          
        			
        			count++;
        		}
        	}
        	
        	//cleanup
        	waitDialog.dismiss();
	    }
	  }
}
