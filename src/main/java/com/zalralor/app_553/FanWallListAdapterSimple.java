/*
 * Draws each fan wall comment as a plain row with an avatar, nickname, body, elapsed time and
 * comment control, using the shared FullAvatarRowViewHolder. getView fetches the BitmapManager
 * lazily, reuses or inflates the row through makeView, loads the avatar and fills in the text.
 * Finally it lets ViewBuilder.listViewRow style the row from its position and listHasBackground.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;

public class FanWallListAdapterSimple extends FanWallListAdapterAbstract {

    public static final String TAG = FanWallListAdapterSimple.class.getName();
    

    public FanWallListAdapterSimple (Context context) {
        super(context);
    }
    
    
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {

        try {
            // Looked up from the FanWallActivity in FanWall.GROUP. A failed lookup is only logged
            // and leaves bitmapMgr null, so this row's avatar is not loaded and the lookup runs
            // again on the next call.
            if ( bitmapMgr == null ) {
                bitmapMgr = (( FanWallActivity ) FanWall.GROUP.get(FanWallActivity.TAG)).getBitmapManager();
            }
        } catch (NullPointerException e) { Logger.loge(TAG,e.toString()); }

        FullAvatarRowViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            
            holder = new FullAvatarRowViewHolder();
            rowView = makeView(parent, holder);
        }
        else {
            // Hides the recycled row's old avatar and shows the spinner until the new image
            // arrives.
            holder = (FullAvatarRowViewHolder) rowView.getTag();
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
        }

        DataRow row = items.get(position);
        holder.avatar.setOnClickListener( new OnAvatarClickListener(row.getValue("user_id")) );

        final FullAvatarRowViewHolder th = holder;
        String val = row.getValue("profile_image");
        BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.avatar.getImageView());
        params.roundedCorner = 7.0f;
        params.size = new Point(50, 50);

        if (bitmapMgr != null) {
            // Keeps a weak reference to the loaded bitmap in the inherited bitmaps list and hides
            // the spinner. The callback is attached only when a load is actually started.
            params.imageFinished = new Runnable() {
                public void run() {
                    bitmaps.add ( new WeakReference<Bitmap> ( th.avatar.getBitmap() ));
                    th.avatar.setProgressVisibility( View.INVISIBLE );
                }};

            bitmapMgr.loadBitmap(params);
        }

        ViewBuilder.RtlText( ViewBuilder.titleText(holder.title, row.getValue("nickname")) );
        ViewBuilder.RtlText( ViewBuilder.bodyText(holder.body,row.getValue("body")) );

        String timeElapsed = DateUtil.getTimeElapsed( row.getValue("created") );
        ViewBuilder.RtlText( ViewBuilder.timeAgoText(holder.timeago,timeElapsed) );

        val = row.getValue("replies");
        // Tapping the control opens this row's replies through CommentBubbleRunnable.
        ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(position) );

        // Applies the row background from its position and from whether the list has a background
        // image.
        ViewBuilder.listViewRow(rowView, position, listHasBackground, null);

        return rowView;
    }
    
    
    private View makeView (ViewGroup parent, FullAvatarRowViewHolder holder) {
        
        //If not recycled, initialize some attributes
        View rowView = mInflater.inflate  (R.layout.full_avatar_row, parent, false);
        holder.avatar = (ThreadedImageView) rowView.findViewById (R.id.avatar);
        holder.avatar.setScaleType( ImageView.ScaleType.CENTER_CROP );
        // The 50 by 50 size matches the avatar size requested in getView. The padding that follows
        // is in pixels.
        holder.avatar.init(null, null, 50, 50);
        holder.avatar.setPadding(2, 5, 2, 3);
        holder.title = (TextView) rowView.findViewById (R.id.title);
        holder.body = (TextView) rowView.findViewById (R.id.body);
        holder.timeago = (TextView) rowView.findViewById (R.id.timeago);
        holder.commentControl = (RelativeLayout) rowView.findViewById (R.id.comment_bubble_control);
        rowView.setTag (holder);
        
        return rowView;
    }

}
