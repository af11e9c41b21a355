/*
 * Lays out a badge detail as a list. Four fixed rows come first: the title with its earned date, a
 * large image, the description and a friends heading. Then comes one row per friend. getCount
 * stays zero until setBadge supplies a badge with a friends list. getView picks the row builder by
 * position and maps later positions to friend indices. Each call inflates a new view and ignores
 * convertView. Tapping a friend row opens UserProfile for that friend.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.viewHolders.SingleTextViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.HashMap;
import java.util.List;

public class BadgesPreviewListAdapter extends AbstractListAdapterHashMap	{
	
	public static final String TAG = BadgesPreviewListAdapter.class.getName();
	/**
	 * The detail map from BadgesPreview; the fixed rows read its nested "description" map, and
	 * setBadge reads "friends".
	 */
	private HashMap<String, Object> badge;
	/**
	 * Each entry is read through the profile_image, nickname and device_id keys.
	 */
	private List<HashMap<String, String>> friends;

	public BadgesPreviewListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never used: each call inflates the layout that matches the position.
		View rowView;

		switch (position) {
			case TITLE_ROW:
				rowView = getTitleRowView(parent);
				break;
			case BADGE_AVATAR:
				rowView = getBadgeAvatarRowView(parent);
				break;
			case BADGE_DESCRIPTION:
				rowView = getBadgeDescriptionRowView(parent);
				break;
			case FRIENDS_EARNED_DESC:
				rowView = getFriendsDescRowView(parent);
				break;
			default:
				// Positions past the fixed rows become friend indices; example: position 5 gives
				// friends[1].
				rowView = getFriendRowView(parent, position-STATIC_ROW_CNT);
				break;
		}

		return rowView;
	}
	
	@Override
	public int getCount() {
		// Both badge and friends must be non-null. If the badge has no friends entry, the count is
		// 0 and nothing renders. Example: 3 friends gives 3 + 4 = 7 rows.
		return (badge != null && friends != null) ? friends.size() + STATIC_ROW_CNT : 0;
	}
	
	private View getTitleRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.badge_preview_title_row, parent, false);
		TitleRowViewHolder holder = new TitleRowViewHolder();
		rowView.setTag(holder);
		
		holder.badgeTitle = (TextView) rowView.findViewById(R.id.badge_title);
		holder.earned = (TextView) rowView.findViewById(R.id.earned);
		
		// Title and earned date come from the nested description map, not from the top level of
		// the badge.
		HashMap<String, Object> descMap = (HashMap<String, Object>)badge.get("description");
		ViewBuilder.titleTextLarge(holder.badgeTitle, (String) descMap.get("title"));
		
		String val = (String) descMap.get("earned");
		// The formatted date fills the placeholder in R.string.earned.
		ViewBuilder.infoText(holder.earned,String.format(context.getString(R.string.earned), DateUtil.getDateTimeFormatted(val, 2, 2)), true);
		
		// The fixed rows pass no arrow and false, unlike the friend rows, which pass their arrow.
		ViewBuilder.listViewRow(rowView, TITLE_ROW, listHasBackground, null, false);
		
		return rowView;
	}
	
	private View getBadgeAvatarRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.badge_preview_avatar_row, parent, false);
		BadgeAvatarRowViewHolder holder = new BadgeAvatarRowViewHolder();
		holder.imageWrapper = (RelativeLayout)rowView.findViewById(R.id.image_wrapper);
		holder.badgeAvatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);		
		holder.badgeAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.badgeAvatar.init(5,null, 100, 100);
		
		// The image shows only when description.large_img is a map whose urls map has a non-empty
		// "@2x"; otherwise the image and its wrapper are hidden.
		if (badge.get("description")!= null){
			HashMap<String, Object> descriptionMap = (HashMap<String, Object>)badge.get("description");
			if (descriptionMap != null && descriptionMap.get("large_img")!= null && descriptionMap.get("large_img") instanceof HashMap){
				HashMap<String, Object> large_img = (HashMap<String, Object>)descriptionMap.get("large_img");			
				HashMap<String, Object> url = (HashMap<String, Object>)large_img.get("urls");
				String val = (String) url.get("@2x");
				if (!Utils.isEmpty(val)){
					holder.badgeAvatar.setImageUrl(val);
					holder.badgeAvatar.setVisibility(View.VISIBLE);
					holder.imageWrapper.setVisibility(View.VISIBLE);
					// Asks ThemeManager for the drawable each time this row is built rather than
					// caching it.
					holder.imageWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
				}else{
					holder.badgeAvatar.setVisibility(View.GONE);
					holder.imageWrapper.setVisibility(View.GONE);
				}
			}else{
				holder.badgeAvatar.setVisibility(View.GONE);
				holder.imageWrapper.setVisibility(View.GONE);
			}
		}else{
			holder.badgeAvatar.setVisibility(View.GONE);
			holder.imageWrapper.setVisibility(View.GONE);
		}
		
		ViewBuilder.listViewRow(rowView, BADGE_AVATAR, listHasBackground, null, false);
		
		return rowView;
	}
	
	private View getBadgeDescriptionRowView(ViewGroup parent) {
		// Shares simple_text_row with the friends heading, filling the text with bodyText instead
		// of titleText.
		View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);
		SingleTextViewHolder holder = new SingleTextViewHolder();
		holder.description = (TextView) rowView.findViewById(R.id.text);		
		HashMap<String, Object> descriptionMap = (HashMap<String, Object>)badge.get("description");
		ViewBuilder.bodyText(holder.description, (String) descriptionMap.get("description"));
		
		ViewBuilder.listViewRow(rowView, BADGE_DESCRIPTION, listHasBackground, null, false);
		
		return rowView;
	}
	
	private View getFriendsDescRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);
		SingleTextViewHolder holder = new SingleTextViewHolder();
		holder.description = (TextView) rowView.findViewById(R.id.text);
		
		// The count in the heading equals the number of friend rows that follow.
		ViewBuilder.titleText(holder.description, String.format(context.getString(R.string.friends_who_earned), friends.size()));
		ViewBuilder.listViewRow(rowView, FRIENDS_EARNED_DESC, listHasBackground, null, false);
		
		return rowView;
	}
	
	private View getFriendRowView(ViewGroup parent, int position) {
		View rowView = mInflater.inflate(R.layout.simple_avatar_row, parent, false);
		SimpleAvatarRowViewHolder holder = new SimpleAvatarRowViewHolder();
		rowView.setTag(holder);
		
		holder.title = (TextView) rowView.findViewById(R.id.title);		
		holder.avatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);		
		holder.avatar.init(null, null, 50, 50);
		holder.avatar.setRoundedCorner(12.0F);
		holder.avatar.setChildImage(R.drawable.icon_overlay);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
		HashMap<String, String> friend = friends.get(position);
		
		holder.avatar.setImageUrl(friend.get("profile_image"));
		
		ViewBuilder.titleText(holder.title, friend.get("nickname"));
		// position here is the friend index, not the list position, when passed to row styling.
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
		return rowView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Taps on the fixed rows are ignored; example: position 4 opens friends[0].
		if (position >= STATIC_ROW_CNT){
			HashMap<String, String> friend = friends.get(position - STATIC_ROW_CNT);
			Intent intent = new Intent(context, UserProfile.class );
			// If UserProfile already exists in the task, FLAG_ACTIVITY_CLEAR_TOP clears the
			// activities above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The friend's device_id is sent under the userId extra key.
			intent.putExtra(IntentExtras.get("userId"), friend.get("device_id"));
			AppContext.currentActivity().startActivity(intent);
		}
		
	}
	
	public void setBadge(HashMap<String, Object> badge){
		this.badge = badge;
		// The unchecked cast assumes the friends value is a list of string maps.
		// notifyDataSetChanged makes the list ask getCount again, which now returns a non-zero
		// count.
		friends = (List<HashMap<String, String>>) badge.get("friends");
		notifyDataSetChanged();
	}
	
	private static class TitleRowViewHolder {
		TextView badgeTitle, earned;
	}
	
	private static class BadgeAvatarRowViewHolder {
		RelativeLayout imageWrapper;
		ThreadedImageView badgeAvatar;
	}
	
	/**
	 * Fixed positions of the four static rows; STATIC_ROW_CNT must match their number because it
	 * offsets every friend index.
	 */
	public static final int TITLE_ROW = 0;
	public static final int BADGE_AVATAR = 1;
	public static final int BADGE_DESCRIPTION = 2;
	public static final int FRIENDS_EARNED_DESC = 3;
	public static final int STATIC_ROW_CNT = 4;

}
