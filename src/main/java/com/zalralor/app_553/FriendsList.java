/*
 * Shows a list of friend rows fetched from a URL passed in the intent extras, and lets the user
 * select rows and delete them through a POST request. onCreate binds the buttons and the empty
 * view, then getFriends asks DataAccess for the data. The answer arrives in onDataReady or
 * onDataError, and each posts a runnable to handler, where all view changes for the load happen.
 * Edit mode and select-all are toggles whose current button label picks the branch, and the
 * checked rows live in the adapter's deletes list. Deleting runs the confirm dialog, then the
 * progress dialog, then a worker thread, then deleteResultReady, which reloads the list only on a
 * "true" reply.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsModel;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendsList extends AbstractFragmentListActivity {

	public final static String TAG = FriendsList.class.getName();		
	
	/**
	 * Dialog ids passed to showDialog, removeDialog and dismissDialog, and switched on in
	 * onCreateDialog.
	 */
	public final static int DELETING_FRIENDS_PROGRESS = 0;
	public final static int DELETING_FRIENDS_CONFIRM = 1;

	private FriendsModel friendsModel;
	
	private RelativeLayout progress;
	private RelativeLayout emptyView;
	private Button editFriends;
	private Button selectAllBtn;
	private Button delete;
	private RelativeLayout topContainer;
	private RelativeLayout bottomContainer;
	
	private Button inviteFriends;
	private FriendsListAdapter friendsListAdapter;
	
	/**
	 * Written by the deleteFriends worker thread and read by deleteResultReady after the handler
	 * post.
	 */
	private String deleteFriendsResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.content));			
		super.initBackground();
		
		// Only the exact string "false" hides the top bar; a missing extra (null) leaves it shown.
		String editPermission = extras.getString(IntentExtras.get("edit"));
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		RelativeLayout rowDiv1 = (RelativeLayout) findViewById(R.id.row_divider1);
		RelativeLayout rowDiv2 = (RelativeLayout) findViewById(R.id.row_divider2);
		rowDiv2.setBackgroundDrawable(listDivider);
		
		topContainer = (RelativeLayout) findViewById(R.id.top_container);
		// The list kind is found by comparing the inherited title with string resources, ignoring
		// case; a title matching neither counts as the followings list.
		boolean followers = title.equalsIgnoreCase(getString(R.string.friends_followers));
		boolean blocked = title.equalsIgnoreCase(getString(R.string.friends_blocked));
		// && binds tighter than ||, so a followers list always hides the top bar, and any other
		// list hides it only when editPermission is "false".
		boolean topHidden = followers || editPermission != null && editPermission.equals("false");
		if (topHidden) {
			topContainer.setVisibility(View.GONE);
			rowDiv1.setVisibility(View.GONE);
		} else {
			rowDiv1.setBackgroundDrawable(listDivider);
		}
		editFriends = (Button) findViewById(R.id.edit_friends_button);
		ViewBuilder.button(editFriends, getString(R.string.edit), edit);
		
		inviteFriends = (Button) findViewById(R.id.invite_friends_button);
		String caption = StringHelper.build("+", " ", getString(R.string.invite_friends));
		ViewBuilder.button(inviteFriends, caption, showAccounts);
		
		bottomContainer = (RelativeLayout) findViewById(R.id.bottom_container);
		selectAllBtn = (Button) findViewById(R.id.select_all_button);
		ViewBuilder.button(selectAllBtn, getString(R.string.select_all), selectAll);
		
		delete = (Button) findViewById(R.id.delete_button);
		ViewBuilder.button(delete, getString(R.string.delete_selected), promptDelete);
		
		friendsListAdapter = new FriendsListAdapter(context);
		friendsListAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), friendsListAdapter);
		
		// The empty view starts hidden and is shown only by the error runnable.
		emptyView = (RelativeLayout) findViewById(R.id.container);
		emptyView.setVisibility(View.GONE);
		
		// The styled empty view's background is then copied onto the top and bottom bars so they
		// match the row color.
		emptyView = (RelativeLayout)ViewBuilder.rowColorNoHighlight(emptyView, 1, hasBackgroundImage());				
		if (!topHidden)
			topContainer.setBackgroundDrawable(emptyView.getBackground());
		bottomContainer.setBackgroundDrawable(emptyView.getBackground());		
		
		TextView titleTxt = (TextView)emptyView.findViewById(R.id.title);
		titleTxt.setTextColor(ThemeManager.getListTextColorInfo());
		TextView body = (TextView)emptyView.findViewById(R.id.body);
		body.setTextColor(ThemeManager.getListTextColorInfo());
		// Blocked is tested before followers, so a title matching both would get the blocked
		// texts.
		if (blocked) {
			titleTxt.setText(getString(R.string.blocked_none));
			body.setText(getString(R.string.blocked_none_body));
		} else if (followers) {
			titleTxt.setText(getString(R.string.followers_none));
			body.setText(getString(R.string.no_results_found_body_invite));
		} else {
			titleTxt.setText(getString(R.string.followings_none));
			body.setText(getString(R.string.followings_none_body));
		}
		ImageView ico = (ImageView)emptyView.findViewById(R.id.icon);
		ico.setImageResource(R.drawable.accounts);
		// The load starts last because its callbacks touch progress, emptyView and the buttons
		// bound above.
		getFriends();
	}
	
	private void getFriends() {
		progress.setVisibility(View.VISIBLE);
		// Edit and invite stay disabled until onDataReady or onDataError re-enables them.
		setEditDoneEnabled(false);
		setInviteEnabled(false);			
		// serviceUrl is re-read on every call, so the reload after a delete hits the same URL as
		// the first load.
		serviceUrl = extras.getString(IntentExtras.get("url"));
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.FRIENDS, this);
	}
	

	private Runnable edit = new Runnable() {
		@Override
		public void run() {			
			// The button label is the edit state: "Done" means edit mode is on, so a press leaves
			// it through resetEdit.
			String text = editFriends.getText().toString();
			if (text.equalsIgnoreCase(getString(R.string.done))) {
				resetEdit();
			} else if (friendsListAdapter.getCount() == 0) {
				MoroToast.makeText(R.string.friends_no_edit, Toast.LENGTH_SHORT);
			} else {
				// recycle releases the avatar image of every row view inflated so far before the
				// rows are redrawn with checkboxes.
				friendsListAdapter.recycle();
				friendsListAdapter.setEditMode(true);
				friendsListAdapter.notifyDataSetChanged();
					
				editFriends.setText(getString(R.string.done));
				setInviteEnabled(false);
				bottomContainer.setVisibility(View.VISIBLE);
				findViewById(R.id.row_divider2).setVisibility(View.VISIBLE);
				
				// The current title gets " / " and the edit label appended; resetEdit puts the
				// counted title back through updateTitle.
				StringBuffer sb = new StringBuffer(getSupportActionBar().getTitle());
				sb.append(" / ").append(getString(R.string.edit));					
				getSupportActionBar().setTitle(sb.toString());
			}			
		}			
	};
	
	private Runnable selectAll = new Runnable() {
		@Override
		public void run() {
			// While the label reads "Select all" a press selects every row and flips the label;
			// otherwise it clears the selection and flips it back.
			boolean modeSelectAll = selectAllBtn.getText().equals(getString(R.string.select_all));			
			friendsListAdapter.recycle();
			friendsListAdapter.setSelectAllMode(modeSelectAll);
			friendsListAdapter.notifyDataSetChanged();					

			if (modeSelectAll)
				selectAllBtn.setText(getString(R.string.deselect_all));
			else
				selectAllBtn.setText(getString(R.string.select_all));
			
		}
	};
	
	private Runnable showAccounts = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(context, FriendsInvite.class);
			startActivity(intent);
		}
	};
	
	/**
	 * data must be a FriendsModel, or the cast throws; the model is kept in a field for
	 * friendsReady.
	 */
	public void onDataReady(Object data) {
		friendsModel = (FriendsModel)data;
		handler.post(friendsReady);
	}
	
	private Runnable friendsReady = new Runnable() {
		@Override
		public void run() {						
			friendsListAdapter.setItems(friendsModel);
			setEditDoneEnabled(true);
			setInviteEnabled(true);
			
			// A successful reply hides the empty view whatever the row count.
			emptyView.setVisibility(View.GONE);
			updateTitle();
			progress.setVisibility(View.GONE);
		}
	};
	
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			emptyView.setVisibility(View.VISIBLE);
			// After an error edit stays disabled, but invite is enabled again so the user can
			// still send invitations.
			setEditDoneEnabled(false);
			setInviteEnabled(true);
			
			updateTitle();
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Builds "title (count)" from the title extra, e.g. 1 row uses one_friend, 12 rows format
	 * friends_count with 12, 0 rows also take that branch, and 50 or more use top_x.
	 */
	private void updateTitle() {
		StringBuffer sb = new StringBuffer(extras.getString(IntentExtras.get("title")));
		sb.append(" ").append("(");
		int cnt = friendsListAdapter.getCount();
		if (cnt == 1) {
			sb.append(getString(R.string.one_friend));
		} else if (cnt < 50) {
			sb.append(String.format(getString(R.string.friends_count), friendsListAdapter.getCount()));
		} else {
			sb.append(String.format(getString(R.string.top_x), friendsListAdapter.getCount()));
		}
		sb.append(")");
		getSupportActionBar().setTitle(sb.toString());
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
	    switch(id) {  
		    case DELETING_FRIENDS_PROGRESS:  
		        ProgressDialog pd = new ProgressDialog(this);
		        pd.setMessage(getString(R.string.deleting_followees));
		        pd.setIndeterminate(true);
		        // The progress dialog can't be cancelled; only deleteResultReady dismisses it.
		        pd.setCancelable(false);
		        dialog = pd;
		        break;  
		    case DELETING_FRIENDS_CONFIRM:

		        dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.delete_friends_confirm)
		        .setIcon(android.R.drawable.ic_delete)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {           	
		            	// The progress dialog is shown before the worker starts, so it is on
		            	// screen while the POST runs.
		            	showDialog(DELETING_FRIENDS_PROGRESS);
		                ThreadFactory.newThread(deleteFriends, StringHelper.build(TAG, "->", "onCreateDialog().deleteFriends")).start();
		            }
		        })
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // Removing the dialog, not just dismissing it, makes onCreateDialog build
		                // it again on the next prompt.
		                removeDialog(DELETING_FRIENDS_CONFIRM);
		            }
		        })
		        .create();
		        break;

	        default:
	            dialog = null;
	            break;
	    }
	    
	    return dialog;
	}	
	
	/**
	 * Returns the screen to browsing: edit and select-all modes off, the selection emptied, the
	 * bottom bar hidden and both button labels restored.
	 */
	private void resetEdit() {
		updateTitle();
		friendsListAdapter.recycle();			
		friendsListAdapter.setEditMode(false);
		friendsListAdapter.setSelectAllMode(false);
		friendsListAdapter.getDeletes().clear();
		friendsListAdapter.notifyDataSetChanged();					
		bottomContainer.setVisibility(View.GONE);
		findViewById(R.id.row_divider2).setVisibility(View.GONE);
		
		editFriends.setText(getString(R.string.edit));	
		selectAllBtn.setText(getString(R.string.select_all));
		setInviteEnabled(true);	
	}
	
	private Runnable promptDelete = new Runnable() {
		public void run() {
			// An empty selection gets a toast and no dialog, so deleteFriends always has at least
			// one row to join.
			if (friendsListAdapter.getDeletes().isEmpty()) {
				MoroToast.makeText(R.string.no_friends_selected, Toast.LENGTH_SHORT);
			} else {
				showDialog(DELETING_FRIENDS_CONFIRM);
			}
		}
	};	
	
	/**
	 * Runs on the worker thread and joins the device_id of each selected row with commas, e.g.
	 * rows with ids 7 and 9 give "7,9," and then "7,9" as delete_ids.
	 */
	private Runnable deleteFriends = new Runnable() {
		public void run() {
			// The confirm dialog is removed first so it is rebuilt fresh for the next delete.
			removeDialog(DELETING_FRIENDS_CONFIRM);
			HttpClient httpClient = HttpClient.getInstance(context);
			String url = confMan.getFriendsDeleteUrl();
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			StringBuffer sb = new StringBuffer();

			for (DataRow row : friendsListAdapter.getDeletes()) {
				sb.append(row.getValue("device_id")).append(",");
			}			
			
			// drop the trailing comma
			sb = sb.delete(sb.toString().length()-1, sb.toString().length());
			params.add(new BasicNameValuePair("delete_ids", sb.toString()));
			// The reply string is stored and then handled on handler, which touches the dialogs
			// and the list.
			deleteFriendsResult = httpClient.postRequest(url, params);
			handler.post(deleteResultReady);
		}
	};
	
	private Runnable deleteResultReady = new Runnable() {
		public void run() {
			dismissDialog(DELETING_FRIENDS_PROGRESS);
			// Only the exact reply "true" counts as success; null, empty or any other text shows
			// the failure toast and keeps the current rows and selection.
			if (!Utils.isEmpty(deleteFriendsResult) && deleteFriendsResult.equals("true")) {
				friendsListAdapter.recycle();
				// A successful delete reloads the list from the server with the progress view
				// shown.
				getFriends();								
			} else {
				MoroToast.makeText(R.string.error_delete_friends_failure, Toast.LENGTH_LONG);
			}
		}
	};
	
	/**
	 * Enabled buttons take the theme's button color; disabled ones take their current default
	 * color passed through changeLightness with .3f.
	 */
	private void setInviteEnabled(boolean enabled) {
		inviteFriends.setEnabled(enabled);
		if (enabled)
			inviteFriends.setTextColor(ThemeManager.Button.textColor());
		else
			inviteFriends.setTextColor(GraphicsHelper.changeLightness(inviteFriends.getTextColors().getDefaultColor(), .3f));
	}
	
	private void setEditDoneEnabled(boolean enabled) {
		editFriends.setEnabled(enabled);
		if (enabled)
			editFriends.setTextColor(ThemeManager.Button.textColor());
		else
			editFriends.setTextColor(GraphicsHelper.changeLightness(editFriends.getTextColors().getDefaultColor(), .3f));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen drops edit mode and any pending selection, so it comes back in browse
		// mode.
		resetEdit();
	}
}
