/*
 * Renders DataRow items as rows with an avatar image, a title and an optional subtext. Images are
 * loaded asynchronously through the BitmapManager owned by the ItemsList registered in
 * ItemsList.GROUP. When a load finishes, the row adds a weak reference to its bitmap in bitmaps,
 * so the adapter's recycling can reach it without holding it alive. setItems replaces all rows and
 * refreshes the list.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FramedAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ItemsListAdapter extends AbstractListAdapter {
    public static final String TAG = ItemsListAdapter.class.getName();
    /**
     * Looked up lazily from the registered ItemsList and kept once found.
     */
    private BitmapManager bitmapMgr;
    
    public ItemsListAdapter(Context context) {
        super(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	//the bitmap manager belongs to the ItemsList activity registered in its group,
    	//so fetch it from there until it is available
        try {
            // If no ItemsList is registered, the NullPointerException is logged and bitmapMgr
            // stays null, so the lookup is retried on the next getView.
            if (bitmapMgr == null) {
            	bitmapMgr = ((ItemsList) ItemsList.GROUP.get(ItemsList.TAG)).getBitmapManager(); 
            }
        } catch (NullPointerException e) {
        	Logger.loge(TAG, e.toString());
        }
    	View rowView = convertView;
    	FramedAvatarRowViewHolder holder = null;
        
        if (rowView == null) {
            holder = new FramedAvatarRowViewHolder();
            rowView = makeView(parent, holder);
        } else {
            holder = (FramedAvatarRowViewHolder) rowView.getTag();
            // A reused row hides its old image and shows progress until the new image finishes
            // loading.
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
        }

        //get pic
        DataRow row = items.get(position);
        String val = row.getValue("img");
        BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.avatar.getImageView());
        params.scaleType = ImageView.ScaleType.CENTER_CROP;
        final FramedAvatarRowViewHolder finishedHolder = holder;
        // Without a manager, no image is requested and this code never hides the progress view.
        if (bitmapMgr != null) {
	        params.imageFinished = new Runnable() {
	        	@Override
	            public void run(){
	        		// A weak reference, so the list does not keep the bitmap alive on its own.
	        		bitmaps.add(new WeakReference<>(finishedHolder.avatar.getBitmap()));
	        		finishedHolder.avatar.setProgressVisibility(View.INVISIBLE);
	            }
	        };
	        bitmapMgr.loadBitmap(params);
        }
        
        //get title
        val = row.getValue("title");
        ViewBuilder.titleText(holder.title, val);
        
        //get subtext
        val = row.getValue("subtext");
        // Empty subtext collapses the view with GONE rather than leaving blank space.
        if(!Utils.isEmpty(val)){
        	ViewBuilder.infoText(holder.subTitle, val, true);
        	holder.subTitle.setVisibility(View.VISIBLE);
        } else {
        	holder.subTitle.setVisibility(View.GONE);        	
        }
        
        ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
        // A minimum height of 100 matches the 100 by 100 avatar set up in makeView.
        rowView.setMinimumHeight(100);
        return rowView;
    }
    
    private View makeView(ViewGroup parent, FramedAvatarRowViewHolder holder){
        View rowView = mInflater.inflate(R.layout.framed_avatar_row, parent, false);

        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.subTitle = (TextView) rowView.findViewById(R.id.sub_title);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.init(null, null, 100, 100);
        // The avatar's frame is hidden, so the image shows without it.
        rowView.findViewById(R.id.avatar_frame).setVisibility(View.GONE);
        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        
        rowView.setTag(holder);
        
        return rowView;
    }
    
    @Override
    public void setItems(List<DataRow> newItems) {
        // Clears and refills the adapter's own list, then redraws.
        this.items.clear();
        this.items.addAll(newItems);
        this.notifyDataSetChanged();
    }
}
