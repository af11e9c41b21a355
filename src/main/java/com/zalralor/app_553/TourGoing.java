/*
 * Tab activity inside a TourPreview parent that lists users going to, or who went to, the tour
 * item named in the extras. It also shows a count line and a going/went button. The user list
 * comes from DataAccess; onDataReady and onDataError post runnables to the handler that fill the
 * list and text. When online and logged in, the button sends a GET to the post-going URL on a
 * worker thread. A numeric non-zero reply disables the button and reloads the list fresh; for type
 * 1 a calendar prompt follows either way. When logged out, a login dialog lists share services; a
 * return with request code 209 while logged in posts again.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourGoingUsersModel;
import com.zalralor.userActions.OnSocialClickListener;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

public class TourGoing extends AbstractListActivity {
	public static final String TAG = TourGoing.class.getName();
	
	private TourGoingListAdapter listAdapter;
	private DialogOptionsListAdapter optionsListAdapter;
	
	/**
	 * Ids for the managed dialogs that onCreateDialog builds.
	 */
	private static final int DIALOG_CALENDAR = 0;
	private static final int DIALOG_LOGIN = 1;
	
	/**
	 * Starts empty and is replaced by the model's rows in onDataReady.
	 */
	private List<DataRow> goingUsers = new ArrayList<DataRow>();
	private PreferenceManager prefMan;
	/**
	 * going is the count string from the extras; requestResult is written by the worker thread in
	 * postGoing and read in requestResultReady.
	 */
	private String id, going, requestResult;
	/**
	 * 0 selects the "went" wording; 1 and any other value select "going".
	 */
	private int type;
	
	private ArrayList<String> keys, vals;
	
	/**
	 * Built from the parallel keys and values extras; used only to create the calendar event.
	 */
	private DataRow calendarItem;
	
	private RelativeLayout progress;
	private Button goingButton;
	private TextView goingTxt;
	private TourGoingUsersModel dataModel;
	
	private Runnable usersReady = new Runnable() {
		public void run() {
			// Both branches set the same count text, but only a non-empty result reaches the
			// adapter, so an empty reply leaves the earlier rows in place.
			if (goingUsers != null && goingUsers.size() > 0) {
				listAdapter.setItems(goingUsers);
				goingTxt.setText(makeGoingText());
			}
			else {
				goingTxt.setText(makeGoingText());
			}
			progress.setVisibility(View.GONE);
			// Marks the first load as done, so onResume can replay this runnable.
			initialized = true;
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			// The count from the extras is still shown when loading fails.
			goingTxt.setText(makeGoingText());
		}
	};
	
	private Runnable requestResultReady = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			// A reply that Utils.isNumeric rejects counts as 0. For example, "1" disables the
			// button and reloads the list, while "0" leaves the button enabled.
			int result = 0;
			if (Utils.isNumeric(requestResult)) {
				result = Integer.parseInt(requestResult);
			}
			if (result != 0) {
				goingButton.setEnabled(false);
				// The reload is posted as a separate message rather than called inline.
				handler.post(new Runnable() {
					public void run() { getTours(true); }
				});
			}
			// The calendar prompt is offered for type 1 whatever the server replied.
			if (type == 1) {
				showDialog(DIALOG_CALENDAR);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_tab_detail);
    	
        prefMan = new PreferenceManager();
        
		// extras comes from the base activity and holds the launching intent's data.
		id = extras.getString(IntentExtras.get("id"));
		
		type = extras.getInt(IntentExtras.get("type"));

		going = extras.getString(IntentExtras.get("going"));
		
		keys = extras.getStringArrayList(IntentExtras.get("keys"));
		
		vals = extras.getStringArrayList(IntentExtras.get("values"));
		
		calendarItem = new DataRow(keys, vals);

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        
    	LinearLayout header = (LinearLayout) findViewById(R.id.header);
		// The header is styled as row 0, using the parent's background setting.
		ViewBuilder.rowColorNoHighlight(header, 0, hasBackgroundImage());
    	
        goingTxt = (TextView) findViewById(R.id.tour_text);
        
		ViewBuilder.titleText(goingTxt, "");

		goingButton = (Button) findViewById(R.id.tour_button);

		// The label depends on type; taps go to GoingButtonRunnable.
		ViewBuilder.button(goingButton, makeGoingButtonText(), new GoingButtonRunnable());

    	listAdapter = new TourGoingListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
        
		ViewBuilder.listView(getListView(), listAdapter);
		
       	// The first load allows cached data; the reload after a successful post passes true.
       	getTours(false);
    }
    
    private void getTours(boolean fresh) {
    	progress.setVisibility(View.VISIBLE);
        
    	serviceUrl = confMan.getToursGoingUsersUrl(id);
        
        DataAccess.getInstance().getData(serviceUrl, fresh, AppSections.TOUR_GOING_USERS, this);
    }
    
    
    @Override
    public boolean hasBackgroundImage() {
    	// Assumes the parent is a TourPreview; the cast fails under any other parent.
    	TourPreview parent = (TourPreview) this.getParent();
		return parent.hasBackgroundImage();
    }
    
    private String makeGoingText() {
    	
    	String going_stat = getString(R.string.persons);
    	
    	String goingWentText;

		switch (type) {
		case 0:
			goingWentText = getString(R.string.went);
			break;
		case 1:
			goingWentText = getString(R.string.going);
			break;
		default:
			goingWentText = getString(R.string.going);
		}
		
		// Stays 0 when going cannot be parsed, so the text then shows 0 with the plural word.
		int numPeople = 0;
		
		try {
			numPeople = Integer.parseInt(going);
			// Only exactly 1 gets the singular word; 0, negatives and larger counts get the
			// plural.
			if (numPeople > 1) { going_stat = getString(R.string.persons); }
			else if (numPeople == 1) { going_stat = getString(R.string.person); }
			else { going_stat = getString(R.string.persons); }
		}
		catch (NumberFormatException e) { going_stat = getString(R.string.persons); }

		// Builds the count, two spaces, the person word, a space, then the going/went word in
		// lower case; type 0 with going "3" gives "3", the plural word and the lowercased went
		// word.
		return StringHelper.build(String.valueOf(numPeople), "  ", going_stat, " ", goingWentText.toLowerCase());
    }
    
    private String makeGoingButtonText() {
    	
    	String going_stat;
    	
    	String goingWentText;

		switch (type) {
		case 0:
			goingWentText = getString(R.string.went);
			going_stat = getString(R.string.i);
			break;
		case 1:
			goingWentText = getString(R.string.going);
			going_stat = getString(R.string.iam);
			break;
		default:
			goingWentText = getString(R.string.going);
			going_stat = getString(R.string.iam);
		}
		// Pairs the subject word with the verb word, e.g. type 0 uses the i and went strings.
		return StringHelper.build(going_stat, " ", goingWentText);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Releases the avatar bitmaps of every row the adapter has built while the screen is
    	// hidden.
    	listAdapter.recycle();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (initialized) {
    		// Re-posting usersReady on return sets the items again, so rows are rebound after
    		// onPause released their avatars.
    		handler.post(usersReady);
    	}
    }
    
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(final Object data) {
		dataModel = (TourGoingUsersModel) data;
		
		goingUsers = dataModel.getData();
		
		handler.post(usersReady);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Restores this activity as current, because the login dialog and other helpers read
		// AppContext.currentActivity().
		AppContext.setCurrentActivity(this);
		switch(requestCode) {
		// 209 is the request code handed to OnSocialClickListener in the login dialog, so this is
		// the return from logging in.
		case 209:
			if (prefMan.isLoggedIn()) {
				postGoing();
			}
			break;
		default:
			// Any other request code is forwarded to the TourPreview parent.
			TourPreview parent = (TourPreview) this.getParent();
			parent.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void postGoing() {
		progress.setVisibility(View.VISIBLE);
		
		// The HTTP call runs off the handler's thread; the reply is stored in requestResult and
		// then handled through requestResultReady.
		ThreadFactory.newThread(new Runnable() {
		 	public void run() {
    	        HttpClient httpClient = HttpClient.getInstance(context);
    	        requestResult = httpClient.makeHttpGetRequestGetString(confMan.getPostGoingUrl(id));
    	        handler.post(requestResultReady);
    		}
    	}, (StringHelper.build(TAG, "->", "OnGoingButtonTouchListener"))).start();
	}
	
	private class GoingButtonRunnable implements Runnable {
		public void run() {
			if (!(Utils.isNetworkUp())) { // offline, no access
				MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
			}
			else { // online, we have access
				// A logged-out user is sent to the login dialog; posting resumes in
				// onActivityResult.
				if (prefMan.isLoggedIn()) { postGoing(); }
				else { showDialog(DIALOG_LOGIN); }
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
       	// Called by the managed-dialog API the first time an id is shown; that API then reuses the
       	// returned dialog.
       	Dialog dialog = null;
       	AlertDialog.Builder builder;

    	switch(id) {
    	case DIALOG_CALENDAR:
    		builder = new AlertDialog.Builder(this)
	    	.setIcon(R.drawable.icon)
	    	.setTitle(R.string.calendar)
	    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			makeCalendarEvent();
	    			dismissDialog(DIALOG_CALENDAR);
	    		}
	    	})
	    	.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			dismissDialog(DIALOG_CALENDAR);
					Activity parent = TourGoing.this.getParent();
					if (parent instanceof TourPreview) {
						TourPreview prnt = (TourPreview) parent; 
						// Declining the calendar prompt triggers the parent's "going" share
						// action, but only under a TourPreview parent.
						prnt.getShareListener().execute("going");
					}
	    		}
	    	})
	    	.setMessage(getString(R.string.add_to_calendar_dialog_message));
	        dialog = builder.create();
	        break;
    	case DIALOG_LOGIN:
    		optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());
    		ArrayList<DialogOptionsListAdapter.OptionItem> items = new ArrayList<DialogOptionsListAdapter.OptionItem>();
    		// Adds one option per configured share service, with the icon looked up by the
    		// service's lowercase name.
    		for(String service: confMan.getShareServices()) {
    			items.add(optionsListAdapter.new OptionItem(service, confMan.getSocialIconResId(service.toLowerCase())));
    		}
    		optionsListAdapter.setItems(items); //load the im icons and their names in the storage for the loader
    		// -1 leaves no option checked; picking one hands control to OnSocialClickListener with
    		// request code 209.
    		dialog = new AlertDialog.Builder(AppContext.currentActivity())
    	    .setTitle(R.string.login_btn)
    	    .setSingleChoiceItems(optionsListAdapter, -1, new OnSocialClickListener(optionsListAdapter, 209, AppContext.currentActivity()))
    	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
        		}
        	}).create();
    	default:
    	}
    	
    	// Stays null for ids not handled above.
    	return dialog;
    }
	
	private void makeCalendarEvent() {
		// Passes, in order, city and state joined by a space, then body, then venue and address
		// joined by a space, then timestamp and end.
		ShareActionHelper.createCalendarEvent(StringHelper.build(calendarItem.getValue("city"), " ",
				calendarItem.getValue("state")), calendarItem.getValue("body"),
				StringHelper.build(calendarItem.getValue("venue"), " ",
				calendarItem.getValue("address")), calendarItem.getValue("timestamp"),
				calendarItem.getValue("end"));
	}
}
