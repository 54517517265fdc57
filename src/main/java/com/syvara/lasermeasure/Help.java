/*
 * Shows a title and a WebView page chosen by the launching Intent's "title" and "url" extras.
 * Without those extras it shows the `R.string.Help` title and a bundled help asset. Links tapped
 * inside the page go through `MyWebViewClient`: `file` URLs load in place, URLs ending in "pdf" go
 * to a PDF viewer, and anything else opens in the default browser. The lifecycle overrides only
 * log.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Help extends Activity {
// Debugging
static final Boolean D = true;	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Set up the window layout
        TextView titleView = (TextView) findViewById(R.id.title);
        WebView helpView = (WebView) findViewById(R.id.help);

        Intent intent = getIntent();
        // Both extras are used only when "title" is present. Otherwise the fallback title and page
        // are shown.
        if(intent!=null && intent.getExtras()!=null && (intent.getExtras().get("title") !=null)) {
        	titleView.setText(intent.getExtras().get("title").toString());
        	helpView.loadUrl(intent.getExtras().get("url").toString());
        } else {
        	titleView.setText(getResources().getString(R.string.Help));
        	helpView.loadUrl("file:///android_asset/help_measure_android.htm");        	
        }

        helpView.getSettings().setJavaScriptEnabled(true);
        helpView.getSettings().setBuiltInZoomControls(true);
        helpView.setWebViewClient(new MyWebViewClient());
        
        
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
        	boolean urlLoaded = false;
        	
        	//URL to file system
        	if(url.startsWith("file")) {
        		view.loadUrl(url);
        		urlLoaded = true;
        	} else {
        		//pdf direct view
            	if(url.endsWith("pdf")){
            		Intent pdfInt = new Intent(Intent.ACTION_VIEW);
            		pdfInt.setDataAndType(Uri.parse(url),"application/pdf");
            		pdfInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		try {
            			startActivity(pdfInt);
            			urlLoaded = true;
            		} catch (ActivityNotFoundException e) {
            			// `urlLoaded` stays false here, so the PDF URL falls through to the
            			// browser intent below.
            			CU.shortWarning(Help.this, "No application to view PDF directly");
            		}
            	}
        	}
        	
        	//Launch default Web Browser
        	if(!urlLoaded) {
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setData(Uri.parse(url));
        		startActivity(i);
        	}
            // Returning true tells the WebView not to load the URL itself. File URLs were already
            // loaded explicitly by `view.loadUrl` above.
            return true;
        }
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.i("AppInfo", "onStart");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(D) Log.i("AppInfo", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        if(D) Log.i("AppInfo", "onPause");
    }
    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.i("AppInfo", "onStop");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.i("AppInfo", "onDestroy");
    }
    void OnClickListener(View v) {
    	
    }
}
