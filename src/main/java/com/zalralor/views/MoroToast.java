/*
 * Static helpers that build a Toast on the application context and show it at once. The text comes
 * from a string resource or a literal message, and the toast is placed either vertically centred
 * or at a chosen gravity.
 */
package com.zalralor.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;

public class MoroToast {
	
	/**
	 * Sentinel gravity value: when passed, the toast is centred and then shifted down by a third
	 * of the device height.
	 */
	public static final int BOTTOM = 215132; 


	public static void makeText(int resId, int duration, int gravity) {
		makeText(AppContext.get().getString(resId), duration, gravity);
	}
	
	
	public static void makeText(String msg, int duration, int gravity) {
		Context c = AppContext.get();
		Toast t = Toast.makeText(c, msg, duration);
		if (gravity == BOTTOM) {
			t.setGravity(Gravity.CENTER, 0, Utils.getDeviceHeight(AppContext.get())/3);
		} else {
			t.setGravity(gravity, 0, 0);
		}
		t.show();
	}
	
	
	public static Toast makeText(int resId, int duration) {
		Context c = AppContext.get();
		CharSequence text = c.getString(resId);
		Toast t = Toast.makeText(c, text, duration);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.show();
		return t;
	}
	
	
	public static Toast makeText(String msg, int duration) {
		Toast t = Toast.makeText(AppContext.get(), msg, duration);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.show();
		return t;
	}
	
	
}
