package com.zalralor.events;

import android.view.View;
import android.widget.AdapterView;

/**
 * An OnItemSelectedListener that ignores both callbacks; subclasses override what they need.
 */
public class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

	/**
	 * Empty, so clearing the selection does nothing unless a subclass overrides it.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
