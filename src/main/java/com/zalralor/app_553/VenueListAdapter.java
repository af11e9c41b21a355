/*
 * Binds a flat list of venues, each row showing an avatar, the venue name and a right arrow.
 * getView recycles rows through a SimpleAvatarRowViewHolder kept as the view tag. It loads the
 * row's image URL into the avatar or falls back to a generic bitmap decoded once at construction.
 * setVenues replaces the list contents and refreshes the view.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

public class VenueListAdapter extends AbstractListAdapter {

    public static final String TAG = VenueListAdapter.class.getName();
    
    /**
     * Shared by every row whose image value is empty.
     */
    private Bitmap defaultVenueDrawable;
    
    public VenueListAdapter(Context context) {
        super(context);
        
        initDrawables();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SimpleAvatarRowViewHolder holder;
        
        if(view == null) {
            holder = new SimpleAvatarRowViewHolder();
            view = makeView(parent, holder);
        } else {
            holder = (SimpleAvatarRowViewHolder)view.getTag();
        }
        
        DataRow row = items.get(position);
        

        String val = row.getValue("image");
        
        // Both branches set the avatar on every bind, so a recycled row always gets this venue's
        // image or the default.
        if(!Utils.isEmpty(val)) 
            holder.avatar.setImageUrl(val);
        else 
            holder.avatar.setImageBitmap(defaultVenueDrawable);

        ViewBuilder.titleText(holder.title, row.getValue("name"));
        
        // Passes the row's arrow view together with its position and the background flag.
        ViewBuilder.listViewRow(view, position, listHasBackground, holder.rightArrow);
        
        return view;
    }
    
    
    private View makeView(ViewGroup parent,
            SimpleAvatarRowViewHolder holder) {

        View v = mInflater.inflate(R.layout.simple_avatar_row, parent, false);
        
        holder.title = (TextView) v.findViewById(R.id.title);
        //Setup avatar...
        holder.avatar = (ThreadedImageView)v.findViewById(R.id.avatar);
        holder.avatar.init(null, null, 32, 32);
        
        holder.rightArrow = (ImageView)v.findViewById(R.id.right_arrow);
        
        v.setTag(holder);
        
        return v;
    }
    
    private void initDrawables() {

        defaultVenueDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkin_generic);
    }
    
    
    /**
     * Copies the given rows into the existing list rather than swapping the reference, then
     * notifies the list so visible rows rebind.
     */
    public void setVenues(List<DataRow> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
