/*
 * Shows the app's bundled HTML manual in a WebView sized to a fraction of the screen. The window
 * title gets the installed app's version name appended when the package lookup succeeds. Two
 * buttons let the user reload the manual's start page or close the activity.
 */
package com.telledex.android.helpview;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telledex.android.brushpainter.Config;

import jp.co.telteno.tabpaint.R;

public class HelpView
	extends  Activity
	implements View.OnClickListener
{
	private static final String LOG_TAG = "HelpView";

 	public static final String HELP = "file:///android_asset/manual/index.html";


	private WebView mWebView;

	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if (Config.DEBUG) Log.v(LOG_TAG, "*** onCreate ***");

		String title = getString( R.string.help );
		PackageManager pkgmngr = getPackageManager();
		try{
			PackageInfo   pkginfo = pkgmngr.getPackageInfo(Config.APP_PACKAGE, 0);
			title += " - version "+pkginfo.versionName;
		}catch(Exception e){
			if (Config.DEBUG) e.printStackTrace();
		}
		setTitle( title );

		DisplayMetrics outmetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outmetrics);

		setContentView( R.layout.helpview );

		mWebView = (WebView)findViewById( R.id.helpView );
		{
			int width, height;
			// A square screen has equal sides, so it takes the landscape branch.
			if( outmetrics.widthPixels < outmetrics.heightPixels){
				// portrait
				width  = outmetrics.widthPixels / 10*9;
				height = outmetrics.heightPixels/ 10*7;
			}else{
				// landscape
				width  = outmetrics.widthPixels / 10*8;
				height = outmetrics.heightPixels/ 10*6;
			}
			LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams( width, height );
			// The margins are raw pixels, not density-scaled.
			params.setMargins( 15, 15, 15, 15 );
			mWebView.setLayoutParams( params );
		}
		mWebView.getSettings().setJavaScriptEnabled(true);

		findViewById(R.id.top).setOnClickListener(this);
		findViewById(R.id.close). setOnClickListener(this);

		mWebView.loadUrl(HELP);
	}

    public void onClick(View v) {
        int id = v.getId();
        switch( id ) {
        // This reloads the start URL, not a history back-step, so the user always returns to the
        // index page.
        case R.id.top:
        	mWebView.loadUrl(HELP);
          	break;
        case R.id.close:
        	finish();
            break;
        }
    }
}
