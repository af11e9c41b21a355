/*
 * Plugs FanWallListAdapterSimple into the shared paging activity and registers itself in
 * FanWall.GROUP when constructed.
 */
package com.zalralor.app_553;

import android.view.View;

import com.zalralor.helpers.ViewBuilder;

/**
 * Displays the fan wall comments as a plain list.
 */
public class FanWallListSimple extends FanWallListAbstract {

    public static final String TAG = FanWallListSimple.class.getName();

    
    public FanWallListSimple () {

        FanWall.GROUP.add(TAG, this);
    }
    

    protected void createList () {
        
        listAdapter = new FanWallListAdapterSimple(this);

        ViewBuilder.listViewWithFooter (getListView(), listAdapter, footerView, true);

        // The footer stays hidden until the first results show whether more pages exist.
        footerView.setVisibility(View.GONE);
    }

}
