/*
 * Binds message rows to a list and decides, for each row, whether its reply bubble and a tap on
 * the row lead on to another screen. getView fills a recycled or new row through a ViewHolder,
 * then picks one of three bubble states from the row's reply_count, parent_id and id. onItemClick
 * applies the same test to taps on the whole row. Both paths end in showMessages, which opens
 * MessageReplies, or postMessages, which opens DirectMessaging, reached through the two inner
 * action classes. The isReplies flag, set by the owning activity, hides every bubble and ignores
 * taps.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MessagesModel;
import com.zalralor.views.ThreadedImageView;

/**
 * Custom adapter for the messages list.
 * 
 */
public class MessageListAdapter extends AbstractListAdapter {

	public static final String TAG = MessageListAdapter.class.getName();
	
	/**
	 * When true, every bubble is hidden and row taps do nothing; it stays false until setIsReplies
	 * is called.
	 */
	private boolean isReplies;
	
	/**
	 * 
	 * @param context the context used by the adapter.
	 */
	public MessageListAdapter(Context context) {
		super(context);
	}
	
	
	/**
	 * A row is inflated only when there is no recycled view; otherwise the ViewHolder kept in the
	 * view's tag is reused, so every branch below sets each visibility itself or a recycled row
	 * would keep its previous state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		View rowView = convertView;
		if(rowView == null){

		    rowView = mInflater.inflate(R.layout.messages_item_row, parent, false);
		    
		    vh = new ViewHolder();
		    vh.body = (TextView) rowView.findViewById(R.id.messageBody);
		    vh.nickname = (TextView) rowView.findViewById(R.id.nickname);
		    vh.postedBy = (TextView) rowView.findViewById(R.id.posted_by);
		    vh.created = (TextView) rowView.findViewById(R.id.created);
		    vh.senderAvatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		    vh.senderAvatar.init(null, null, 48, 48);
		    vh.avatarWrapper = (LinearLayout) rowView.findViewById(R.id.avatarWrapper);
		    vh.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
		    rowView.setTag(vh);
		}else{
			vh = (ViewHolder) rowView.getTag();
		}
		
		DataRow row = items.get(position);

		String val = row.getValue("profile_image");
		// An empty profile_image collapses the whole avatar wrapper, not just the image.
		if(!Utils.isEmpty(val)){
			vh.senderAvatar.setImageUrl(val);
			vh.senderAvatar.setRoundedCorner(7f);
			vh.avatarWrapper.setVisibility(View.VISIBLE);
		}else{
			vh.avatarWrapper.setVisibility(View.GONE);
		}
		
		vh.postedBy = ViewBuilder.infoText(vh.postedBy, context.getString(R.string.from));
		vh.postedBy.setTextColor(ThemeManager.getListTextColorTitle());
		vh.nickname = ViewBuilder.infoText(vh.nickname, row.getValue("nickname"));
		vh.body = ViewBuilder.bodyText(vh.body, row.getValue("body"));
		vh.created = ViewBuilder.infoText(vh.created, DateUtil.getTimeElapsed(row.getValue("created")));
		vh.created.setTextColor(ThemeManager.getListTextColorTitle());
		
		val = row.getValue("reply_count");
		String parentId = row.getValue("parent_id");
		String msgId = row.getValue("id");
		// Outside replies mode there are three outcomes: reply_count "3", parent_id "0", id "42"
		// shows a bubble with "3" whose action opens MessageReplies for 42; reply_count "0" or
		// empty with the same ids shows a bubble that opens DirectMessaging with parentId "42";
		// any parent_id other than "0" hides it. A non-empty reply_count must parse as an int,
		// since Integer.parseInt is applied to it.
		if (isReplies) {
			vh.commentControl.setVisibility(View.GONE);
		} else if (!Utils.isEmpty(val) && (Integer.parseInt(val) > 0) && (parentId.equals("0")) && (!parentId.equals(msgId))) {
			vh.commentControl.setVisibility(View.VISIBLE);
            ViewBuilder.commentBubble(vh.commentControl, val, new MessageBubbleRunnable(position));			    
		} else if ((parentId.equals("0")) && (!parentId.equals(msgId))) {
			// The outer test already holds parentId equal to "0", so the else runs and parentId
			// becomes the message's own id, which the runnable later sends to DirectMessaging as
			// the parent.
			if (!parentId.equals("0") && !parentId.equals(msgId)) {
				
			} else {
				parentId = msgId;
			}
			vh.commentControl.setVisibility(View.VISIBLE);
            ViewBuilder.commentBubble(vh.commentControl, val, new MessageBubbleRunnable(position, parentId));			    
		} else {
			// If neither branch matches, the bubble control is hidden.
			vh.commentControl.setVisibility(View.GONE);
		}
		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
	    
	    return rowView;
	}

	/**
	 * Load message items into the adapter.
	 * @param data - the messagesModel with the desired list of messages.
	 */
	public void setItems(MessagesModel data) {
		// Replaces rather than appends, so adapter positions match the indexes of data.getData(),
		// which the activities' delete menus use to look up the message id.
		items.clear();
		items.addAll(data.getData());
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View rowView, int position, long arg3) {
		// Mirrors the bubble test in getView, so a tap on the row does what its bubble does; rows
		// whose parent_id is not "0", and every row in replies mode, ignore taps. The action runs
		// at once through execute() instead of being set as a click listener.
		if (!isReplies) {
			DataRow row = items.get(position);
			String val = row.getValue("reply_count");
			String parentId = row.getValue("parent_id");
			String msgId = row.getValue("id");
			if (!Utils.isEmpty(val) && (Integer.parseInt(val) > 0) && (parentId.equals("0")) && (!parentId.equals(msgId))) {
				OnMessageClickListener runnable = new OnMessageClickListener(position);
				runnable.execute();
			} else if ((parentId.equals("0")) && (!parentId.equals(msgId))) { 
				if (!parentId.equals("0") && !parentId.equals(msgId)){
					
				} else {
					parentId = msgId;
				}
				OnMessageClickListener runnable = new OnMessageClickListener(position, parentId);
				runnable.execute();					
			} 		
		}
	}
	
	/**
	 * Opens the thread for the row: the row's id becomes the parentId extra and its from_device_id
	 * the userId extra. A row with an empty id opens nothing. The activity is started from
	 * AppContext.currentActivity() rather than the adapter's context.
	 */
	private void showMessages(int position) {
		DataRow row = items.get(position);
		String messageId = row.getValue("id");
		String userId = row.getValue("from_device_id");
		if (!Utils.isEmpty(messageId)) {
			Intent intent = new Intent(context, MessageReplies.class);
			intent.putExtra(IntentExtras.get("parentId"), messageId);
			intent.putExtra(IntentExtras.get("userId"), userId);
			AppContext.currentActivity().startActivity(intent);				
		}		
	}
	
	/**
	 * Opens DirectMessaging addressed to the row's sender, with messageId as the parent message.
	 */
	private void postMessages(int position, String messageId) {
		DataRow row = items.get(position);
		String userId = row.getValue("from_device_id");
		Intent intent = new Intent(context, DirectMessaging.class);
		intent.putExtra(IntentExtras.get("userId"), userId);
		intent.putExtra(IntentExtras.get("parentId"), messageId);
		AppContext.currentActivity().startActivity(intent);			
	}
	
	/**
	 * The one-argument constructor leaves messageId null, which selects showMessages; a non-empty
	 * messageId selects postMessages.
	 */
	@SuppressWarnings("unused")
	private class OnMessageClickListener implements View.OnClickListener {
		
		private int position;
		private String messageId;
		
		public OnMessageClickListener(int position) {
			this.position = position;
		}

		public OnMessageClickListener(int position, String parentId) {
			this.position = position;
			this.messageId = parentId;
		}

		public void onClick(View v) {
			execute();
		}
		
		public void execute() {
			if (Utils.isEmpty(messageId)) {
				showMessages(position);
			} else {
				postMessages(position, messageId);				
			}
		}
	}

	/**
	 * Same dispatch as OnMessageClickListener, wrapped as a Runnable for ViewBuilder.commentBubble
	 * to run when the bubble is used.
	 */
	@SuppressWarnings("unused")
	private class MessageBubbleRunnable implements Runnable {

		private int position;
		private String messageId;
		
		public MessageBubbleRunnable(int position, String parentId) {
			this.position = position;
			this.messageId = parentId;
		}
		
		public MessageBubbleRunnable(int position) {
			this.position = position;
		}

		public void run() {
			if (Utils.isEmpty(messageId)) {
				showMessages(position);
			} else {
				postMessages(position, messageId);				
			}
		}
	}
	
	/**
	 * Takes effect for rows drawn after the call; MessageReplies sets it true right after building
	 * the adapter.
	 */
	public void setIsReplies(boolean isReplies) {
		this.isReplies = isReplies;
	}
	
	/**
	 * Holds a row's child views in the row's tag so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		TextView nickname;
		TextView postedBy;
		TextView body;
		TextView created;
		RelativeLayout commentControl;
		ThreadedImageView senderAvatar;
		LinearLayout avatarWrapper;
	}
}
