/*
 * Binds comment rows to comment_item_row views and reuses row views through a ViewHolder kept in
 * each view's tag. Each bind starts an asynchronous avatar load through one BitmapManager; when a
 * load finishes, a weak reference to the bitmap is added to the inherited bitmaps list and the
 * spinner is hidden. The same bind also fills the body, the photo icon, the poster, the elapsed
 * time and a replies bubble whose tap opens the replies screen. setItems replaces the whole data
 * set, and the owning activity calls destroyCommentsBitmapMgr when it is destroyed.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentsListAdapter  extends AbstractListAdapter{

	public static final String TAG = com.zalralor.app_553.CommentsListAdapter.class.getName();

	/**
	 * One loader serves every row of this adapter and is released by destroyCommentsBitmapMgr.
	 */
	private BitmapManager bitmapMgr;

	/**
	 * Set by setItems and forwarded to the replies screen.
	 */
	private String commentType;



	public CommentsListAdapter(Context context) {
		super(context);
		bitmapMgr = new BitmapManager();
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null){
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		}
		else {
			// A recycled row hides its old avatar and shows the spinner, so the previous row's
			// image is not shown while the new one loads.
			holder = (ViewHolder) rowView.getTag();
			holder.avatar.setImageVisible(View.INVISIBLE);
			holder.avatar.setProgressVisibility(View.VISIBLE);
		}
		
		DataRow row = items.get(position);

        // Rebound on every call, so a long press always targets the current row's user_id.
        holder.avatar.setOnLongClickListener(new OnAvatarClickListener(row.getValue("user_id")));
		
		String val = row.getValue("profile_image");
        // The avatar is loaded from the profile_image value, rounded by 10 and sized 50x50 to
        // match the view initialised in makeView.
        BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.avatar.getImageView());
        params.roundedCorner = 10.0F;
        params.size = new Point(50, 50);
        // A final copy that the completion Runnable can capture.
        final ViewHolder capturedHolder = holder;
        params.imageFinished = new Runnable() {

            @Override
            public void run() {
                // Held weakly so that this list does not by itself keep the avatar bitmaps alive.
                bitmaps.add(new WeakReference<>(capturedHolder.avatar.getBitmap()));
                capturedHolder.avatar.setProgressVisibility(View.INVISIBLE);
            }
        };
        bitmapMgr.loadBitmap(params);
		
		holder.body = ViewBuilder.RtlText(ViewBuilder.titleText(
				holder.body, row.getValue("body")));
		holder.body.setTypeface(Typeface.DEFAULT);

		// The photo icon shows only when the comment has a non-empty imgpath.
		if(Utils.isEmpty(row.getValue("imgpath"))){
			holder.commentPhotoIcon.setVisibility(View.GONE);
		} else {
			holder.commentPhotoIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(R.drawable.photo_icon_white, false));
			holder.commentPhotoIcon.setVisibility(View.VISIBLE);

		}
		
		holder.postedBy = ViewBuilder.RtlText(ViewBuilder.infoText(
		        holder.postedBy, context.getString(R.string.posted_by)));
		holder.postedBy.setTextColor(ThemeManager.getListTextColorTitle());
		
		ViewBuilder.RtlText(ViewBuilder.infoText(holder.posterName, row.getValue("nickname")));
		
		// The created value is shown as elapsed time, not as the raw timestamp.
		ViewBuilder.RtlText(ViewBuilder.infoText(holder.createdAt, 
		        DateUtil.getTimeElapsed(row.getValue("created"))));
		holder.createdAt.setTextColor(ThemeManager.getListTextColorTitle());

		val = row.getValue("replies");

        // The bubble shows the replies value, and its Runnable opens the replies for this
        // position.
        ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(position));
        
        // Row styling depends on the position and on whether the list has a background.
        ViewBuilder.listViewRow(rowView, position, listHasBackground,  null);

		return rowView;
	}

    private View makeView(ViewGroup parent, ViewHolder holder) {
        View rowView;
        rowView = mInflater.inflate(R.layout.comment_item_row, parent, false);

        holder.body = (TextView) rowView.findViewById(R.id.comment_body);
        holder.commentPhotoIcon = (ImageView) rowView.findViewById(R.id.comment_photo_icon);
        holder.postedBy = (TextView) rowView.findViewById(R.id.comment_posted_by);
        holder.posterName = (TextView) rowView.findViewById(R.id.comment_posted_nickname);
        holder.createdAt = (TextView) rowView.findViewById(R.id.comment_created_at);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.comment_avatar);
        // Initialised at 50x50, the same size the avatar bitmaps are requested at.
        holder.avatar.init(null, null, 50, 50);
        holder.avatar.setChildImage(R.drawable.icon_overlay);
        holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);

        // Stored so getView can take the holder back from a recycled view.
        rowView.setTag(holder);
        return rowView;
    }

    public void destroyCommentsBitmapMgr(){
        bitmapMgr.destroy();
    }
	
    /**
     * Copies the rows into this adapter's own list, so later changes to the caller's list are not
     * seen until the next call.
     */
    public void setItems(List<DataRow> items, String commentType) {
        this.items.clear();
        this.items.addAll(items);
        this.commentType = commentType;
        notifyDataSetChanged();
    }


    private void showComments(int position) {
        DataRow row = items.get(position);
        Intent intent = new Intent(context, CommentsReplies.class);
        intent.putExtra(IntentExtras.get("comment_type"), commentType);
        intent.putExtra(IntentExtras.get("commentId"), row.getValue("id"));
        intent.putExtra(IntentExtras.get("itemId"), row.getValue("item_id"));
        // Starts from the activity registered in AppContext instead of the adapter's context.
        AppContext.currentActivity().startActivity(intent);
    }


    /**
     * Caches a row's child views so they are looked up only once, when the row is inflated.
     */
    private static class ViewHolder {
		TextView body;
		ImageView commentPhotoIcon;
		TextView postedBy;
		TextView posterName;
		TextView createdAt;
        ThreadedImageView avatar;
        RelativeLayout commentControl;
	}


    /**
     * Keeps the position from bind time, and showComments reads it against the adapter's items
     * when the Runnable runs.
     */
    private class CommentBubbleRunnable implements Runnable {

        private int position;

        public CommentBubbleRunnable(int position) {
            this.position = position;
        }


        @Override
        public void run() {
            showComments(position);
        }

    }


}
