/*
 * Supplies the image views for the app gallery and keeps memory down while it scrolls. getView
 * returns a cached view for a position or builds one, and also pre-builds the views on either side
 * of it. Each newly built view is also recorded in last5, a second map of at most five entries.
 * Once more than four views are cached, recycle frees those that are off screen and not in last5,
 * then rebuilds the cache from last5 alone. setItems and clearItems recycle every view so that
 * stale images are not reused for new data.
 */
package com.zalralor.app_553;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroConnectGalleryImageView;

import java.util.ArrayList;
import java.util.List;

public class MoroConnectGalleryAdapter extends BaseAdapter {

    public final static String TAG = MoroConnectGalleryAdapter.class.getName();

    /**
     * Cache of built views keyed by adapter position; getView and makeNextAndPrevious fill it, and
     * recycle shrinks or empties it.
     */
    private SparseArray<MoroConnectGalleryImageView> views = new SparseArray<MoroConnectGalleryImageView>();
    /**
     * At most five recently built views; entries here are spared by a partial recycle.
     */
    private SparseArray<MoroConnectGalleryImageView> last5 = new SparseArray<MoroConnectGalleryImageView>();

    private List<DataRow> photos = new ArrayList<DataRow>();


    public View getView(int position, View convertView, ViewGroup parent) {
        if (views.size() > 4) {
            recycle(false);
        }

        MoroConnectGalleryImageView view = views.get(position);

        if (view == null) {
            view = makeImageView(position);
            views.put(position, view);
        }

        makeNextAndPrevious(position);

        Logger.logd(TAG, StringHelper.build("getView() with index: ", String.valueOf(position), " of ", String.valueOf(photos.size() - 1)));

        return view;
    }

    public void recycle(boolean recycleAll) {

        int cnt = views.size();

        // Recycle views that are off screen and not among the five most recent
        for (int i=0; i<cnt; i++) {
            // A view counts as off screen when its left edge on screen is below 0 or beyond 300
            // pixels.
            MoroConnectGalleryImageView view = views.get(views.keyAt(i));

            int[] loc = new int[2];
            view.getLocationOnScreen(loc);

            if (recycleAll || (last5.indexOfValue(view) < 0 && (loc[0] < 0 || loc[0] > 300))) {
                view.recycle(recycleAll);
            }
        }

        if ( recycleAll ) {

            last5.clear();
            views.clear();

        } else {

            // Rebuilds the cache from last5 only, keeping for each of those views the position key
            // it has in views.
            cnt = 5;
            SparseArray<MoroConnectGalleryImageView> newViews = new SparseArray<MoroConnectGalleryImageView>();

            for ( int i=0; i<cnt; i++) {
                MoroConnectGalleryImageView view = last5.get(last5.keyAt(i));
                newViews.put(views.keyAt(views.indexOfValue(view)), view);
            }

            views.clear();
            views = newViews;
            System.gc();
        }
    }

    private MoroConnectGalleryImageView makeImageView(int position) {
        MoroConnectGalleryImageView imageView = new MoroConnectGalleryImageView(AppContext.currentActivity());

        // Each item's "icon_img" URL is rewritten by urlResize before loading.
        String photoUrl = urlResize( photos.get(position).getValue("icon_img") );
        imageView.setImageUrl(photoUrl);

        updateLast5(position, imageView);

        return imageView;
    }

    private void updateLast5(int newestPosition, MoroConnectGalleryImageView newestView) {

        // While there are fewer than five entries, they are keyed by position; once full, the
        // entry at the lowest key is dropped and the rest are re-keyed 0 to 3 in key order, with
        // the new view at 4.
        if ( last5.size() < 5 ) {

            last5.put(newestPosition, newestView);

        } else {

            SparseArray<MoroConnectGalleryImageView> newLast5 = new SparseArray<MoroConnectGalleryImageView>(5);

            int cnt = 5;

            for (int i=0; i<cnt; i++) {
                MoroConnectGalleryImageView view = last5.get(last5.keyAt(i));

                if (i > 0) {
                    newLast5.put(i - 1, view);
                }
            }

            newLast5.put(cnt - 1, newestView);
            last5 = newLast5;
        }
    }

    /**
     * Pre-builds neighbours so the next and previous items are ready when scrolled to; only
     * indices from 0 to size-1 are used, so the first and last items build one neighbour.
     */
    private void makeNextAndPrevious(int position) {
        int nextPos = position + 1;
        if (nextPos < photos.size()) {
            MoroConnectGalleryImageView lNextView = views.get(nextPos);

            if (lNextView == null) {
                MoroConnectGalleryImageView next = makeImageView(nextPos);
                views.put(nextPos, next);
            }
        }

        int prevPos = position - 1;
        if (prevPos >= 0) {
            MoroConnectGalleryImageView lPrevView = views.get(prevPos);

            if (lPrevView == null) {
                MoroConnectGalleryImageView prev = makeImageView(prevPos);
                views.put(prevPos, prev);
            }
        }
    }

    public int getCount() {
        return photos.size();
    }

    public Object getItem(int position) {
        return photos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies the given rows rather than keeping the caller's list, then drops every built view
     * before the gallery redraws.
     */
    public void setItems(List<DataRow> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
        recycle(true);
        notifyDataSetChanged();
    }

    public void clearItems() {
        photos.clear();
        recycle(true);
        notifyDataSetChanged();
    }

    private String urlResize(String def) {
        StringBuffer newUrl = new StringBuffer();
        String originalUrl = def;

        try {
            // Replace the size segment of the image URL with 200-200
            String[] tokens = originalUrl.split("/");
            tokens[4] = StringHelper.build("200", "-", "200");

            int count = 0;
            for(String token : tokens) {
                if (count++ > 0) {
                    newUrl.append("/");
                }
                newUrl.append(token);
            }

            originalUrl = newUrl.toString();

        } catch (Exception e) {
            Logger.loge("failed to resize MoRoConnect logo url", e.getMessage());
        }

        return originalUrl;
    }

}
