/*
 * Keeps the running Application in a static field set during onCreate, so get returns null before
 * then, and builds one AppManager from the application context.
 */
package com.garnera.sayesportable.app;

import android.app.Application;

public class App extends Application {

	private static Application app;
	public static final String TAG = "_TAG";
	public static final String RFSTAR_DEVICE = "rfstar_device";
	
	public AppManager manager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this; 
		manager = new AppManager(getApplicationContext());
	}
	
	public static Application get(){
		return app;
	}
}
