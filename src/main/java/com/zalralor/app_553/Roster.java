/*
 * Shows a team roster as a cover flow of headshots. onCreate builds the views, adapter and
 * listeners, then getRoster requests the roster through DataAccess with this activity as the
 * callback. onDataReady stores the rows in the inherited items list and posts dataReady, which
 * fills the adapter and swaps the spinner for the bottom bar. Selecting a cover puts that
 * athlete's name and number in the header. Clicking a cover opens the athlete detail screen, and a
 * long press opens a full image preview. The selection listener, click listener and context menu
 * all index into items, so it must be filled before they fire. The media player is reattached on
 * resume and cleaned up on destroy.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.RosterCoverFlowAdapter;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.framework.AbstractSimpleCoverflowActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.AthleteModel;
import com.zalralor.models.DataRow;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;

public class Roster extends AbstractSimpleCoverflowActivity {

	public static final String TAG = Roster.class.getName();
	
	private TextView coverflowNumber;
	private RelativeLayout bottomBar;
	
	private AthleteModel dataModel;
	private RosterCoverFlowAdapter listAdapter;
	
	private MediaPlayerLayout mediaPlayer;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roster_coverflow);
		configActionBar();

		listAdapter = new RosterCoverFlowAdapter(context);
		coverFlow = (CoverFlow) findViewById(R.id.coverflow);	
		ViewBuilder.coverFlow(coverFlow, listAdapter, new OnRosterItemClick(), new OnRosterItemSelected());		
		// Registering the cover flow sends long presses to onCreateContextMenu, which starts an
		// image preview instead of filling the menu.
		registerForContextMenu(coverFlow);			
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);		
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		coverflowTitle = (TextView) findViewById(R.id.title);
		coverflowNumber = (TextView) findViewById(R.id.number);
		bottomBar = (RelativeLayout) findViewById(R.id.bottombar);

		// The title and number start blank and are filled in by OnRosterItemSelected when a cover
		// is selected.
		ViewBuilder.coverFlowTitleText(coverflowTitle, "");	
		ViewBuilder.coverFlowTitleText(coverflowNumber, "");
		bottomBar.setBackgroundResource(R.drawable.mrs_footerbar);
		
		getRoster();
	}

	private void getRoster() {
		// The spinner is shown and the bottom bar hidden until dataReady reverses both.
		progress.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		
		serviceUrl = confMan.getRosterUrl(categoryId);
		// The result arrives through onDataReady or onDataError below.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.ROSTER, this);
	}
	
	
	@Override
	protected String getImageKey() {
		// The context menu uses this key to pull the headshot URL from the selected row.
		return "headshot";
	}
	
	//TODO: This needs to be moved into a base class. Maybe MoroCoverFlowActivity?
	@Override
	protected void onResume() {
		super.onResume();
		// findViewById returns null when the layout has no media_player view, so the null check
		// keeps resume and destroy from failing in that case.
		if(mediaPlayer != null) mediaPlayer.reattach();
	}
	
	//TODO: This needs to be moved into a base class. Maybe MoroCoverFlowActivity?
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediaPlayer != null) mediaPlayer.cleanup();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

			// The selected item id is used directly as an index into items, so it has to match the
			// row's position in the list.
			DataRow row = items.get( (int) coverFlow.getSelectedItemId() );			
						
			Intent intent = new Intent(context, ImagePreview.class);			
			intent.putExtra(IntentExtras.get("thumbnail"), row.getValue(getImageKey()));
			// The preview gets an empty id. Its title is the inherited activity title, not the
			// athlete's name.
			intent.putExtra(IntentExtras.get("id"), "");
			intent.putExtra(IntentExtras.get("title"), title);
			startActivity(intent);			
	}
	
	/**************************************************************
	 * 							IDataAccess  					  *
	 **************************************************************/
	public void onDataReady(Object data) {
		// The callback expects an AthleteModel; any other type throws ClassCastException.
		dataModel = (AthleteModel) data;
		items = dataModel.getData();
		// The adapter and views are updated only inside dataReady, which the handler runs, not on
		// the thread that delivered the data.
		handler.post(dataReady);
	}
	
	private Runnable dataReady = new Runnable() {
		public void run() { 
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);			
		}
	};

	public void onDataError(Exception e) {
		// The inherited error runnable is posted the same way, so the error display also runs
		// through the handler.
		handler.post(error);		
	}
	
	/****************************************************************
	 * 								Listeners						*
	 ****************************************************************/
	/**
	 * Keeps the screen in portrait orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again on every configuration change that reaches this activity.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	private class OnToggleClickListener extends MoroActionListener{
		public void execute() {
			
		}
	}
	
	private void showPreview(int position) {	
		Intent intent = new Intent(context, SportsAthleteDetail.class);
		// The "player_id" of the clicked row is passed to the detail screen as its id.
		intent.putExtra(IntentExtras.get("id"), items.get(position).getValue("player_id"));
		intent.putExtra(IntentExtras.get("title"), title);
		
		startActivity(intent);
	}
	
	private class OnRosterItemClick implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				showPreview(position);
		}		
	}
	
	private class OnRosterItemSelected extends OnItemSelectedAdapter {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position is the cover flow position, used here as an index into items.
			DataRow row = items.get(position);
			
			coverFlow.setSkipLayout(true);						
			// The display name is first name, a space, then last name. For example, "Ana" and
			// "Ruiz" gives "Ana Ruiz".
			String titleStr = StringHelper.build(row.getValue("first_name"), " ", row.getValue("last_name"));
			String numStr = row.getValue("number");
			
			coverflowTitle.setText(titleStr);
			coverflowNumber.setText(numStr);
									
		}		
	}
}
