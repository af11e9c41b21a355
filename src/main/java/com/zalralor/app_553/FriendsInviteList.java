/*
 * Shows friends from an external account, fetched from a server, and lets the user tick some and
 * send them invitations. onCreate builds the views and starts getExternalFriends, which posts
 * stored credentials for the account type on a background thread. The parsed result then goes
 * through onDataReady or onDataError, which hand all view work to Runnables posted on handler. The
 * select-all and invite buttons stay disabled until a non-empty list arrives. Inviting shows a
 * progress dialog, then submit posts the selected ids on another thread, and submitResultReady
 * reports the outcome and finishes the activity.
 */
package com.zalralor.app_553;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsExternalDataModel;
import com.zalralor.views.MoroToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendsInviteList extends AbstractFragmentListActivity {

	/**
	 * Default account type; onCreate replaces it with the intent extra, so makeTitle and both
	 * requests branch on that value.
	 */
	private 	String 							accountType = "twitter";
	private 	RelativeLayout 					emptyView, progress;
	private 	Button 							inviteSelectedBtn,
												selectAllBtn;
	private 	FriendsInviteListAdapter 		listAdapter;
	/**
	 * Next action of the select-all button: true means the next press selects every row, false
	 * means it clears them; it flips after each press.
	 */
	private		boolean 						selectAllMode = true;
	/**
	 * Raw invite response body, written by the submit thread and read by submitResultReady only
	 * after that runnable is posted.
	 */
	private 	String 							submitResult;
	/**
	 * Parsed fetch result, set on the fetch thread before onDataReady posts accountDetailsReady,
	 * which reads it.
	 */
	private 	FriendsExternalDataModel 		friendsExternalDataModel;
	
	public final static 	String TAG 					= FriendsInviteList.class.getName();
	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog.
	 */
	public final static		int 	SUBMITTING_PROGRESS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_invite_list);
		// The account type must be set here, before makeTitle and getExternalFriends read it.
		accountType = extras.getString(IntentExtras.get("accountType"));
		configActionBar(makeTitle());
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.top_container);
		topContainer.setBackgroundDrawable(ThemeManager.getNavigationBackground(false));
		
		TextView desc = (TextView) findViewById(R.id.tab_desc_text);
		// Shows a count of zero until accountDetailsReady writes the real number.
		desc.setText(String.format(getString(R.string.friends_to_invite), 0));

		listAdapter = new FriendsInviteListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);

		findViewById(R.id.bottom_container).setBackgroundDrawable(ThemeManager.getNavigationBackground(false));
		selectAllBtn = (Button) findViewById(R.id.select_all_button);
		ViewBuilder.button(selectAllBtn, getString(R.string.select_all), selectAll);
		inviteSelectedBtn = (Button) findViewById(R.id.add_button);
		ViewBuilder.button(inviteSelectedBtn, getString(R.string.invite_selected), inviteSelected);
		// Buttons start disabled so nothing can be selected or invited before the list loads.
		setBottomButtonsEnabled(false);

		emptyView = (RelativeLayout) findViewById(R.id.container);
		emptyView.setVisibility(View.GONE);
		emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(1, 170, false));

		getExternalFriends();
	}
	
	/**
	 * Maps the account type to a localized provider name; any type other than the two handled
	 * gives an empty title.
	 */
	private String makeTitle() {
		String provider  = "";

		if(accountType.equals("twitter"))
			provider = getString(R.string.twitter);
		else if(accountType.equals("facebook"))
			provider = getString(R.string.facebook);

		return provider;
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	private void getExternalFriends() {

		progress.setVisibility(View.VISIBLE);

		// With the spinner as the list's empty view, it stays shown while the adapter has no rows.
		getListView().setEmptyView(progress);

		PreferenceManager prefMan = new PreferenceManager();

		serviceUrl = confMan.getFriendsFindUrl(accountType);

		final HttpClient httpClient =  HttpClient.getInstance(context);

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service_type", accountType));

		// Each account type sends its own credential pair from stored preferences; an unrecognized
		// type sends only service_type.
		if("facebook".equals(accountType)) {
			params.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
			params.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
		} else if("twitter".equals(accountType)) {
			params.add(new BasicNameValuePair("username", prefMan.getStringPreference("twitter_username")));
			params.add(new BasicNameValuePair("password", prefMan.getStringPreference("twitter_pass")));
		} else if ("renren".equals(accountType))
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
		else if ("weibo".equals(accountType))
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("weibo_token")));
		
		// Network work runs off the main thread; the callbacks only post Runnables to handler, so
		// views are touched on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				InputStream is = httpClient.postRequestGetInputStream(serviceUrl, params);

				try {
					friendsExternalDataModel = new FriendsExternalDataModel(is);

					// An empty filtered list is handled like a failure, so the user sees the
					// no-results panel rather than a blank list.
					if(!friendsExternalDataModel.getExternalFriendsFiltered(false, false).isEmpty())
						onDataReady(null);
					else
						onDataError(null);

				} catch (Exception e) {
					// Any exception, such as from parsing a null or malformed stream, ends in the
					// same no-results panel.
					onDataError(null);
				}

			}
		} , StringHelper.build(TAG, "->", "getExternalFriends()")).start();
	}

	/**
	 * Enables or disables both bottom buttons together; disabled ones get a lightened text color,
	 * enabled ones the theme button color.
	 */
	private void setBottomButtonsEnabled(boolean enabled) {

		selectAllBtn.setEnabled(enabled);
		inviteSelectedBtn.setEnabled(enabled);

		if(enabled) {
			selectAllBtn.setTextColor(ThemeManager.Button.textColor());
			inviteSelectedBtn.setTextColor(ThemeManager.Button.textColor());
		} else {
			// Disabled buttons get a lightened version of the current text color
			int lightened = GraphicsHelper.changeLightness(selectAllBtn.getTextColors().getDefaultColor(), 0.4f);
			selectAllBtn.setTextColor(lightened);
			inviteSelectedBtn.setTextColor(lightened);
		}

	}

	/**
	 * Runs on the UI thread once data is ready: fills the adapter, unlocks the buttons, hides the
	 * spinner and updates the count text.
	 */
	private Runnable accountDetailsReady = new Runnable() {
		public void run() {

			emptyView.setVisibility(View.GONE);
			listAdapter.setItems(friendsExternalDataModel.getExternalFriendsFiltered(false, false));
			setBottomButtonsEnabled(true);

			progress.setVisibility(View.GONE);

			getListView().setEmptyView(progress);

			TextView desc = (TextView) findViewById(R.id.tab_desc_text);

			int resId = R.string.friends_to_invite;
			int cnt = listAdapter.getCount();

			// Exactly one friend uses the singular string; a count of 3 formats the plural string
			// as 3, and a count of 1 uses the singular string with 1.
			if (cnt == 1) {
				resId = R.string.friend_to_invite;
			}

			desc.setText(String.format(getString(resId), cnt));
		}
	};

	@Override
	public void onDataReady(Object data) {
		handler.post(accountDetailsReady);
	}

	/**
	 * On the first press selectAllMode is true, so the label becomes deselect and the adapter
	 * copies every item into its selection; the flag then flips so the next press clears it.
	 */
	private Runnable selectAll = new Runnable() {
		public void run() {

			if (selectAllMode) {
				selectAllBtn.setText(getString(R.string.deselect_all));
			} else {
				selectAllBtn.setText(getString(R.string.select_all));
			}

			listAdapter.setSelectAllMode(selectAllMode);
			listAdapter.notifyDataSetChanged();

			selectAllMode = !selectAllMode;
		}
	};

	/**
	 * Relies on at least one selected row, which inviteSelected checks, since the comma trim below
	 * needs a non-empty id string.
	 */
	private void submit() {

		progress.setVisibility(View.VISIBLE);
		
		setBottomButtonsEnabled(false);

		PreferenceManager prefMan = new PreferenceManager();

		final String url = confMan.getFriendsInviteUrl(accountType);

		final HttpClient httpClient =  HttpClient.getInstance(context);

		final List<NameValuePair> params = new ArrayList<NameValuePair>(); 

		if("facebook".equals(accountType)) {
			params.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
			params.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
		} else if ("renren".equals(accountType)) {
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
		} else if ("weibo".equals(accountType)) {
			params.add(new BasicNameValuePair("token", prefMan.getStringPreference("weibo_token")));
		} else {
			params.add(new BasicNameValuePair("username", prefMan.getStringPreference("twitter_username")));
			params.add(new BasicNameValuePair("password", prefMan.getStringPreference("twitter_pass")));
		}
		StringBuffer sb = new StringBuffer();
		// Joins the selected rows' twitter_id values with commas; two rows with ids 11 and 22 give
		// "11,22," and then "11,22" after the trim.
		for(DataRow row : listAdapter.getAdds()) {
			sb.append(row.getValue("twitter_id")).append(",");
		}
		// Drop the trailing comma
		sb = sb.delete(sb.toString().length()- 1, sb.toString().length());

		params.add(new BasicNameValuePair("friend_list", sb.toString()));

		ThreadFactory.newThread(new Runnable() {
			public void run() {
				// The response goes into a field and is read only after the post, so
				// submitResultReady sees the value written here.
				submitResult = httpClient.postRequest(url, params);
				handler.post(submitResultReady);
			}
		}, StringHelper.build(TAG, "->", "submit()")).start();

	}

	private Runnable submitResultReady = new Runnable() {
		public void run() {
			
			removeDialog(SUBMITTING_PROGRESS);

			boolean lError = false;
			String msg;
			
			// Only a body equal to false, ignoring case, counts as failure; a null or any other
			// body is reported as success.
			if(submitResult != null && submitResult.equalsIgnoreCase("false")) {
				msg = getString(R.string.error_invite_friends_failure);
				lError = true;
			} else {
				msg = getString(R.string.additions_invite_success);
			}
			
			MoroToast.makeText(msg, Toast.LENGTH_SHORT);
			
			finish();
			
			// After a successful invite the friends list is requested again.
			if(!lError)
				getExternalFriends();
		}
	};

	private Runnable inviteSelected = new Runnable() {
		public void run() {

			// With nothing selected a toast is shown and no dialog or request is started.
			if(listAdapter.getAdds().isEmpty()) {
				MoroToast.makeText(R.string.no_friends_selected, Toast.LENGTH_SHORT);
			} else {
				showDialog(SUBMITTING_PROGRESS);
				submit();
			}
		}
	};

	/**
	 * Turns the empty-state container into a no-results message, hides the spinner and keeps the
	 * buttons disabled.
	 */
	private Runnable error = new Runnable() {
		public void run() {

			TextView titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setTextColor(ThemeManager.getListTextColorInfo());
			titleTxt.setText(getString(R.string.no_results_found_title_invite));

			TextView body = (TextView) findViewById(R.id.body);
			body.setTextColor(ThemeManager.getListTextColorInfo());
			body.setText(getString(R.string.no_results_found_body_invite));

			ImageView image = (ImageView) findViewById(R.id.icon);
			image.setImageResource(R.drawable.invite_icon);

			progress.setVisibility(View.GONE);
			
			setBottomButtonsEnabled(false);

			emptyView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case (SUBMITTING_PROGRESS):
			// A non-cancelable spinner that stays up until submitResultReady removes it.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.saving_additions));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;

		default:
			// Unknown ids yield no dialog.
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);		
	}
}
