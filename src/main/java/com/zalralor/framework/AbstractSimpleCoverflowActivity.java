/*
 * Base activity for a cover flow backed by a SimpleCoverFlowAdapter. Pausing saves the selected
 * position and schedules the adapter cleanup half a second later, and resuming cancels that
 * cleanup.
 */
package com.zalralor.framework;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.models.DataRow;

import java.util.List;

public abstract class AbstractSimpleCoverflowActivity extends AbstractFragmentActivity {

	public static final String TAG_ABSTRACT_CF = AbstractSimpleCoverflowActivity.class.getName();
		
	protected TextView coverflowTitle;
	protected SimpleCoverFlowAdapter listAdapter;
	protected CoverFlow coverFlow;
	protected RelativeLayout progress;
	protected List<DataRow> items;
		
	/**
	 * If the activity resumes within 500 ms of pausing, onResume removes this runnable before it
	 * runs, so the adapter's items survive a quick return.
	 */
	private Runnable recycle = new Runnable() {
		@Override 
		public void run() {
			if ( listAdapter != null ) {
				listAdapter.recycle( true );
				listAdapter.clearItems();
			}
		}
	};
	
	@Override
	protected void handleConfigurationChange() {
		// Turns layout back on for the cover flow and marks it to be laid out again for the new
		// configuration.
		coverFlow.setSkipLayout( false );
		coverFlow.forceLayout();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu( coverFlow );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		lastPosition = coverFlow.getSelectedItemPosition();
		handler.postDelayed( recycle, 500L );
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks( recycle );
	}
	
	protected abstract String getImageKey();
	
	/**
	 * Posted through handler, so progress is hidden on the handler's thread.
	 */
	protected Runnable error = new Runnable() { 
		@Override
		public void run() {	
			progress.setVisibility( View.GONE );
		}
	};
	
	@Override
	public void onDataError( Exception e ) {   
		handler.post( error );
	}
}
