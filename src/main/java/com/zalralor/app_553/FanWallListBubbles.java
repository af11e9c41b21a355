/*
 * Plugs FanWallListAdapterBubbles into the shared paging activity and registers itself in
 * FanWall.GROUP when constructed.
 */
package com.zalralor.app_553;

import android.view.View;
import android.widget.ListView;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;

/**
 * Displays the fan wall comments as chat bubbles.
 */
public class FanWallListBubbles extends FanWallListAbstract {

    public static final String TAG = FanWallListBubbles.class.getName();

    
    public FanWallListBubbles () {

        FanWall.GROUP.add(TAG, this);
    }
    

    protected void createList() {
        
        listAdapter = new FanWallListAdapterBubbles(this);
        ListView lv = ViewBuilder.listViewWithFooter(getListView(), listAdapter, footerView, true);
        // Scroll events on the list go to this activity.
        lv.setOnScrollListener( this );
        // Transparent dividers leave only the bubbles to separate rows. The footer starts GONE
        // until commentsReady decides whether to show it.
        lv.setDivider( ThemeManager.getTransparentDrawable() );

        footerView.setVisibility(View.GONE);
    }
}
