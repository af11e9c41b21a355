/*
 * Holds a static application Context and current Activity that other code sets and reads; both
 * start null, so get() and currentActivity() return null until set() or setCurrentActivity() runs,
 * and each activity read or write is logged.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;

public class AppContext{
	/** The Constant TAG. */
	public static final String TAG = AppContext.class.getName();
	private static Context applicationContext;
	private static Activity currentActivity;
	
	
	/**
	 * The private constructor stops other classes from creating instances, so all access goes
	 * through the static methods.
	 */
	private AppContext() {}

	public static Context get() {
		return applicationContext;
	}

	public static void set(Context newContext) {
		applicationContext = newContext;
	}
	
	public static Activity currentActivity(){
		Logger.logd(TAG, StringHelper.build("currentActivity() returning " ,Utils.stripDevPkgName(currentActivity)));
		return currentActivity;
	}

	public static void setCurrentActivity(Activity newAct){
		Logger.logd(TAG, StringHelper.build("setCurrentActivity() -> ", Utils.stripDevPkgName(newAct)));
		currentActivity = newAct;
		
	}
}
