/*
 * Shows the home rows in a cover-flow widget from the home layout and keeps a caption line above
 * it in step with the selected item. init creates the adapter that recycle and resume later use,
 * so it must run first. Clicks go to this strategy and selections go to the inner listener.
 */
package com.zalralor.app_553.home;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalralor.app_553.R;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.List;

public class CoverFlowStrategy extends AbstractHomeStrategy {
		
	private TextView title;
	private CoverFlow coverFlow;
	private SimpleCoverFlowAdapter coverFlowAdapter;
	
	
	/**
	 *  Constructor.
	 *  
	 * @param context
	 * @param home - usually Home
	 * @param data - home data
	 */
	public CoverFlowStrategy(Context context, AbstractHome home, List<DataRow> data) {
		super(context, home, data);
	}
	
	
	@Override
	public void init() {
		coverFlow = (CoverFlow) home.findViewById(R.id.coverflow);
		coverFlow.setVisibility(View.VISIBLE);
		
		coverFlowAdapter = new SimpleCoverFlowAdapter(context, Keys.get(R.string.K_IMG));
		
		// Selection events go to OnCoverFlowSelectedListener. The title it updates is looked up
		// just below, before setItems adds anything that could be selected.
		ViewBuilder.coverFlow(coverFlow, coverFlowAdapter, null, new OnCoverFlowSelectedListener());
		
		title = (TextView) home.findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(title, "");
		
        coverFlowAdapter.setItems(data);
        coverFlow.setOnItemClickListener(this);
	}

	@Override
	public void recycle() {
		coverFlowAdapter.recycle(true);
	}

	@Override
	public void resume() {
		coverFlow.setSkipLayout(false);

		coverFlowAdapter.notifyDataSetChanged();
	}
	
	
private class OnCoverFlowSelectedListener extends OnItemSelectedAdapter {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the same data list handed to the adapter in init, so both must keep
			// the same order. An empty or missing caption hides the title with GONE, which frees
			// its space.
			String val = data.get(position).getValue(R.string.K_CAPTION);
			if (!Utils.isEmpty(val)) {
				title.setText(val);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
		}
		
	}
}
