package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;

/**
 * Abstract class used to implement shared connectivity for plain (non fragment) Activities
 *
 */
public abstract class AbstractActivity extends Activity implements OnDataReadyListener {

	public static final String TAG_ = AbstractActivity.class.getName();

	protected ConfigurationManager confMan;					// app configuration manager
	protected Handler handler = new Handler();              // handler used for UI thread safety
	protected Context context;								// application context
	protected Bundle extras;								// activity intent extras

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use a 32-bit pixel format for the window
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Must run before AppContext.get() below, which reads back the context stored here.
		AppContext.set(getApplicationContext());
		// The application context, not this activity. Code that needs an activity, such as
		// dialogs, must use this instead.
		this.context = AppContext.get();

		// never load for the main view: Main loads the configuration itself (initConfig) once it
		// has been fetched
		if (!this.getClass().getSimpleName().equals(AppSections.MAIN)) {
			// Matched on the simple class name alone, whatever the package. For Main, confMan
			// stays null until Main calls initConfig itself.
			initConfig();
			// Only non-Main activities get their window flags set here.
			ViewBuilder.setWindowFlags(this);
		}

		// Extras may be null when the intent carries none.
		extras = getIntent().getExtras();
	}

	/**
	 * Application global settings
	 */
	protected void initConfig() {
		confMan = ConfigurationManager.getConfig(context);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a hint; the VM may ignore it.
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so AppContext points at the activity in front.
		AppContext.setCurrentActivity(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag, Object params) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag, Object params) { }

	/**
	 * Is a background image available for this activity?
	 *
	 * @return true if it exists
	 */
	public boolean hasBackgroundImage() {
		// Goes through getBackgroundImageUrl, so a subclass override alone decides the result.
		return !Utils.isEmpty(getBackgroundImageUrl());
	}

	/**
	 * @return the background image url string (immediate children can override)
	 */
	protected String getBackgroundImageUrl() {
		return "";
	}
}
