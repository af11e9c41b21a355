package com.zalralor.app_553.home;

/**
 * Home-screen display strategy, driven by the home activity's lifecycle.
 */
public interface IHomeStrategy {

	/**
	 * Strategy specific initialization logic.
	 */
	public void init();
	
	/**
	 * Recycles any resources.
	 */
	public void recycle();
	
	/**
	 * If this module needs to perform any operations in its own onResume() callback.
	 */
	public void resume();
}
