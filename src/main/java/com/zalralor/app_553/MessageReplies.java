/*
 * Shows one message thread: the parentId and userId extras decide which messages are fetched and
 * to whom new replies go. onCreate builds the adapter in replies mode and the service URL; each
 * onResume, posted comment and finished delete calls getMessages, which shows the spinner and asks
 * DataAccess for data with this activity as the callback. onDataReady and onDataError store or
 * report the result and post a runnable to handler, which updates the views. Deletion runs on its
 * own thread and then posts messageDeleted to reload.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MessagesModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.userActions.OnUserActionCommentPost;

/**
 * Activity showing the replies to a message.
 * 
 */
public class MessageReplies extends AbstractFragmentListActivity implements OnUserActionCommentPost {
	
	/**
	 * Serves as both the item id and the order of the single context-menu entry.
	 */
	private static final int MENU_DELETE = 0;
	public static final String TAG = MessageReplies.class.getName();
	private MessageListAdapter messageListAdapter;
	private RelativeLayout emptyView;
	private MessagesModel messagesModel;
	private RelativeLayout progress;
	private String userId;
	private String parentId;
	
	/**
	 * Called when the activity is first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.list_empty_view);
        // Both values come from the launching intent; MessageListAdapter.showMessages supplies
        // them from the tapped row.
        userId = extras.getString(IntentExtras.get("userId"));
        parentId = extras.getString(IntentExtras.get("parentId"));
        configActionBar(getString(R.string.messages));
        ViewBuilder.windowBackground(findViewById(R.id.content));
        super.initBackground();
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        setProgressBarIndeterminateVisibility(Boolean.FALSE);
        
        messageListAdapter = new MessageListAdapter(context);
		messageListAdapter.setListHasBackground(hasBackgroundImage());
		// Replies mode hides the bubbles and ignores row taps; replying goes through the
		// action-bar comment item instead.
		messageListAdapter.setIsReplies(true);
		// The list returned by ViewBuilder.listView is the one that gets the long-press delete
		// menu.
		registerForContextMenu(ViewBuilder.listView(getListView(), messageListAdapter));
		// Built once from parentId; getMessages reuses it on every reload.
		serviceUrl = confMan.getMessagesGetUrl(parentId);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloads on every resume, so coming back from DirectMessaging shows new replies.
    	getMessages();
    }
	
    private void getMessages() {
    	if (emptyView != null) {	//hide the empty view left over from an earlier error
			emptyView.setVisibility(View.GONE);
		}
		progress.setVisibility(View.VISIBLE);
		// The answer comes back through onDataReady or onDataError.
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.MESSAGES, this);
	}
    
    /**
     * Reads messagesModel, which onDataReady assigns before posting this.
     */
    private Runnable messagesReady = new Runnable() {
		public void run() {
			messageListAdapter.setItems(messagesModel);
			progress.setVisibility(View.GONE);
		}};
		
    /**
     * The adapter's current rows are not cleared here, unlike the error path in Messages.
     */
    private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			showEmptyView();
		}};
		
	/**
	 * Texts, icon and background of the empty view are set up on first use only; later calls just
	 * make it visible again.
	 */
	private void showEmptyView() {
		if (emptyView == null) {	//first time in here.  Set up the empty list view
			emptyView = (RelativeLayout) findViewById(R.id.container);
			if (hasBackgroundImage()) {	
				emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));
			} else {
				emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
			}
			TextView emptyTitle = (TextView) findViewById(R.id.title);
			emptyTitle.setText(getString(R.string.no_messages));
			emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
			TextView emptyBody = (TextView) findViewById(R.id.body);
			emptyBody.setText(getString(R.string.no_messages_body));
			emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
			((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.mailing);
		}
		emptyView.setVisibility(View.VISIBLE);
	}
	
	public void onDataError(Exception e) {
		handler.post(error);
	}

	public void onDataReady(Object data) {
		// Must be assigned before the post, because messagesReady reads the field rather than
		// taking a parameter.
		messagesModel = (MessagesModel) data;
		handler.post(messagesReady);
	}

	public void onCommentPostedSuccessfully(String message) {
		// Reloads the thread after a reply is posted.
		getMessages();
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The action-bar comment item opens DirectMessaging with this thread's userId and
		// parentId, so the new message joins this thread.
		OnMessageClickListener commentClickListener = new OnMessageClickListener();
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
	    menuHelper.addMenuOption(menu, moroMenuItem);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private class OnMessageClickListener extends MoroActionListener {

		@Override
		public void execute() {
			Intent intent;
			try {
				intent = new Intent(MessageReplies.this, DirectMessaging.class);
				intent.putExtra(IntentExtras.get("userId"), userId);
				intent.putExtra(IntentExtras.get("parentId"), parentId);
				MessageReplies.this.startActivity(intent);
			} catch (Exception e) {
				// A failure to start the activity is logged and otherwise ignored.
				Logger.loge(TAG, e.toString());
			}	
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(1, MENU_DELETE, MENU_DELETE, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();     
        switch (item.getItemId()) {
        case MENU_DELETE:
        	// info.position indexes messagesModel's data directly; this matches the list because
        	// setItems copies that list in order.
        	deleteMessage(messagesModel.getData().get(info.position).getValue("id"));
        	break;
        }
        // Returns false whether or not the item was handled.
        return false;
    }
    
    /**
     * Shows the title-bar spinner, then a named worker thread sends a GET to the delete URL,
     * ignores the response text and posts messageDeleted, which hides the spinner and reloads the
     * thread.
     */
    private void deleteMessage(final String messageId) {
    	setProgressBarIndeterminateVisibility(Boolean.TRUE);
    	Runnable task = new Runnable() {
			public void run() {
				String url = confMan.getMessagesDeleteUrl(messageId);
				HttpClient httpClient = HttpClient.getInstance(context);
				httpClient.makeHttpGetRequestGetString(url);
				handler.post(messageDeleted);
			}};
			ThreadFactory.newThread(task, StringHelper.build(TAG, "->", "deleteMessage()")).start();
    }
    
    private Runnable messageDeleted = new Runnable() {
		public void run() {
			setProgressBarIndeterminateVisibility(Boolean.FALSE);
			getMessages();
		}};
}
