package com.zalralor.userActions;

import android.app.Dialog;
import android.os.Handler;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class MoroActionListener provides a basic structure for Action Listeners.
 * 
 */
public abstract class MoroActionListener extends MenuItem.OnMenuItemClickListener implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** The {@link Handler} object */
	protected Handler handler = new Handler();

	/** The MoroActionCallback callback object */
	protected MoroActionCallback callback;

	/** Shared preference manager */
	protected PreferenceManager prefMan = new PreferenceManager();

    /** Configuration manager */
	protected ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());

    /** {@link Dialog}s required by this class */
    protected Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
	
	/**
	 * Re-assigns the managers the field initializers already set, so each instance queries the
	 * preference and configuration sources twice on construction.
	 */
	public MoroActionListener(){
		super();
		prefMan = new PreferenceManager();	
		confMan = ConfigurationManager.getConfig(AppContext.get());
	}
	
	/**
	 * Leaves prefMan and confMan to the field initializers and keeps the callback, which
	 * subclasses cast to their own callback type.
	 */
	public MoroActionListener(MoroActionCallback callback){
		this.callback = callback;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		execute();
		// Returning false leaves the menu item event unconsumed, so it keeps propagating after
		// execute() runs.
		return false;
	}

	@Override
	public void onClick(View v) {	
		execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		execute();
	}
	
	/**
	 * Dismisses the dialog by given ID if it's in the {@link #dialogs} map.
	 * 
	 * @param dialogId (int) The dialog ID.
	 */
	protected void dismissDialog(int dialogId) {
		// Only dialogs registered in the map under this ID are dismissed; an unknown ID is
		// ignored.
		Dialog d = dialogs.get(dialogId);
		if (d != null) {
			d.dismiss();
		}
	}	
	
	/**
	 * Executes the on click logic 
	 */
	protected abstract void execute();

}
