/*
 * Shows the top-level message list, fetched with an empty parent id, with the adapter left in its
 * default mode so bubbles and row taps lead to threads or new messages. Each onResume and each
 * finished delete calls getMessages; DataAccess answers through onDataReady or onDataError, which
 * post messagesReady or error to handler for the view updates. A long press offers delete, which
 * calls the service on its own thread.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MessagesModel;

/**
 * Activity showing the list of messages.
 * 
 */
public class Messages extends AbstractFragmentListActivity {
	
	public static final String TAG = Messages.class.getName();
	private MessageListAdapter messageListAdapter;
	private RelativeLayout emptyView;
	private MessagesModel messagesModel;
	private RelativeLayout progress;
	
	/**
	 * Called when the activity is first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.list_empty_view);
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.content));
        super.initBackground();
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        setProgressBarIndeterminateVisibility(Boolean.FALSE);
        
        messageListAdapter = new MessageListAdapter(context);
		messageListAdapter.setListHasBackground(hasBackgroundImage());
		ListView listView = ViewBuilder.listView(getListView(), messageListAdapter);
		registerForContextMenu(listView);
		// An empty parent id asks for the top-level list rather than one thread.
		serviceUrl = confMan.getMessagesGetUrl("");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	getMessages();
    }
	
    private void getMessages() {
		// The empty view stays as it is until messagesReady hides it once data arrives.
		progress.setVisibility(View.VISIBLE);
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.MESSAGES, this);
	}
    
    /**
     * Relies on onDataReady having set messagesModel before posting; also hides any empty view
     * left by an earlier error.
     */
    private Runnable messagesReady = new Runnable() {
		public void run() {
			messageListAdapter.setItems(messagesModel);
			progress.setVisibility(View.GONE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		}};
		
    /**
     * Clears the adapter so no rows from an earlier load stay in the list beside the empty view.
     */
    private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			messageListAdapter.clearItems();
			showEmptyView();
		}};
		
	/**
	 * Texts, icon and background are set up on first use only.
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
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	public void onDataError(Exception e) {
		handler.post(error);
	}

	public void onDataReady(Object data) {
		messagesModel = (MessagesModel) data;
		handler.post(messagesReady);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Same single delete entry as in MessageReplies, keyed by MenuHelper.MENU_DELETE.
        menu.add(1, MenuHelper.MENU_DELETE, MenuHelper.MENU_DELETE, getString(R.string.delete));
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();     
        switch (item.getItemId()) {
        case MenuHelper.MENU_DELETE:
        	// The position is turned into a message id inside deleteMessage, before the worker
        	// thread starts.
        	deleteMessage(info.position);
        	break;
        }
        return false;
    }
    
    private void deleteMessage(final int position) {
    	setProgressBarIndeterminateVisibility(Boolean.TRUE);
    	// The row is looked up when the menu item is chosen, so a later refresh of
    	// messagesModel doesn't change which message the worker thread deletes.
    	final String id = messagesModel.getData().get(position).getValue("id");
    	// The worker sends a GET to the delete URL, ignores the response text and posts
    	// messageDeleted, which hides the spinner and reloads the list.
    	Runnable task = new Runnable() {
			public void run() {
				String url = confMan.getMessagesDeleteUrl(id);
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
