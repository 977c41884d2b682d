/*
 * Lets the user upload a locally stored preview image and theme file to a web server as one
 * multipart POST, tagged with a SHA-256 hash of a matching device account name. On create it
 * checks for a network, then start() picks and hashes the account, and a background task asks the
 * server for the developer name stored under that hash. Only after that task finishes is the
 * upload button enabled. A click validates both text fields, shows a spinner and runs sendHTTP()
 * on a new thread, which streams the files and form fields and reports the reply back on the UI
 * thread. The uploading flag, set on click and cleared in each UI-thread callback, blocks a second
 * upload while one runs.
 */
package com.soltaza.clockwurkx;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class OnlineUpload extends Activity {
	
	/**
	 * Multipart pieces: each part ends with lineEnd then twoHyphens+boundary, and the last
	 * boundary gets an extra twoHyphens to close the body. HTPATH is the base for both the upload
	 * script and the per-hash dev lookup.
	 */
	private String lineEnd = "\r\n",
				   twoHyphens = "--",
				   boundary =  "*****",
				   HTPATH = "http://www.themehost.example/themes/";
	/**
	 * Shared by sendHTTP() and writeFile(); sendHTTP must open it before writeFile runs.
	 */
	private DataOutputStream outputStream;
	private ImageView uploadImage;
	private Button upload;
	private ProgressDialog waitDialog;
	/**
	 * devname holds what the server returned, or "NUSER" for a new user, so sendHTTP sends the dev
	 * field only when the text box differs from it.
	 */
	private String email, emailHash, devname;
	/**
	 * nuUser is set by getDevTask when the lookup gets no 200 reply; uploading guards against
	 * overlapping uploads.
	 */
	private Boolean proceed, nuUser, uploading;
	private EditText name, devtext;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network the activity shows a red toast and closes before any layout is set.
        if(isNetworkConnected()){
        	setContentView(R.layout.onlineupload);
        	start();
        }else{
        	custToast(getString(R.string.no_network),3);
        	finish();
        }
    }
	
	//Checks if the device can access the internet.
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Any non-null active network counts as online; reaching the server is not tested here.
		return (ni != null);
	}
	
	private void start(){
		email = "";
		emailHash = "";
		nuUser = false;
		uploading = false;
		String sDir=getFilesDir().getPath()+"/";
		uploadImage = (ImageView) findViewById (R.id.UploadImage);
        // Preview comes from upload.png in the app's private files directory, the same file
        // sendHTTP uploads.
        uploadImage.setBackgroundDrawable(Drawable.createFromPath(sDir+"upload.png"));
        upload = (Button) findViewById(R.id.Upload);
        upload.setEnabled(false);//Disabled to prevent user from clicking while we don't know if it's a new user
        name = (EditText)findViewById(R.id.nameText);
        devtext = (EditText)findViewById(R.id.devText);
        // getMail also fills email and emailHash, which the dev lookup started next needs for its
        // URL.
        proceed = getMail();
        // The lookup's onPostExecute enables the upload button, so clicks can't happen before
        // nuUser and devname are known.
        getDevTask devTask = new getDevTask();
        devTask.execute();
        if(proceed){
        	upload.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			upClick();
        		}
        	});
        }else{
        	custToast(getString(R.string.account_failed),3);
        	custToast(getString(R.string.account_failed2),3);
        	finish();
        }
	}
	
	private void upClick(){
		// Both field checks run, so both warnings can show when both fields are empty.
		if(!uploading){
			if(name.getText().toString().equals("")){
				custToast(getString(R.string.enter_name),2);
			}
			if(devtext.getText().toString().equals("")){
				custToast(getString(R.string.enter_dev),2);
			}
			if(!name.getText().toString().equals("")&&!devtext.getText().toString().equals("")){
				custDiag(getString(R.string.loading_upload));
				// Set on the UI thread before the worker starts, so a quick second tap already
				// sees it.
				uploading = true;
				// Network I/O runs off the UI thread; sendHTTP posts its results back with
				// runOnUiThread.
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						sendHTTP();
					}
				});
				thread.start();
			}
		}else{
			custToast(getString(R.string.cur_uploading),2);
		}
	}
	
	//Gets the account name associated with the device and checks if it's gmail or google.
	private boolean getMail(){
		Boolean found = false;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(getBaseContext());
		Account[] accounts = accountManager.getAccounts();
		// The loop does not stop at a match, so when several accounts qualify the last one wins.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				// Only addresses whose lowercase form contains one of these two substrings are
				// accepted.
				if(account.name.toLowerCase().contains("gmail")||account.name.toLowerCase().contains("google")){
					email = account.name;
					found = true;
				}
			}
		}
		if(found){
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(email.getBytes());
				byte byteData[] = md.digest();	 
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < byteData.length; i++){
					// Adding 0x100 makes each byte a three-digit hex number and substring(1) drops
					// the leading 1, giving two zero-padded digits; byte 0x0a becomes 0x10a,
					// "10a", then "0a". A 32-byte digest yields 64 hex characters.
					sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
				}	 
				emailHash = sb.toString();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
		}
		return found;
	}
	
	//Uploads the local image and theme files to the site as a multipart form.
	private void sendHTTP(){
		// Snapshots of fields and the dev text box, read on this worker thread.
		final Boolean fnuUser = nuUser;
		final String femail = email;
		final String femailHash = emailHash;
		final String fdevname = devtext.getText().toString();
		try{ 
			URL connectURL;
			InputStream in;
			InputStreamReader isw;
			outputStream = null;
			String imgPath = getFilesDir().getPath()+"/upload.png";
			String themePath = getFilesDir().getPath()+"/temptheme.dwcl";
			String urlServer = HTPATH+"upload.php";
			connectURL = new URL(urlServer);
			HttpURLConnection connection = (HttpURLConnection) connectURL.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			outputStream = new DataOutputStream(connection.getOutputStream());
			// The opening boundary; every later part writes its own trailing boundary, so parts
			// can be skipped without tracking which one comes first.
			outputStream.writeBytes(twoHyphens + boundary +lineEnd);
			//writes the image file
			writeFile("imagefile",imgPath);
			//writes the theme file
			writeFile("themefile",themePath);
			//sends the new user boolean
			if (fnuUser){
				outputStream.writeBytes("Content-Disposition: form-data; name=\"newuser" + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes("true" + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				//sends users raw email address to be registered in php
				outputStream.writeBytes("Content-Disposition: form-data; name=\"email" + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(femail + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}
			//sends users developer name if it changed
			if(!fdevname.equals(devname)){
				outputStream.writeBytes("Content-Disposition: form-data; name=\"dev" + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(fdevname + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			}
			//sends theme name
			outputStream.writeBytes("Content-Disposition: form-data; name=\"name" + "\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(titleIze(name.getText().toString()) + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			//sends users hashed email
			outputStream.writeBytes("Content-Disposition: form-data; name=\"hash" + "\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(femailHash + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			// Responses from the server (code and message)
			final int serverResponseCode = connection.getResponseCode();
			String dataIn="";
			try {
				in = connection.getInputStream();
				isw = new InputStreamReader(in);
				// Reads the body one char at a time; if getInputStream throws, as it does for
				// error statuses, dataIn stays empty and the error is only logged.
				int data = isw.read();
				while (data != -1) {
					char current = (char) data;
					data = isw.read();
	        		dataIn+=current;
	        	}
				isw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			final String fdataIn = dataIn;
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					waitDialog.dismiss();
					// A non-200 status shows a red toast with the code; a 200 reply containing
					// SUCCESS disables the button so the same theme isn't sent again. A non-empty
					// body is then shown as a blue toast.
					if(serverResponseCode != HttpURLConnection.HTTP_OK){
						custToast("Result Code:" + serverResponseCode,3);
					}else if(fdataIn.contains("SUCCESS")){
						upload.setEnabled(false);//disables button so it's not even clickable
					}
					if(fdataIn != ""){
						custToast(fdataIn,4);
					}
					uploading = false;
				}
			});
			outputStream.flush();
			outputStream.close();
			connection.disconnect();
		} catch (final IOException fex) {
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					waitDialog.dismiss();
					custToast("ERROR:"+fex.getMessage(),3);
					uploading = false;
				}
			});
		}
	}
	
	//AsyncTask to fetch the developer name stored in the user's directory
	public class getDevTask extends AsyncTask<Void, Void, Void> {
		String dev;
		int code;
		@Override
		protected Void doInBackground(Void... params) {
			URL u;
			try{
				u = new URL(HTPATH+emailHash+"/dev");
				try {
					HttpURLConnection huc = (HttpURLConnection) u.openConnection();
					huc.setRequestMethod("GET");
					huc.connect();
					code = huc.getResponseCode();
					InputStream in;
					InputStreamReader isw;
					String dataIn="";
					try {
						in = huc.getInputStream();
						isw = new InputStreamReader(in);
						int data = isw.read();
						while (data != -1) {
							char current = (char) data;
							data = isw.read();
							dataIn+=current;
	        			}
						isw.close();
						dev = dataIn;
					} catch (Exception e) {
							e.printStackTrace();
					}
					huc.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch(MalformedURLException e1){
				e1.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// No dev record marks the user as new, fills the box with "Anon" and sets devname to
			// the sentinel that sendHTTP compares against.
			if(code != HttpURLConnection.HTTP_OK){
				nuUser = true;
				custToast(getString(R.string.new_user),1);
				devname = "NUSER";
				devtext.setText("Anon");
			}else{
				devname = dev;
				devtext.setText(devname);
			}
			// Enabled in both branches, ending the wait that start() set up.
			upload.setEnabled(true);
		}
	}
	
	/**
	 * Uppercases the first character and the first non-whitespace character after each whitespace
	 * run, leaving the rest alone; "my  dark theme" becomes "My  Dark Theme". Empty input returns
	 * an empty string.
	 */
	private String titleIze(String source){
		boolean cap = true;
		char[] out = source.toCharArray();
		int len = source.length();
		for(int i=0;i<len;i++){
			if(Character.isWhitespace(out[i])){
				cap = true;
			}else if(cap){
				out[i] = Character.toUpperCase(out[i]);
				cap = false;
			}
		}
		return new String(out);
	}
	
	/**
	 * Writes one file part: header naming the form field and the full local path as filename, a
	 * blank line, the bytes in chunks of at most 1 MiB, then CRLF and the next boundary. Errors
	 * are logged and swallowed; a file that can't be opened adds no part and the upload goes on.
	 */
	private void writeFile(String name, String path){
		try {
			int bytesRead, bytesAvailable, bufferSize, maxBufferSize = 1024*1024;
			byte[] buffer;
			FileInputStream fileInputStream = new FileInputStream(new File(path) );
			try {
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name +"\";filename=\"" + path +"\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				// Chunk size follows available(), so the loop ends once available() returns 0 and
				// read returns 0, or at end of stream.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileInputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
	}
	
	/**
	 * type picks the icon: 1 green, 2 yellow, 3 red, 4 blue; other values keep the layout's
	 * default.
	 */
	@SuppressLint("NewApi")
	private void custToast(String message, int type){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.cutoast,(ViewGroup) findViewById(R.id.toastbase));
		ImageView image = (ImageView) layout.findViewById(R.id.toasticon);
		TextView text = (TextView) layout.findViewById(R.id.toasttext);
		switch(type){
			case 1:
				image.setImageResource(R.drawable.atoastgre);
				break;
			case 2:
				image.setImageResource(R.drawable.atoastyel);
				break;
			case 3:
				image.setImageResource(R.drawable.atoastred);
				break;
			case 4:
				image.setImageResource(R.drawable.atoastblu);
				break;
		}
		text.setText(message);
		Point size = new Point();
		WindowManager wi = getWindowManager();
		int height;
		// Display.getSize is used from this API level on, getHeight on older ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			wi.getDefaultDisplay().getSize(size);
			height = size.y;
		}else{
			Display d = wi.getDefaultDisplay(); 
			height = d.getHeight();
		}
		// 7/16 of the screen height with each term rounded down; for a height of 1600 that is
		// 400+200+100 = 700 pixels.
		int offset = ((height/4)+(height/8)+(height/16));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.FILL_HORIZONTAL, 0, offset);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * The spinner can't be cancelled by the user; it is kept in waitDialog so sendHTTP's callbacks
	 * can dismiss it, and each call replaces the previous one.
	 */
	private void custDiag(String message){
		waitDialog = new ProgressDialog(this);
		waitDialog.setIndeterminate(true);
		waitDialog.setCancelable(false);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage(message);
		waitDialog.show();
	}
}
