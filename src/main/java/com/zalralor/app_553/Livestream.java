/*
 * Opens a live video channel. onCreate requests the channel list, and onDataReady posts dataReady
 * through handler. When the list has exactly one entry, its channel id is sent to ChannelLauncher,
 * which calls back with the channel's information. On success this activity finishes and starts
 * VideoScreen with that information. With zero or several entries, dataReady does nothing further
 * and the spinner stays as it is.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.livestream.ChannelLauncher;
import com.livestream.ChannelLauncherDelegate;
import com.livestream.VideoScreen;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.models.LivestreamModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Class Livestream.
 */
public class Livestream extends AbstractActivity implements ChannelLauncherDelegate {
	
	/** The items. */
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	/** The progress. */
	private RelativeLayout progress;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livestream);		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		getLivestream();
	}
	
	/**
	 * Requests the livestream channel data.
	 */
	private void getLivestream() {
		progress.setVisibility(View.VISIBLE);
		String url = confMan.getLivestreamChannelUrl();		
		DataAccess.getInstance().getData(url, false, AppSections.LIVESTREAM, this);
	}
	
	/**
	 * The data ready.
	 */
	private Runnable dataReady = new Runnable() {		
		@Override
		public void run() {
			String eid = "";
			
			// The loop keeps the last entry's channel_id. It is used only when the list has one
			// entry, so it is always that entry's id.
			for (HashMap<String, Object> i : items)
				eid = (String) i.get("channel_id");
			
			if (items.size() == 1)
				showChannelPage(eid);
		}
	};
	
	/** The error. */
	private Runnable error = new Runnable() {	
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * On data error.
	 */
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	/**
	 * On data ready.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDataReady(Object data) {
		LivestreamModel dataModel = (LivestreamModel) data;
		items.clear();
		items.addAll(dataModel.getItems());		
		handler.post(dataReady);
	}
	
	/**
	 * Show channel page.
	 *
	 * @param channelName the channel name
	 */
	public void showChannelPage(String channelName) {
		ChannelLauncher channelLauncher = new ChannelLauncher(this);
		channelLauncher.setDelegate(this);
		
		channelLauncher.channelInfoRequest(channelName);
	}
	
	/**
	 * Channel information on error.
	 */
	@Override
	public void channelInformationOnError(Exception exception) {
		// Launcher errors are only logged, and the screen stays open.
		Logger.loge("LSChannelPage error", exception.toString());
	}
	
	/**
	 * Channel information received.
	 */
	@Override
	public void channelInformationReceived(Object dictionary) {
		Bundle bundle = new Bundle();
		// The channel information is cast to Serializable and nested in a bundle under the key
		// "selectedChannel". The bundle itself is passed as the "selected_channel" extra.
		bundle.putSerializable("selectedChannel", (Serializable) dictionary);	 
		
		Intent goIntent = new Intent(context, VideoScreen.class);
		goIntent.putExtra("selected_channel", bundle);
		// The activity finishes before starting the video screen, so leaving the video does not
		// return here.
		finish();
		startActivity(goIntent);
	}
	
	
}
