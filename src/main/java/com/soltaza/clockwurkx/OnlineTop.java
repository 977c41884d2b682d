/*
 * Lists up to 20 themes from the server's "top" address as preview, name and developer rows in
 * tScroll, keeping the server's line order. It follows the same steps as the "new" listing:
 * onResume, launch, getTopTask, then goClick on a preview tap. That path saves downtheme.dwcl on a
 * worker thread. It then reads that file back line by line with readFile. Each line whose first
 * ":" field starts with "c" is fetched from the server into the web folder on external storage,
 * but only when isInsideDir confirms the target stays inside that folder. After this the dialog is
 * dismissed and the activity finishes.
 */
package com.soltaza.clockwurkx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class OnlineTop extends Activity {
	
	/**
	 * onCreate replaces this with 20; the stored viewMax setting isn't read here.
	 */
	private int MAXITEMS=3;
	private String HTPATH="http://themes.example/clockwurkx/themes/";
	private String eDir=Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Folder on external storage that receives the custom files listed inside a downloaded theme.
	 */
	private String wDir= eDir + ".ClockWurkxPro/web/";
	private ProgressDialog waitDialog;
	private LinearLayout tScroll;
	private ImageLoader imgLoad;
	
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.onlinetop);
		 imgLoad=new ImageLoader(this, 1);
		//delete the webview databases
		try{
			// Failures deleting the webview databases are ignored, so the screen still opens.
			getApplicationContext().deleteDatabase("webview.db");
			getApplicationContext().deleteDatabase("webviewCache.db");
		} catch(Exception e){}
		 tScroll=(LinearLayout)findViewById(R.id.topScroller);
		 
		MAXITEMS=20;
	}
	
	public void launch(){
		custDiag(getString(R.string.loading_top));
		getTopTask mTask=new getTopTask();
    	mTask.execute();
	}
	
	
	/**
	 * Clears the list so nothing else can be tapped, then downloads on a worker thread; getOTheme
	 * dismisses the dialog and finishes the activity when done.
	 */
	private void goClick(String fname){
		final String ffname=fname;
		custDiag(getString(R.string.loading_download));
		tScroll.removeAllViews();
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        getOTheme(ffname);
		    }
		});

		thread.start(); 
		
		
	}

	/**
	 * First saves the theme exactly as a plain download would, then reads the saved file back to
	 * fetch each custom file it lists.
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
            
            
            
            
            //read the file for any file-listed stuff
    		try{
    			//open the saved file
    				String[] filelist = readFile(dDir+"downtheme.dwcl");
    				
    				//download the custom images listed in it
    				for (String entry: filelist){
    					// readFile leaves null in every slot past its last line, so those slots
    					// are skipped.
    					if (entry != null){
    						// Only the text before the first ":" is used. An entry is a custom
    						// file when that name starts with "c".
    						String[] subStrings = entry.split(":");
    						if(subStrings[0].startsWith("c")){
    							String clink="";
    							//get the proper link
    							try{
        							// The folder is characters 3 to 66 of the name, so a
        							// 70-character name gives a 64-character folder. A name
        							// shorter than 67 characters throws here and falls back to the
        							// bare base URL.
        							clink=HTPATH+(subStrings[0].substring(3, 67))+"/"+subStrings[0];
    							}
    							catch(Exception e){
    								clink=HTPATH;
    							}
    							
    							//download
    							byte[] buffer1=new byte[1024*8];
    							// The whole file is collected in memory first, so nothing is
    							// written for a download that fails midway.
    							ByteArrayOutputStream output = new ByteArrayOutputStream();
    							try (InputStream is = (InputStream) new URL(clink).getContent()) {
    								while (true){
    									int bytesRead=is.read(buffer1);
    									
    									if (bytesRead==-1){
    										break;
    									}
    									output.write(buffer1,0,bytesRead);
    								}
    							}
    							//if we got here then we have the bytestream, write it to the web dir
    							String filename1=wDir+subStrings[0];
    					        File file1 = new File(filename1);
    					        // Canonical resolution exposes names whose ".." or separators
    					        // would land outside wDir; those entries are skipped without
    					        // writing.
    					        if (!isInsideDir(new File(wDir), file1)){
    					        	continue;
    					        }
    					        
    					        // FileOutputStream needs wDir to exist. Any IOException in this
    					        // loop, from fetching or writing, ends the loop and skips the
    					        // remaining entries. The inner catch handles it, so the saved
    					        // theme file is not deleted.
    					        try (FileOutputStream fos = new FileOutputStream(file1)) {
    					        	fos.write(output.toByteArray());
    					        }
    							
    						}
    					}
    				}
    		}catch(IOException e1){
    			Log.e("themes", "custom file"+e1.getMessage());
    			}
         } catch (MalformedURLException e) {
            // Thrown by the URL constructor before the theme file is opened, so nothing is
            // removed. It must precede the IOException catch, which it extends.
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
            //no half-downloaded theme is left to apply
            new File(getFilesDir(), "downtheme.dwcl").delete();
         }
        // Reached after success or failure; the dismiss is posted to the UI thread, and finish
        // ends the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                waitDialog.dismiss();
            }});
        finish();
	}
	
	/**
	 * Views are removed here and rebuilt by launch in onResume, so each return refetches the list
	 * without duplicating rows.
	 */
	public void onPause(){
	  	  super.onPause();
	  	  tScroll.removeAllViews();
	  	  System.gc();
	}
		
	public void onResume(){
			super.onResume();
			launch();
	}
	
	/**
	 * Canonical paths resolve ".", ".." and symbolic links before comparing. The separator is
	 * appended so that a sibling folder such as /sdcard/web2/x isn't taken as inside /sdcard/web.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * Reads the file one byte at a time and turns each byte into one char, so multi-byte text
	 * isn't decoded. The array starts at 12 slots and doubles when full (12, 24, 48), with null
	 * after the last line. Text after the final newline is never returned.
	 */
	private String[] readFile(String fName) throws IOException{
		 
	     String[] out=new String[12];
	     File inPutFile = new File(fName);
	     FileInputStream is = new FileInputStream(inPutFile);
	     StringBuffer sb = new StringBuffer();
	     char singleByte;
	     int intByte;
	     int count = 0;

	     while ((intByte = is.read()) >= 0){
	       singleByte=(char) intByte;
	       //we ignore control characters except newline
	       if (singleByte>=32) {
	    	   sb.append(singleByte);
	       }
	       if (singleByte=='\n'){
	    	   //add to list, growing it when it is full
	    	   if (count==out.length){
	    		   out=Arrays.copyOf(out, count*2);
	    	   }
	    	   out[count]=new String(sb);
	    	   count +=1;

	    	   //clear the line
	    	   sb.delete(0, sb.length());
	       }
	     }
	     is.close();
	     return out;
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
	 * Same fields and flow as the "new" listing task, but lines keep the server's order.
	 */
	public class getTopTask extends AsyncTask<Void, Void, Void> {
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
                        HttpGet httpget = new HttpGet(HTPATH+"top");
                        HttpResponse response = httpclient.execute(httpget);
                        HttpEntity ht = response.getEntity();
                        BufferedHttpEntity buf = new BufferedHttpEntity(ht);
                        InputStream is = buf.getContent();
                        BufferedReader r = new BufferedReader(new InputStreamReader(is));
                        StringBuilder total = new StringBuilder();
                        //we should reading this line by line!
                        String line;
                        while ((line = r.readLine()) != null) {
                        	total.append(line +"\n");
                        }

                        inString=total.toString();
                        // With no reversal, this tests the response's first line.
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
            // At most 20 complete rows are shown; lines with fewer than three "::" fields are
            // skipped without counting.
            while (scanner.hasNextLine() && (count < MAXITEMS)){
                    
                    String[] sline=scanner.nextLine().split("::");
                    //a blank or broken line lacks the name and developer, pass it over
                    if (sline.length < 3){
                    	continue;
                    }
                    
            		//build the message boxes

    			  	TextView nameText = new TextView(OnlineTop.this);
    			  	nameText.setText(sline[1]);
    			  	nameText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
    			  	nameText.setGravity(Gravity.CENTER);
    			  	nameText.setTextColor(Color.parseColor("#222222"));
    			  	nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

    			  	TextView devText = new TextView(OnlineTop.this);
    			  	devText.setText("by " + sline[2]);
    			  	devText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
    			  	devText.setGravity(Gravity.CENTER);
    			  	devText.setTextColor(Color.parseColor("#666666"));
    			  	devText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            		 ImageView tempView = new ImageView(OnlineTop.this);
        		 // Field 0 serves as the preview URL and, with every ".png" replaced by ".dwcl",
        		 // as the absolute download link given to getOTheme.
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
            	 // Rows are appended as image, then name, then developer.
            	 tScroll.addView(tempView);
            	

    			  	//add the text items
    				tScroll.addView(nameText);
    				tScroll.addView(devText);
            	
            		
                    
                    count++;
            }
    	}

            //cleanup
            waitDialog.dismiss();
    }
  }
}
