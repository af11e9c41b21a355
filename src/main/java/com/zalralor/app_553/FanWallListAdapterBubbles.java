/*
 * Draws each fan wall comment as a speech bubble, alternating sides by row position. getView binds
 * a row in steps: it fetches the shared BitmapManager lazily, reuses or inflates the row through
 * makeView and ViewHolder, and repositions the avatar, arrow and bubble with setLayout. It then
 * fills in the text, the avatar, an optional thumbnail and the comment control. Bubble colours
 * depend on whiteBackground, fixed in the constructor, and on listHasBackground, which the
 * activity sets later.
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
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;

public class FanWallListAdapterBubbles extends FanWallListAdapterAbstract {

    public static final String TAG = FanWallListAdapterBubbles.class.getName();
    
    private boolean whiteBackground;


    public FanWallListAdapterBubbles(Context context) {
        super(context);

        int bgColor = ConfigurationManager.getConfig(context).getWindowBackground();
        // Uses the white bubble style only when there is no list background image and the window
        // colour is very bright (brightness above 235). listHasBackground is read in getView,
        // since the activity sets it after the constructor.
        whiteBackground = GraphicsHelper.getBrightness(bgColor) > 235;
    }


    
    public View getView (final int position, View convertView, ViewGroup parent) {

        try {
            // The manager comes from the FanWallActivity registered in FanWall.GROUP. If that
            // lookup throws, the NullPointerException is only logged and bitmapMgr stays null, so
            // images are skipped for this row and the lookup is tried again on the next getView.
            if (bitmapMgr == null) {
                bitmapMgr = ((FanWallActivity) FanWall.GROUP.get(FanWallActivity.TAG)).getBitmapManager();
            }
        } catch (NullPointerException e) { Logger.loge(TAG, e.toString()); }

        ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            
            holder = new ViewHolder();
            rowView = makeView(parent, holder);
        }
        else {
            // A recycled row still shows the previous row's images, so they are hidden and
            // spinners are shown until the new loads finish.
            holder = (ViewHolder) rowView.getTag();
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.detailAvatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
            holder.detailAvatar.setProgressVisibility(View.VISIBLE);
        }

        final DataRow row = items.get(position);

        String val;
        final ViewHolder th = holder;
        // Layout is rebuilt on every bind because a recycled row may come from the other side.
        setLayout(position, holder);
        
        
        holder.bubbleContainer.setBackgroundDrawable(ThemeManager.ListBubble.backgroundColorStates(whiteBackground && !listHasBackground));
        // The arrow colour states also take the side parity, so they match the side chosen in
        // setLayout.
        holder.bubbleArrow.setBackgroundDrawable(ThemeManager.ListBubble.arrowColorStates( position % 2 == 0, whiteBackground && !listHasBackground ));

        holder.avatar.setOnClickListener( new OnAvatarClickListener(row.getValue("user_id")) );

        val = row.getValue("profile_image");
        BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.avatar.getImageView());
        params.roundedCorner = 7.0f;
        params.size = new Point(50, 50);

        if (bitmapMgr != null) {
            // When the avatar finishes, its bitmap is added to the inherited bitmaps list as a
            // weak reference and both spinners are hidden. The thumbnail load below sets no
            // imageFinished, so its spinner is hidden by this avatar callback.
            params.imageFinished = new Runnable() {
                public void run() {
                    bitmaps.add(new WeakReference<Bitmap>(th.avatar.getBitmap()));
                    th.avatar.setProgressVisibility(View.INVISIBLE);
                    th.detailAvatar.setProgressVisibility(View.INVISIBLE);
                }};

            bitmapMgr.loadBitmap(params);
        }

        holder.title = ViewBuilder.RtlText( ViewBuilder.titleText(holder.title, row.getValue("nickname")) );
        holder.title.setTextColor( ThemeManager.ListBubble.textColorTitle() );

        val = row.getValue("thumbnail");
        
        // Rows without a thumbnail set its view to GONE, so it takes no space.
        if ( !Utils.isEmpty(val) ) {
            
            holder.detailAvatar.setVisibility(View.VISIBLE);
            holder.detailAvatar.setOnClickListener(new OnThumbnailClickListener(position));
            params = new BitmapManager.Parameters(val, holder.detailAvatar.getImageView());
            params.roundedCorner = 10.0f;
            params.size = new Point(72, 72);
            if ( bitmapMgr != null) { bitmapMgr.loadBitmap(params); }
        }
        else {
            holder.detailAvatar.setVisibility(View.GONE);
        }

        holder.body = ViewBuilder.RtlText( ViewBuilder.bodyText(holder.body,row.getValue("body")) );
        holder.body.setTextColor( ThemeManager.ListBubble.textColorBody() );

        String timeElapsed = DateUtil.getTimeElapsed( row.getValue("created") );
        ViewBuilder.RtlText( ViewBuilder.timeAgoText(holder.timeago,timeElapsed) );

        val = row.getValue("replies");
        // Tapping the comment control opens the replies screen for this position.
        ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(position) );


        return rowView;
    }

    
    /**
     * Inflates a row once and caches its views in the holder through setTag, so recycled rows skip
     * findViewById. The image views are initialised at the sizes later requested from the bitmap
     * manager, 50 and 72.
     */
    private View makeView (ViewGroup parent, ViewHolder holder) {
        
        View rowView = mInflater.inflate(R.layout.fanwall_bubble_row, parent, false);
        
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.setScaleType( ImageView.ScaleType.CENTER_CROP );
        holder.avatar.init(null, null, 50, 50);

        holder.bubbleContainer = (RelativeLayout) rowView.findViewById(R.id.bubble_container);
        holder.bubbleArrow = (RelativeLayout) rowView.findViewById(R.id.bubble_arrow);
        holder.title = (TextView) rowView.findViewById(R.id.title);

        holder.detailAvatar = (ThreadedImageView) rowView.findViewById(R.id.detail_avatar);
        holder.detailAvatar.init(null, null, 72, 72);

        holder.body = (TextView) rowView.findViewById(R.id.body);
        holder.timeago = (TextView) rowView.findViewById(R.id.timeago);

        holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
        
        rowView.setTag(holder);
        
        return rowView;
    }
    
    
    /**
     * Example: position 0, and every even position, puts the avatar on the right with an 18 left
     * margin, and the arrow and bubble to its left. Position 1 puts the avatar on the left, with
     * the arrow (carrying the 18 margin) and then the bubble to its right. Fresh LayoutParams are
     * made each time, so no rule from an earlier bind remains.
     */
    private void setLayout (final int position, ViewHolder holder) {

        boolean isOdd = position % 2 == 0;

        RelativeLayout.LayoutParams avatarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        avatarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams bubbleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bubbleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The arrow is a fixed box of 15 by 30 pixels.
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(15, 30);
        arrowLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);


        if ( isOdd ) {

            avatarLayoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
            arrowLayoutParams.addRule  (RelativeLayout.LEFT_OF, R.id.avatar);
            bubbleLayoutParams.addRule (RelativeLayout.LEFT_OF, R.id.bubble_arrow);
            avatarLayoutParams.leftMargin=18;
        }
        else {

            avatarLayoutParams.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
            arrowLayoutParams.addRule  (RelativeLayout.RIGHT_OF, R.id.avatar);
            bubbleLayoutParams.addRule (RelativeLayout.RIGHT_OF, R.id.bubble_arrow);
            arrowLayoutParams.leftMargin=18;
        }

        holder.avatar.setLayoutParams(avatarLayoutParams);
        holder.bubbleContainer.setLayoutParams(bubbleLayoutParams);
        holder.bubbleArrow.setLayoutParams(arrowLayoutParams);
    }


    
    /**
     * Views of one inflated row, stored as that row's tag.
     */
    private static class ViewHolder {

        TextView title;
        TextView body;
        TextView timeago;

        ThreadedImageView avatar;
        ThreadedImageView detailAvatar;

        RelativeLayout commentControl;
        RelativeLayout bubbleContainer;
        RelativeLayout bubbleArrow;
    }

}
