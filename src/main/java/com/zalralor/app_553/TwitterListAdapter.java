/*
 * Builds list rows with an avatar, title, body, time-ago text and comment bubble from DataRow
 * items, and reuses recycled views through a FullAvatarRowViewHolder tag. Avatars are loaded by a
 * BitmapManager taken lazily from the News activity registered in News.GROUP, and each finished
 * bitmap is kept in bitmaps through a WeakReference. setItems replaces the rows for page 1 and
 * appends them for later pages. Tapping a row or its comment bubble opens TwitterPreview with the
 * row's guid and type.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class TwitterListAdapter extends AbstractListAdapter {

    public static final String TAG = TwitterListAdapter.class.getName();

    /**
     * Stays null until a News activity is found in News.GROUP; while null, avatars are not loaded.
     */
    private BitmapManager bitmapMgr;

    public TwitterListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FullAvatarRowViewHolder holder;
        View rowView = convertView;

        try {
            // The lookup is retried on every getView until it succeeds; a missing News entry
            // surfaces as a NullPointerException, which is logged and skipped.
            if (bitmapMgr == null) {
                bitmapMgr = ((News) News.GROUP.get(News.TAG)).getBitmapManager();
            }
        } catch (NullPointerException e) {
            Logger.loge(TAG, e.toString());
        }

        if (rowView == null) {
            holder = new FullAvatarRowViewHolder();
            rowView = makeView(parent, holder);
        } else {
            // A recycled row hides its previous image and shows progress until the new bitmap
            // finishes.
            holder = (FullAvatarRowViewHolder) rowView.getTag();
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
        }

        final DataRow row = items.get(position);

        // The "fullsize" value is the image source handed to BitmapManager.
        String val = row.getValue("fullsize");

        final BitmapManager.Parameters params = new BitmapManager.Parameters(val,
                holder.avatar.getImageView());
        params.roundedCorner = 7f;
        // 50x50 with a 7-pixel corner radius, matching the size given to avatar.init in makeView.
        params.size = new Point(50, 50);

        if (bitmapMgr != null) {
            // The weak reference does not keep the bitmap alive; the progress overlay is hidden
            // only when loading completes.
            params.imageFinished = new Runnable() {
                @Override
                public void run() {
                    bitmaps.add(new WeakReference<>(holder.avatar.getBitmap()));
                    holder.avatar.setProgressVisibility(View.INVISIBLE);
                }
            };
            bitmapMgr.loadBitmap(params);
        }

        ViewBuilder.RtlText(ViewBuilder.titleText(holder.title, row.getValue("title")));
        holder.body = ViewBuilder.RtlText(ViewBuilder.bodyText(holder.body,
                row.getValue("description")));
        // Caps the description at four lines so that rows keep a bounded height.
        holder.body.setMaxLines(4);

        holder.timeago = ViewBuilder.RtlText(ViewBuilder.timeAgoText(holder.timeago,
                DateUtil.getTimeElapsed(row.getValue("pub_date"))));

        val = row.getValue("total_comments");

        // The bubble gets its own PreviewRunnable bound to this position, so it opens the same
        // preview as a row tap.
        ViewBuilder.commentBubble(holder.commentControl, val, new PreviewRunnable(position));
        ViewBuilder.listViewRow(rowView, position, listHasBackground, null);

        return rowView;
    }

    private View makeView(ViewGroup parent, FullAvatarRowViewHolder holder) {
        View rowView;

        rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);

        holder.body = (TextView) rowView.findViewById(R.id.body);
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.avatar.init(null, null, 50, 50);
        holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
        // Stored as the tag so that getView can recover the holder from a recycled convertView.
        rowView.setTag(holder);

        return rowView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        new PreviewRunnable(position).run();
    }

    /**
     * For example, 25 rows on page 1 and then 25 on page 2 leave 50 items; passing page 1 again
     * resets to 25.
     */
    public void setItems(List<DataRow> items, int page) {
        if (page == 1) {
            this.items.clear();
        }
        for (DataRow item : items) {
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    // <----------------------- Start sub classes ------------------------->

    private class PreviewRunnable implements Runnable {

        private int position;

        public PreviewRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Reads the item when the Runnable runs, so the position is resolved against the
            // current items list.
            DataRow row = items.get(position);

            Intent i = new Intent(context, TwitterPreview.class);
            i.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
            i.putExtra(IntentExtras.get("newsType"), row.getValue("type"));

            // Started from AppContext's current activity rather than the adapter's context.
            AppContext.currentActivity().startActivity(i);
        }
    }
}
