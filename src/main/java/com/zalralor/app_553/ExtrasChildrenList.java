/*
 * Lists the child entries of one extras node. onCreate chooses the node id, attaches the adapter
 * to the list and requests extras data. onDataReady stores the children map and posts extrasReady,
 * which hides the spinner and gives the adapter the list stored under that id.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ExtrasModel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExtrasChildrenList extends AbstractFragmentListActivity implements AdapterView.OnItemClickListener {
    
    @SuppressWarnings("unused")
    public final static String TAG = ExtrasChildrenList.class.getName();
    
    private Hashtable<String, ArrayList<Hashtable<String, String>>> extraChildren;
    private String extraId; 
    private ExtrasChildrenListAdapter listAdapter;
    private RelativeLayout progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        //Data
        if (!confMan.getExtrasId().equals("false") && !extras.containsKey(IntentExtras.get("extraId"))) {
            extraId = confMan.getExtrasId();
        } else {
            extraId = extras.getString(IntentExtras.get("extraId"));
        }
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        listAdapter = new ExtrasChildrenListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), listAdapter);
        getExtra();
    }

    private Runnable extrasReady = new Runnable() {
        public void run() {
            progress.setVisibility(View.GONE);
            // Children are keyed by parent id; only the list for extraId is shown. A missing key
            // (an extra without children) leaves the list empty.
            if (extraChildren.get(extraId) != null) {
                listAdapter.setItems(extraChildren.get(extraId));
            }
        }
    };

    /**
     * The response comes back to onDataReady, which is declared below.
     */
    private void getExtra() {
        serviceUrl = confMan.getExtrasUrl(extraId);
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.EXTRAS, this);
    }

    @Override
    public void onDataReady(final Object data) {
        ExtrasModel dataModel = (ExtrasModel) data;
        extraChildren = dataModel.getChildren();
        handler.post(extrasReady);
    }

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
}
