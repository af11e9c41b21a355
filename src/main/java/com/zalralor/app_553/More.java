/*
 * Shows every configured section as a grid of buttons, built by MoreListAdapter from
 * confMan.getTabData() and drawn over the themed background. An optional embedded media player is
 * reattached on each resume and cleaned up when the activity is destroyed.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.widget.GridView;

import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.MediaPlayerLayout;

import java.util.List;

/**
 * MORE section activity which displays all the sections of the application.
 *
 */
public class More extends AbstractFragmentActivity {

	public static final String TAG = More.class.getName();
	private GridView grid;
	private MediaPlayerLayout mediaPlayer;

	/**
	 * Called when the activity is first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        configActionBar(getString(R.string.more));
        ViewBuilder.windowBackground(findViewById(R.id.container));
        super.initBackground();
        
        List<DataRow> tabsData = confMan.getTabData();

        grid = (GridView) findViewById(R.id.grid);
        MoreListAdapter listAdapter = new MoreListAdapter(context);
		// Set before the adapter reaches the grid, since each cell's background depends on it.
		listAdapter.setListHasBackground(hasBackgroundImage());
        listAdapter.setItems(tabsData);
        grid.setAdapter(listAdapter);
        // The grid's own selector is made transparent; each cell draws its own state background in
        // MoreListAdapter.
        grid.setSelector(ThemeManager.getTransparentDrawable());
        
        // Null when the layout has no such view; onResume and onDestroy check for that.
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
    }
    
    @Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
    
    @Override
	protected int getBackgroundXmlResId() {
		// Returns a view id from R.id, not a layout resource.
		return R.id.background;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (mediaPlayer != null) {
    		mediaPlayer.reattach();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mediaPlayer != null) {
    		mediaPlayer.cleanup();
    	}
    }
}
