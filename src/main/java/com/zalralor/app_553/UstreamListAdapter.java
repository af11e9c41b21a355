/*
 * Binds the rows of the video list: each child row shows a thumbnail with a play icon over it, a
 * frame, a title and a comment bubble. Child rows are found in the inherited items map under the
 * group name at groupPosition, and views are recycled through a ViewHolder stored as the view's
 * tag. Tapping the comment bubble runs a CommentBubbleRunnable, which rereads the row for its
 * stored positions and opens the Comments activity for that video's guid.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractExpandableListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

public class UstreamListAdapter extends AbstractExpandableListAdapter {

    public static final String TAG = UstreamListAdapter.class.getName();
    
    /**
     * Loaded once in the constructor and shared by every row's frame.
     */
    private Drawable avatarFrameDrawable;
    
    public UstreamListAdapter(Context context) {
        super(context);
        
        initDrawables();
        
        minInGroup = 2;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        
        if(view == null) {
            holder = new ViewHolder();
            view = makeView(parent, holder);
        } else {
            // A recycled row still shows the previous video's thumbnail, so the image is hidden
            // and the progress indicator shown before the new URL is set.
            holder = (ViewHolder)view.getTag();
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
        }
            
        DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
        
        String val = row.getValue("thumbnail");
        holder.avatar.setImageUrl(val);
        
        val = row.getValue("total_comments");
        // The runnable captures only the positions, not the row; the row is read again when the
        // bubble is tapped.
        ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(groupPosition, childPosition));
        
        ViewBuilder.titleText(holder.title, row.getValue("title"));
        
        // No arrow view is passed for these rows.
        ViewBuilder.listViewRow(view, childPosition, listHasBackground, null);
        
        return view;
    }

    private View makeView(ViewGroup parent, ViewHolder holder) {
        View view = mInflater.inflate(R.layout.ustream_item_row, parent, false);
        
        holder.title = (TextView) view.findViewById(R.id.title);
        
        holder.avatar = (ThreadedImageView)view.findViewById(R.id.comment_avatar);
        holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);
        // Size of the play icon drawn over the thumbnail.
        holder.avatar.setChildImageSize(35, 35);
        holder.avatar.init(null, null, 95, 62);
        holder.avatar.setChildImage(R.drawable.play_circle_icon);
        
        holder.avatarFrame = (ImageView)view.findViewById(R.id.avatar_frame);
        holder.avatarFrame.setBackgroundDrawable(avatarFrameDrawable);
        
        holder.commentControl = (RelativeLayout) view.findViewById(R.id.comment_bubble_control);
        
        // Storing the holder as the tag lets getChildView skip these lookups for recycled views.
        view.setTag(holder);
        return view;        
    }
    
    private void initDrawables() {

        avatarFrameDrawable = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x);
    }
    
    private class CommentBubbleRunnable implements Runnable {
        
        private int groupPosition;
        private int childPosition;
        
        public CommentBubbleRunnable(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }
        
        @Override
        public void run() {
            openPreview();            
        }
        
        public void openPreview() {

            // Positions are resolved at tap time, so if items were replaced after binding, this
            // picks whatever row now sits at those positions.
            DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
            
            Intent intent = new Intent(context, Comments.class);
            // Marks the comments as the ustream kind and passes the video's guid, a fixed id of
            // "0" and a header flag.
            intent.putExtra(IntentExtras.get("comment_type"), "ustream");
            intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
            intent.putExtra(IntentExtras.get("id"), "0");
            intent.putExtra(IntentExtras.get("displayHeader"), true);
            // Started from the activity AppContext reports as current, since the adapter only
            // holds a Context.
            AppContext.currentActivity().startActivity(intent);  
        }        
    }
    
    private static class ViewHolder {
        TextView title;
        ThreadedImageView avatar;
        ImageView avatarFrame;
        RelativeLayout commentControl;
    }
}
