/*
 * Binds recent-activity entries, each a HashMap, into rows of recent_activity_item_row. getView
 * reuses rows through a ViewHolder and then shows either a creator layout (avatar, nickname,
 * message, small icon) or an official layout (official icon only). It can also show an
 * associated-content box with an image, texts and an action button, and a comment bubble. Images
 * load through the BitmapManager taken from the registered RecentActivity, and each finished load
 * adds a weak reference to its bitmap to the inherited bitmaps list. onItemClick and the action
 * button both open URLs through LaunchActionHelper.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecentActivityListAdapter extends AbstractListAdapterHashMap {
	public static final String TAG = RecentActivityListAdapter.class.getName();
	
	private BitmapManager bitmapMgr;
	/**
	 * Every row inflated by makeView is appended here; no code in this class removes them.
	 */
	private List<View> views;
	
	public RecentActivityListAdapter(Context context){
		super(context);
		views = new ArrayList<View>();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent){
		try{
			// The manager is looked up lazily on the first getView. If the lookup throws
			// NullPointerException, it is logged and bitmapMgr stays null, so image loads are
			// skipped by the null checks below and the lookup is retried on the next call.
			if(bitmapMgr == null){
				RecentActivity activity = (RecentActivity) RecentActivity.GROUP.get(RecentActivity.TAG);
				bitmapMgr = activity.getBitmapManager();	
			}
		}
		catch(NullPointerException e){
			Logger.loge(TAG, e.toString());
		}

	    // A ViewHolder keeps references to children views to avoid unneccessary calls
	    // to findViewById() on each row.
	    final ViewHolder holder;

	    // When convertView is not null, we can reuse it directly, there is no need
	    // to re-inflate it. We only inflate a new View when the convertView supplied
	    // by ListView is null.
	    if (convertView == null) {
	    	holder = new ViewHolder();
	    	convertView = makeView(parent, holder);
	      
	    } else {
	        // Get the ViewHolder back to get fast access to the TextView
	        // and the ImageView.
	    	holder = (ViewHolder) convertView.getTag();
	    	
	    	// A recycled row hides its previous images, and shows progress for the avatar and
	    	// content image, so the old row's bitmaps are not seen while new loads run. The two
	    	// small icons get no progress because makeView set theirs to GONE.
	    	holder.avatar.setImageVisible(View.INVISIBLE);
	    	holder.avatar.setProgressVisibility(View.VISIBLE);
	    	holder.contentImage.setImageVisible(View.INVISIBLE);
	    	holder.contentImage.setProgressVisibility(View.VISIBLE);
	    	holder.icon.setImageVisible(View.INVISIBLE);
	    	holder.iconOfficial.setImageVisible(View.INVISIBLE);
	    }
	    
	    try{
	    	// All binding below shares one try block. Any failure, such as a null width passed to
	    	// parseInt, is logged, and the row is returned with whatever was bound up to that
	    	// point.
	    	HashMap<String, Object> item = items.get(position);
	    	
			ViewBuilder.bodyText(holder.summary, StringHelper.stripPresChars(
				(String)item.get("summary")));
			    	
			ViewBuilder.timeAgoText(holder.timeago, DateUtil.getTimeElapsed(
				(String)item.get("created")));
			    
			@SuppressWarnings("unchecked")
			HashMap<String, Object> creator = (HashMap<String, Object>)item.get("creator");
			
			// These item-level sizes are used for the small icons. For example, width "40" and
			// height "40" give a Point(40, 40), while a missing value throws NumberFormatException
			// into the catch below.
			String width = (String)item.get("width");
			String height = (String)item.get("height");
			
			// A non-null creator selects the user layout; otherwise the official layout is used.
			if(creator != null){
    	    	ViewBuilder.titleText(holder.nickname,(String) creator.get("name"));
    	    	ViewBuilder.bodyText(holder.message,(String)item.get("message"));
    	    	
    	    	// The creator's "@1x" entry is the avatar URL. The avatar is sized from the
    	    	// creator's own width and height, not the item's, and its corners are rounded by
    	    	// 12.
    	    	String mediumImageUrl = (String)creator.get("@1x");
    	    	
    	    	if(!Utils.isEmpty(mediumImageUrl)){
    	    		String avatarWidth = (String)creator.get("width");
					String avatarHeight = (String)creator.get("height");
					holder.avatar.setChildImage(R.drawable.icon_overlay);
					BitmapManager.Parameters params = new BitmapManager.Parameters(mediumImageUrl, holder.avatar.getImageView());
					params.roundedCorner = 12f;
					params.size = new Point(Integer.parseInt(avatarWidth), Integer.parseInt(avatarHeight));
					
					if(bitmapMgr != null){
						// The callback keeps a final reference to this holder. When the load
						// finishes, it records the avatar's current bitmap as a weak reference, so
						// the list can reach the bitmap without keeping it alive.
						final ViewHolder capturedHolder = holder;
						
						params.imageFinished =  new Runnable(){
							public void run(){
								bitmaps.add(new WeakReference<>(capturedHolder.avatar.getBitmap()));
							}
						};
						
						bitmapMgr.loadBitmap(params);
					}
					
					holder.avatar.setVisibility(View.VISIBLE);
    	    	}
    	    	else {
    	    		holder.avatar.setVisibility(View.GONE);
    	    	}
    	    	
    	    	// The variable is reused for the item's "@2x" icon URL, which is sized from the
    	    	// item-level width and height.
    	    	mediumImageUrl = (String)item.get("@2x");
    	    	
    	    	if(!Utils.isEmpty(mediumImageUrl)){
					BitmapManager.Parameters params = new BitmapManager.Parameters(mediumImageUrl, holder.icon.getImageView());
					params.size = new Point(Integer.parseInt(width), Integer.parseInt(height));
					
					if(bitmapMgr != null){
						final ViewHolder capturedHolder = holder;
						
						params.imageFinished =  new Runnable(){
							public void run(){
								bitmaps.add(new WeakReference<>(capturedHolder.icon.getBitmap()));
							}
						};
						
						bitmapMgr.loadBitmap(params);
					}
					
					holder.icon.setVisibility(View.VISIBLE);
    	    	}
    	    	else {
    	    		holder.icon.setVisibility(View.GONE);
    	    	}
    	    	
    	    	// Creator rows never show the official icon, and they re-show nickname and message
    	    	// in case a recycled official row had hidden them.
    	    	holder.iconOfficial.setVisibility(View.GONE);
    	    	
    	    	holder.nickname.setVisibility(View.VISIBLE);
    	    	holder.message.setVisibility(View.VISIBLE);
			}
			else{
    	    	// For an official entry, only iconOfficial may show. The avatar, user icon,
    	    	// nickname and message are hidden so that a recycled creator row does not keep
    	    	// them.
    	    	String mediumImageUrl = (String)item.get("@2x");
    	    	
    	    	if(!Utils.isEmpty(mediumImageUrl)){
					BitmapManager.Parameters params = new BitmapManager.Parameters(mediumImageUrl, holder.iconOfficial.getImageView());
					params.size = new Point(Integer.parseInt(width), Integer.parseInt(height));
					
					if(bitmapMgr != null){
						final ViewHolder capturedHolder = holder;
						
						params.imageFinished =  new Runnable(){
							public void run(){
								bitmaps.add(new WeakReference<>(capturedHolder.iconOfficial.getBitmap()));
							}
						};
						
						bitmapMgr.loadBitmap(params);
					}
	    	    	
	    	    	holder.iconOfficial.setVisibility(View.VISIBLE);
    	    	}
    	    	else {
    	    		holder.iconOfficial.setVisibility(View.GONE);
    	    	}
						
	    	    holder.icon.setVisibility(View.GONE);
	    	    holder.avatar.setVisibility(View.GONE);
	    	    holder.nickname.setVisibility(View.GONE);
	    	    holder.message.setVisibility(View.GONE);
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> content = (HashMap<String, Object>)item.get("associatedContent");
			
			// Each text field in the content box is shown only when non-empty and hidden
			// otherwise, so recycled rows never keep stale text.
			if(content != null){
		    	if(!Utils.isEmpty((String)content.get("attribution"))){
		    	    ViewBuilder.titleText(holder.title,(String) content.get("attribution"));
		    	    holder.title.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    	    holder.title.setVisibility(View.GONE);
		    	}
		    	
		    	if(!Utils.isEmpty((String)content.get("titleText"))){
		    	    ViewBuilder.subTitleText(holder.subTtile,(String) content.get("titleText"));
		    	    holder.subTtile.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    	    holder.subTtile.setVisibility(View.GONE);
		    	}
		    	
		    	if(!Utils.isEmpty((String)content.get("detailText"))){
				    ViewBuilder.bodyText(holder.detail,(String) content.get("detailText"));
				    holder.detail.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		holder.detail.setVisibility(View.GONE);
		    	}
				
		    	String mediumImageUrl = (String)content.get("@1x");
		    	
		    	if(!Utils.isEmpty(mediumImageUrl)){
		    		// Unlike the single radius used for the avatar, the content image takes an
		    		// array of four corner radii.
		    		float[] roundedCorner = {7,0,0,7};
	    			
					// Width and height are overwritten with the content's own size; the item-level
					// values were already used for the icons above.
					width = (String)content.get("width");
					height = (String)content.get("height");
					
					BitmapManager.Parameters params = new BitmapManager.Parameters(mediumImageUrl, holder.contentImage.getImageView());
					params.roundedCorner = roundedCorner;
					params.size = new Point(Integer.parseInt(width), Integer.parseInt(height));
					
					if(bitmapMgr != null){
						final ViewHolder capturedHolder = holder;
						
						params.imageFinished =  new Runnable(){
							public void run(){
								bitmaps.add(new WeakReference<>(capturedHolder.contentImage.getBitmap()));
							}
						};
						
						bitmapMgr.loadBitmap(params);
					}
					
		    	    holder.contentImage.setVisibility(View.VISIBLE);
		    	}
		    	else{
		    		holder.contentImage.setVisibility(View.GONE);
		    	}
		    	
		    	String url = (String)content.get("actionUrl");
				String title = (String)content.get("actionTitle");
				
				// The action button shows only for a non-empty URL that does not contain the fixed
				// store prefix. A new listener is set on every bind, so a recycled row's button
				// opens the current row's URL.
				if(!Utils.isEmpty(url) && !url.contains("itms://itunes.apple.com")){
					holder.buyBtn.setVisibility(View.VISIBLE);
					ViewBuilder.button(holder.buyBtn,title, null);
					holder.buyBtn.setOnClickListener(new OnActionClickListener(url));
				}
				else{
					holder.buyBtn.setVisibility(View.GONE);
				}
				
	    	    holder.associatedContent.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
	    	    holder.associatedContent.setPadding(2, 2, 5, 2);
	    	    holder.associatedContent.setVisibility(View.VISIBLE);
			}
			else{
				holder.associatedContent.setVisibility(View.GONE);
			}
			
			// The comment bubble appears only when comments_enabled is exactly "1"; a missing
			// value or any other value hides it.
			String comments_enabled = (String)item.get("comments_enabled");
			if("1".equals(comments_enabled)){
				holder.commentBubbleControl.setVisibility(View.VISIBLE);
				String commentsPlural = (String)item.get("comments");
				ViewBuilder.commentBubble(holder.commentBubbleControl, commentsPlural, null);
			}
			else{
				holder.commentBubbleControl.setVisibility(View.GONE);
			}
			
			// Row styling by position is applied last, after every child has been bound.
			ViewBuilder.listViewRow(convertView,position, listHasBackground, null);
	    }
	    catch(Exception e){
	    	Logger.logd(TAG, e.getMessage());
	    }
	    
	    return convertView;
	    
	}
	
	private View makeView(ViewGroup parent, ViewHolder holder){
	    // Inflating with attachToRoot false takes layout params from the parent without adding the
	    // view, leaving the ListView to attach the row itself.
	    View view = mInflater.inflate(R.layout.recent_activity_item_row, parent, false);
	    
	    holder.icon = (ThreadedImageView) view.findViewById(R.id.icon);
	    holder.icon.init(null, null, 17, 17);
	    // Progress is hidden for the two small icons here, which is why getView never re-shows it
	    // for them.
	    holder.icon.setProgressVisibility(View.GONE);
	    holder.iconOfficial = (ThreadedImageView) view.findViewById(R.id.icon_official);
	    holder.iconOfficial.init(null, null, 17, 17);
	    holder.iconOfficial.setProgressVisibility(View.GONE);
	    holder.summary = (TextView) view.findViewById(R.id.summary);
	    holder.timeago = (TextView) view.findViewById(R.id.timeago);
	    holder.avatar = (ThreadedImageView) view.findViewById(R.id.avatar);
	    holder.avatar.init(null, null, 55, 55);
	    holder.nickname = (TextView) view.findViewById(R.id.nickname);
	    holder.message = (TextView) view.findViewById(R.id.message);
	    holder.associatedContent = (RelativeLayout) view.findViewById(R.id.associated_content);
	    holder.contentImage = (ThreadedImageView) view.findViewById(R.id.content_image);
	    holder.contentImage.init(null, null, 55, 55);
	    holder.title = (TextView) view.findViewById(R.id.title);
	    holder.subTtile = (TextView) view.findViewById(R.id.subtitle);
	    holder.detail = (TextView) view.findViewById(R.id.detail);
	    holder.commentBubbleControl = (RelativeLayout) view.findViewById(R.id.comment_bubble_control);
	    holder.buyBtn = (TextView) view.findViewById(R.id.buy_btn);
	    
	    view.setTag(holder);
	    views.add(view);
	    
	    return view;
	}
	
	/**
	 * Replaces the whole list and notifies the ListView so that it requests its rows again; an
	 * empty input leaves no rows.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items){
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		RelativeLayout associatedContent;
		ThreadedImageView contentImage;
	    TextView summary;
	    TextView timeago;
	    TextView nickname;
	    TextView message;
		TextView title;
		TextView subTtile;
		TextView detail;
	    ThreadedImageView icon;
	    ThreadedImageView iconOfficial;
	    ThreadedImageView avatar;
		RelativeLayout commentBubbleControl;
		TextView buyBtn;
	}
	
	/**
	 * Associated content's "link" takes priority. The creator's "linkURL" is used only when there
	 * is no associated content, so content without a link opens nothing even if the creator has
	 * one.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		try{
			HashMap<String, Object> item = items.get(position);
			HashMap<String, Object> associatedContent = (HashMap<String, Object>)item.get("associatedContent");
			HashMap<String, Object> creator = (HashMap<String, Object>)item.get("creator");
			String url = "";
			
			if(associatedContent != null){
				url = (String)associatedContent.get("link");
			}
			else if(creator != null){
				url = (String)creator.get("linkURL");
			}
			
			if(!Utils.isEmpty(url)){
				new LaunchActionHelper(context, url, AppSections.RECENT_ACTIVITY);
			}
		}
		catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
	}
	
    /**
     * Holds the URL captured when the row was bound and opens it in the recent-activity section on
     * click.
     */
    private class OnActionClickListener implements View.OnClickListener{
    	private String actionUrl;
    	
        public OnActionClickListener(String url){
        	actionUrl = url;
        }
        
        public void onClick(View v) {
    		new LaunchActionHelper(context, actionUrl, AppSections.RECENT_ACTIVITY);
        }
    }
}
