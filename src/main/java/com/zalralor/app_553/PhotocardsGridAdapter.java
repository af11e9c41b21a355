/*
 * Backs a grid of photo thumbnails whose items are cache paths, not the raw photo maps. setItems
 * stores the photo list, then a background thread turns each entry's "thumbnail" value into a
 * cache path through ImageAccess. It then posts back through the handler to refresh the grid, hide
 * the progress view and run the optional callback. getView loads each bitmap from its cache path,
 * reusing a recycled RelativeLayout that holds one ImageView. While the photo list is empty, each
 * cell is a bare TextView.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotocardsGridAdapter extends BaseAdapter {

    public static final String TAG = PhotocardsGridAdapter.class.getName();

    public static final int PHOTOS_GRID_COL = 2;
    public static final int PHOTOS_GRID_COL_HOR = 3;

    /**
     * photos holds the maps passed to setItems, and cachedBitmapPath holds one resolved path per
     * photo in the same order; the size of cachedBitmapPath, not of photos, sets getCount and the
     * valid positions.
     */
    private ArrayList<HashMap<String, Object>> photos = new ArrayList<HashMap<String, Object>>();
    private ArrayList<String> cachedBitmapPath = new ArrayList<String>();

    private Runnable callback;

    private Context context;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * adapter must be created on the main thread for the posted runnables to touch views.
     */
    private Handler handler = new Handler();
    private RelativeLayout progress;

    public PhotocardsGridAdapter(Context context, Runnable callback, RelativeLayout progress) {
        this.context = context;
        this.callback = callback;
        this.progress = progress;

        // The check runs after the fields are set, but a null context or progress still fails
        // construction, since getView and allImagesReady dereference both.
        if (context == null || progress == null)
            throw new RuntimeException("The params 'progress' and 'context' cannot be null.");
    }

    @Override
    public int getCount() {
        return cachedBitmapPath.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing, because the exception is
        // swallowed.
        Object o = null;
        try {
            o = cachedBitmapPath.get(position);
        } catch (Exception e) {
        }

        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Until setItems supplies a non-empty list, every cell is an empty TextView placeholder.
        if (photos.isEmpty()) {
            view = new TextView(context);

        } else {
            ImageView imageView;
            RelativeLayout rl;

            // A TextView convertView is an old placeholder and cannot be cast, so a new wrapper is
            // built. Any other recycled view is taken to be that wrapper, with its ImageView at
            // child index 0.
            if (convertView == null || convertView instanceof TextView) {
                imageView = new ImageView(context);
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // default control shadow
                imageView.setBackgroundColor(Color.argb(100, 0, 0, 0));

                RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageLp.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(imageLp);

                rl = new RelativeLayout(context);
                rl.addView(imageView);

                AbsListView.LayoutParams gridLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                rl.setLayoutParams(gridLp);
                // A 200x200 pixel floor keeps each cell at a minimum size whatever the bitmap's
                // dimensions.
                rl.setMinimumHeight(200);
                rl.setMinimumWidth(200);
            } else {
                rl = (RelativeLayout) convertView;
                imageView = (ImageView) rl.getChildAt(0);
                imageView.setImageBitmap(null); // the gridview is already in
                // place so set null just to be
                // sure that any
                // downloaded/cached bitmap is
                // not accidentally displayed
            }

            // The bitmap is looked up by its cache path each time a cell binds, so position must
            // fall within the paths the worker has already added.
            BitmapDrawable bDrawable = new BitmapDrawable(ImageAccess.getInstance().getImageByCachePath(cachedBitmapPath.get(position)));
            imageView.setImageDrawable(bDrawable);

            view = rl;
        }

        return view;
    }

    /**
     * Takes data that represent a thumbnail as input. We first make sure all
     * thumbnails are downloaded and cached. After that we pre cache the
     * thumbnails to speed up the process and allow filling grid properly fast.
     */
    public void setItems(ArrayList<HashMap<String, Object>> photos) {
        // The list is stored at once, so getView stops making placeholders, while getCount keeps
        // the old path count until the worker posts its refresh.
        this.photos = photos;

        final ArrayList<HashMap<String, Object>> data = photos;
        ThreadFactory.newThread(new Runnable() {

            @Override
            public void run() {
                // The worker empties the path list and refills it in photo order; each "thumbnail"
                // value must be a String, or the cast throws on the worker thread.
                cachedBitmapPath.clear();
                for (int i = 0; i < PhotocardsGridAdapter.this.photos.size(); i++) {
                    String img = ImageAccess.getInstance().getImagePath((String) data.get(i).get("thumbnail"));
                    cachedBitmapPath.add(img);
                }

                // The handler runs posts in order, so the grid refresh and progress hiding happen
                // before the callback, which therefore sees a full adapter.
                handler.post(allImagesReady);

                // Callback here because this is the place where effectively we
                // consider that
                // adapter is full.
                if (callback != null)
                    handler.post(callback);
            }
        }, StringHelper.build(TAG, "->", "setItems()")).start();
    }

    /**
     * Runnable that get executed when all thumbnails are cached.
     */
    private Runnable allImagesReady = new Runnable() {
        @Override
        public void run() {
            // This runs through the handler, so notifyDataSetChanged makes the grid reread
            // getCount and bind the newly cached paths.
            notifyDataSetChanged();
            progress.setVisibility(View.GONE);
        }
    };
}
