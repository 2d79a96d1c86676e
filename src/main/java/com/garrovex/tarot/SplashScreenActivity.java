/*
 * Shows the splash layout while the application object holds this activity, until onDestroy clears
 * the reference; it finishes at once when the application reports the splash stopped.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {
	private Tarot tarot;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        tarot = (Tarot) getApplication();
        tarot.setSplashScreenActivity(this);
        if (tarot.isStopSplash())
        	this.finish();
        setContentView(R.layout.splash_screen_layout);
	}
	@Override
	protected void onDestroy() {
		tarot.setSplashScreenActivity(null);
		super.onDestroy();
	}
	
	

}
