/*
 * Lists past or upcoming tours, chosen by the "type" extra and taken from the data model of the
 * parent Tour activity. onCreate builds the adapter, then getTours fetches the rows and posts
 * toursReady. toursReady fills the adapter, requests an ad and marks the screen initialized.
 * Tapping a row opens TourPreview for that tour's guid.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.List;

public class TourList extends AbstractAdmobListActivity {	
	
	public static final String TAG = TourList.class.getName();
	
	private TourListAdapter listAdapter;	
	private int type = 1;
	private List<DataRow> tours;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_admob);
        // This replaces the default of 1; Bundle.getInt returns 0 when the extra is absent.
        this.type = extras.getInt(IntentExtras.get("type"));
        findViewById(R.id.progress_component_large).setVisibility(View.GONE);
        super.initAdmob();
        listAdapter = new TourListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), listAdapter, this);
        getTours();
        
    }
	
	private void getTours() {
		Tour parent = (Tour) getParent();
		tours = parent.getTourDataModel().getPastOrUpcomingTours(type);
		handler.post(toursReady);
	}
	
	@Override
	public boolean hasBackgroundImage() {
		return ((Tour) getParent()).hasBackgroundImage();
	}
	
	private Runnable toursReady = new Runnable() {
		public void run() {
			// The adapter gets the tours before initialized is set, so the list has data by the
			// time the screen counts as ready.
			listAdapter.setTours(tours);
			requestAd.run();
			initialized = true;
		}
	};

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showTourDetail(position);
	}



	private void showTourDetail(int position) {
		Intent intent = new Intent(context, TourPreview.class);
		if (extras != null) {
			intent.putExtra(IntentExtras.get("title"), title);
		}
		// List positions match indexes in tours, because setTours copies this same list into the
		// adapter in order.
		final DataRow row = tours.get(position);
		intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
		startActivity(intent);
	}


}
