/*
 * Base adapter that holds the fan wall rows and opens follow-up screens for them. setComments
 * replaces its items with a copy of the activity's list and refreshes the view. Row clicks,
 * comment-bubble taps through CommentBubbleRunnable and thumbnail taps through
 * OnThumbnailClickListener each read the row at their position and start an activity, with the row
 * clicks and bubble taps also passing along the sorting code set by the list activity.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

public abstract class FanWallListAdapterAbstract extends AbstractListAdapter {

    public static final String TAG_ABSTRACT = FanWallListAdapterAbstract.class.getName();

    protected BitmapManager bitmapMgr;

    /**
     * Set by the list activity before each refresh and forwarded unchanged to CommentsReplies as
     * the sortingType extra.
     */
    private int sortingType;


    public FanWallListAdapterAbstract(Context context) {
        super(context);
    }
    
    public void setSortingType(int sortingType) {
        this.sortingType = sortingType;
    }

    public void setComments (ArrayList<DataRow> fanwallComments) {

        // Clearing first means each call replaces rather than appends, so the caller must pass the
        // full accumulated list.
        items.clear();

        for ( DataRow comment : fanwallComments ) {
            items.add(comment);
        }

        notifyDataSetChanged();
    }

    

    private void showComments (int position) {

        // The row is looked up when the click happens, so position must still be valid in items at
        // that moment.
        DataRow row = items.get(position);

        Intent intent = new Intent(context, CommentsReplies.class);
        intent.putExtra( IntentExtras.get("comment_type"), "fanwall" );
        intent.putExtra( IntentExtras.get("commentId"), row.getValue("id") );
        intent.putExtra( IntentExtras.get("itemId"), row.getValue("item_id") );
        intent.putExtra(IntentExtras.get("sortingType"), sortingType);
        AppContext.currentActivity().startActivity(intent);
    }

    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        showComments (position);
    }

    
    

    /**
     * Keeps the row position from bind time. On click it opens ImagePreview with the row's
     * full-size image and uses its body as the title.
     */
    protected class OnThumbnailClickListener implements View.OnClickListener {

        private int position;

        public OnThumbnailClickListener (int position) {
            this.position = position;
        }
        
        public void onClick(View v) {

            DataRow row = items.get(position);

                Intent intent = new Intent(context, ImagePreview.class);
                intent.putExtra ( IntentExtras.get("thumbnail"), row.getValue("fullsize") );
                intent.putExtra ( IntentExtras.get("id"),        "" );
                intent.putExtra ( IntentExtras.get("title"),     row.getValue("body") );
                intent.putExtra ( IntentExtras.get("initiator"), AppSections.FAN_WALL );

                AppContext.currentActivity().startActivity(intent);
        }
    }


    /**
     * Handed to the comment control so that a tap opens the replies screen for the bound position.
     */
    protected class CommentBubbleRunnable implements Runnable {

        private int position;

        public CommentBubbleRunnable (int position) {
            this.position = position;
        }

        public void run() {

            showComments (position);
        }
    }
}
