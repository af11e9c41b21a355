/*
 * Wraps one private SharedPreferences file whose name each subclass supplies. Typed getters return
 * the stored value or the caller's default. Every put, and the wipe, opens a fresh editor and
 * commits at once.
 */
package com.cyberen.core.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefHelper
{
	protected Context mContext;
	protected SharedPreferences mSharedPrefs;
	
	public PrefHelper(Context context)
	{
		mContext = context;
		
		// getPrefFileName runs inside this constructor, before any subclass fields are
		// initialized, so an override must not depend on them.
		mSharedPrefs = context.getSharedPreferences(getPrefFileName(), Context.MODE_PRIVATE);
	}
	
	protected SharedPreferences getSharedPreferences()
	{
		return mSharedPrefs;
	}
	
	protected SharedPreferences.Editor getSharedPrefsEditor()
	{
		// Each call returns a new Editor, so several changes must be chained on one editor before
		// a single commit.
		return mSharedPrefs.edit();
	}
	
	public abstract String getPrefFileName();
	
	public void wipeAllPreferences()
	{
		// commit writes synchronously and blocks the calling thread until the file is saved.
		getSharedPrefsEditor().clear().commit();
	}
	
	protected String getString(String key, String defaultValue)
	{
		return getSharedPreferences().getString(key, defaultValue);
	}

	protected float getFloat(String key, float defaultValue)
	{
		return getSharedPreferences().getFloat(key, defaultValue);
	}

	protected int getInt(String key, int defaultValue)
	{
		return getSharedPreferences().getInt(key, defaultValue);
	}

	protected long getLong(String key, long defaultValue)
	{
		return getSharedPreferences().getLong(key, defaultValue);
	}

	protected boolean getBool(String key, boolean defaultValue)
	{
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
	
	
	protected void putString(String key, String value)
	{
		// Each put commits on its own, so storing several keys this way means one disk write per
		// key.
		getSharedPrefsEditor().putString(key, value).commit();
	}

	protected void putFloat(String key, float value)
	{
		getSharedPrefsEditor().putFloat(key, value).commit();
	}

	protected void putInt(String key, int value)
	{
		getSharedPrefsEditor().putInt(key, value).commit();
	}

	protected void putLong(String key, long value)
	{
		getSharedPrefsEditor().putLong(key, value).commit();
	}

	protected void putBool(String key, boolean value)
	{
		getSharedPrefsEditor().putBoolean(key, value).commit();
	}

	public void isTrackingEnabled() {
	}

	public void setPassiveActivationEnabled(boolean enabled) {
	}
}
