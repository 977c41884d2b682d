/*
 * Tab screen with upload, top and newest tabs, each hosting its own activity through an intent.
 * Whenever it pauses, it deletes temptheme.dwcl and upload.png from the app's files directory.
 */
package com.soltaza.clockwurkx;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import java.io.File;

public class OnlineActivity extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.onlinemain);
        
        final TabHost host = this.getTabHost();

        // Each tab's tag and indicator label use the same localized string, so a tab's tag changes
        // with the language.
        TabHost.TabSpec uploadspec = host.newTabSpec(getString(R.string.tab_upload));
        uploadspec.setIndicator(getString(R.string.tab_upload));
        final Intent uploadIntent = new Intent(this, OnlineUpload.class);
        uploadspec.setContent(uploadIntent);

        TabHost.TabSpec topspec = host.newTabSpec(getString(R.string.tab_top));
        topspec.setIndicator(getString(R.string.tab_top));
        final Intent topIntent = new Intent(this, OnlineTop.class);
        topspec.setContent(topIntent);
        
        TabHost.TabSpec newestspec = host.newTabSpec(getString(R.string.tab_new));
        newestspec.setIndicator(getString(R.string.tab_new));
        final Intent newestIntent = new Intent(this, OnlineNew.class);
        newestspec.setContent(newestIntent);

        // Add all tabs
        host.addTab(uploadspec);
        // The upload tab is added first, so it is the tab shown when the screen opens.
        host.addTab(topspec);
        host.addTab(newestspec);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Deleting on every pause means a temporary theme or upload image does not survive leaving
        // this screen, including switching to another app.
        String iPath = getFilesDir().getPath() + "/" + "temptheme" + ".dwcl";
		File tFile = new File(iPath);
		if(tFile.exists())
			tFile.delete();
		
		iPath = getFilesDir().getPath() + "/" + "upload.png";
		tFile = new File(iPath);
		if(tFile.exists())
			tFile.delete();
    }
}
