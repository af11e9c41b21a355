/*
 * Shows one venue passed in as parallel key and value lists, and checks the user in there on
 * demand. onCreate rebuilds the venue as a DataRow, fills the header and wires the check-in button
 * to the checkIn runnable. checkIn posts the venue id, the service's credentials and the shout
 * text from a worker thread, parses the reply into checkinModel and then calls onDataReady or
 * onDataError. Those two only post the checkedIn or error runnable to handler. checkedIn reads
 * checkinModel to show the result message and any badge and score tables.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CheckinModel;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Displays information about a selected venue and lets the user check in.
 */

public class VenuePreview extends AbstractFragmentActivity {
	public static final String TAG = VenuePreview.class.getName();
	private LayoutInflater mInflater;

	private RelativeLayout divider1;

	private TableLayout badgeTable;
	private TableLayout scoreTable;

	private TextView venueName;
	private TextView message;
	private TextView status;
	private TextView shoutOut;

	private Button checkinButton;
	private EditText shoutOutEdit;

	/**
	 * Parallel lists read from the launching intent; item is built from them and answers the value
	 * lookups made in onCreate.
	 */
	private List<String> keys;
	private List<String> vals;
	private DataRow item;
	/**
	 * Written by the check-in worker thread before it calls onDataReady, and read by checkedIn;
	 * stays null until a reply parses.
	 */
	private CheckinModel checkinModel;

	private int rowCount = 0;
	/**
	 * Keeps its default unless the intent carries a non-empty type extra; it chooses the URL
	 * checkIn posts to and the credentials it sends.
	 */
	private String serviceType = "foursquare";
	private String venueId;
	/**
	 * lat and lon stay as the strings from the venue row and are sent only for the one service
	 * type that takes coordinates.
	 */
	private String lat;
	private String lon;
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this must
		// come first; the indicator is then hidden until a check-in starts.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.venue_preview);
		setProgressBarIndeterminateVisibility(false);
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		configActionBar(getString(R.string.check_in));

		//Main Body
		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		super.initBackground();
		if (hasBackgroundImage()) {	
			// With a background image, the scroll view gets a semi-transparent fill of the odd
			// list color.
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}


		// Receive information about selected venue.    	

		if (extras != null && !Utils.isEmpty(extras.getString(IntentExtras.get("type")))) {
			serviceType = extras.getString(IntentExtras.get("type"));
		}
		// showVenueDetail in the venue list puts the selected row's keys and values here as two
		// separate lists.
		keys = extras.getStringArrayList(IntentExtras.get("keys"));
		vals = extras.getStringArrayList(IntentExtras.get("values"));
		item = new DataRow(keys, vals);
		// venueId feeds the check-in URL, the name feeds the title, and the coordinates are kept
		// for the post body.
		venueId = item.getValue("id");
		String name = item.getValue("name");
		lat = item.getValue("geolat");
		lon = item.getValue("geolong");

		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.checkin_generic_large);

		checkinButton = (Button) findViewById(R.id.checkin_button);
		// The button is given the checkIn runnable as its action.
		ViewBuilder.button(checkinButton, getString(R.string.check_in), checkIn);

		shoutOutEdit = (EditText)findViewById(R.id.shout_edit);
		String text = getString(R.string.add_shout);
		// The edit box is seeded with the add-shout prompt string; both checkIn and checkedIn
		// treat text equal to that prompt as an empty shout.
		ViewBuilder.editText(shoutOutEdit, text);	    	

		shoutOut = (TextView)findViewById(R.id.shout);  
		status = (TextView)findViewById(R.id.status);  
		message = (TextView)findViewById(R.id.message);
		// message stays hidden until a check-in succeeds.
		message.setVisibility(View.GONE);

		venueName = (TextView)findViewById(R.id.name);	    	    
		ViewBuilder.titleText(venueName, name);

		badgeTable = (TableLayout) findViewById(R.id.badge_table);    	
		scoreTable = (TableLayout) findViewById(R.id.score_table);    	

		divider1 = (RelativeLayout) findViewById(R.id.divider1);
		divider1.setBackgroundDrawable(listDivider);
		
	}

	/** 
	 *  Returns a table row resource to be added to a data table. 
	 */
	private TableRow getTableRow(String imageUrl, String label, String value) {
		TableRow tr = (TableRow) mInflater.inflate(R.layout.table_row, null);
		// The inflated row's first child is removed so index 0 is free for an optional icon;
		// without an icon URL the row holds only the label and value views.
		tr.removeViewAt(0);

		if (!Utils.isEmpty(imageUrl)) {
			ThreadedImageView view = new ThreadedImageView(context);
			// The icon view is fixed at 20 by 20 and is handed the URL to load.
			view.init(null, null, 20, 20);
			view.setImageUrl(imageUrl);
			view.setGravity(Gravity.CENTER);
			view.setPadding(10, 5, 5, 5);
			tr.addView(view, 0);
		}

		TextView tv = (TextView) tr.findViewById(R.id.label);
		// An empty label leaves the label view as inflated.
		if (!Utils.isEmpty(label)) {
			tv.setText(label);
			tv.setTextColor(ThemeManager.getListTextColorTitle());
		}
		tv = (TextView) tr.findViewById(R.id.right_copy);
		// A null value hides the right-hand column; both callers here pass null, so badge and
		// score rows show only icon and label.
		if (value != null) {
			tv.setText(value);
			tv.setTextColor(ThemeManager.getListTextColorInfo());
			tv.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
		} else {
			tv.setVisibility(View.GONE);
		}

		rowCount++;    		

		return tr;
	}


	/**
	 *  Adds a divider line to the data table. 
	 */
	private void addTableDivider(TableLayout table) {
		// A divider is a table row holding an empty TextView 2 pixels high, with the list divider
		// drawable as the row background.
		TableRow row = new TableRow(context);
		row.setBackgroundDrawable(listDivider);

		TextView  tl = new TextView(context);
		tl.setHeight(2);
		row.addView(tl);	
		table.addView(row);
	}

	// Implement AbstractFragmentActivity
	// -------------------------------------------------------------------------------

	@Override
	protected String getBackgroundImageUrl() {
		// Same background source as the venue list.
		return confMan.getLocationsBackgroundUrl();
	}

	@Override
    public void onDataError(Exception ex) {
		// Called from the check-in worker thread; the toast and button reset are posted to handler
		// instead of being run here.
		handler.post(error);
	}

	private Runnable error = new Runnable()  {
		public void run() {
			MoroToast.makeText(R.string.error_checking_in, Toast.LENGTH_SHORT);
			setProgressBarIndeterminateVisibility(false);
			// Re-enabling the button lets the user try again after a failed request or parse.
			checkinButton.setEnabled(true);
			return;
		}
	};

	@Override
    public void onDataReady(Object data) {
    	// data is ignored; the result is read from checkinModel, which the worker set before this
    	// call.
    	handler.post(checkedIn);
	}
    
	private Runnable checkedIn = new Runnable()  {
		public void run() {

			// Three outcomes: no model shows a generic error, a non-empty error from the reply is
			// shown as is, and otherwise the success view is built.
			if (checkinModel == null) {
				MoroToast.makeText(R.string.error_checking_in, Toast.LENGTH_SHORT);
			}
			else if (!Utils.isEmpty(checkinModel.getError())) {
				MoroToast.makeText(checkinModel.getError(), Toast.LENGTH_SHORT);
			} 
			else {
				MoroToast.makeText(R.string.checked_in_successfully, Toast.LENGTH_SHORT);

				// On success the input and button are hidden and the message, shout and status
				// lines are shown in their place.
				message.setVisibility(View.VISIBLE);
				shoutOutEdit.setVisibility(View.GONE);
				checkinButton.setVisibility(View.GONE);

				String shout  = shoutOutEdit.getText().toString().trim();	    			
				String addShout = getString(R.string.add_shout);
				// The prompt text counts as no shout, matching what checkIn sent.
				if (addShout.equals(shout)) {
					shout = "";
				}
				shoutOut.setVisibility(View.VISIBLE);
				ViewBuilder.infoText(shoutOut, shout, true);
				status.setVisibility(View.VISIBLE);
				ViewBuilder.infoText(status, String.format(getString(R.string.checked_in_at), 
						venueName.getText()), true);
				// Without a message in the reply, a stock posted title is used.
				if (Utils.isEmpty(checkinModel.getMessage())) {
					ViewBuilder.titleText(message, getString(R.string.checked_in_posted));
				} else {
					ViewBuilder.titleText(message, checkinModel.getMessage());
				}


				// add badges
				List<DataRow> badges = checkinModel.getBadges();


				if (!badges.isEmpty()) {

					// Clearing first keeps repeated results from stacking rows; the table is then
					// built as divider, row, divider, so two badges give five children.
					badgeTable.removeAllViews();
					addTableDivider(badgeTable);

					for (DataRow row : badges) {
						// Each badge has its own try, so a row that throws is logged and skipped
						// while the rest are still added.
						try {
							String name = row.getValue("name");
							String description = row.getValue("description");
							String iconUrl = row.getValue("icon");
							// An icon URL holding the service host twice in a row has the doubled
							// prefix collapsed to one copy; other URLs pass through unchanged.
							if (!Utils.isEmpty(iconUrl) && iconUrl.indexOf("https://foursquare.comhttps://foursquare.com") > -1) {
								iconUrl = iconUrl.replace(
										"https://foursquare.comhttps://foursquare.com", 
										"https://foursquare.com");
							}

							// The label joins name and description with " - ", e.g. name "Newbie"
							// and description "first check-in" give "Newbie - first check-in".
							TableRow tr = getTableRow(iconUrl, StringHelper.build(name, " - ", description), null);
							badgeTable.addView(tr);
							addTableDivider(badgeTable);
						} catch (Exception e) {
							Logger.loge(TAG, e.toString());
						}
					}

					badgeTable.setVisibility(View.VISIBLE);
				}

				// add scores
				List<DataRow> scores = checkinModel.getScores();

				// Scores follow the same pattern as badges, with points and message forming the
				// label.
				if (!scores.isEmpty()) {
					scoreTable.removeAllViews();
					addTableDivider(scoreTable);

					for (DataRow row : scores) {
						try {
							String points = row.getValue("points");
							String iconUrl = row.getValue("icon");
							String msg = row.getValue("message");
							if (!Utils.isEmpty(iconUrl) && iconUrl.indexOf("https://foursquare.comhttps://foursquare.com") > -1) {
								iconUrl = iconUrl.replace(
										"https://foursquare.comhttps://foursquare.com", 
										"https://foursquare.com");
							}

							TableRow tr = getTableRow(iconUrl, 
									StringHelper.build(points, " - ", msg), null);
							scoreTable.addView(tr);
							addTableDivider(scoreTable);


						} catch (Exception e) {
							Logger.loge(TAG, e.toString());
						}
					}
					scoreTable.setVisibility(View.VISIBLE);
				}


			}
			// Reached on every outcome above, so the progress indicator is turned off whether or
			// not the check-in succeeded.
			setProgressBarIndeterminateVisibility(false);
		}
	};

	private Runnable checkIn = new Runnable()  {
		@Override
		public void run() {
			
			// Showing progress and disabling the button before the thread starts keeps a second
			// tap from sending another check-in while one is running.
			setProgressBarIndeterminateVisibility(true);
			checkinButton.setEnabled(false);

			ThreadFactory.newThread(new Runnable() {
				public void run() {
					
					// The URL is built from the service type and venue id.
					String postUrl = confMan.getCheckinCheckinUrl(serviceType, venueId);
					HttpClient httpClient = HttpClient.getInstance(context);
					
					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					
					PreferenceManager prefMan = new PreferenceManager();
					
					// Each known type sends its own credentials from preferences: one sends a user
					// id, a session and the venue coordinates, and the other two send an empty
					// username and a stored token. Any other type sends only the shout.
					if ("facebook".equals(serviceType)) {
						postParams.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
						postParams.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
						postParams.add(new BasicNameValuePair("lat", lat));
						postParams.add(new BasicNameValuePair("lon", lon));
					} else if ("foursquare".equals(serviceType)) {
						postParams.add(new BasicNameValuePair("username", ""));
						postParams.add(new BasicNameValuePair("token", prefMan.getStringPreference("token")));
					} else if ("renren".equals(serviceType)) {
						postParams.add(new BasicNameValuePair("username", ""));
						postParams.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
					}

					String shout = shoutOutEdit.getText().toString().trim();
					// Text equal to the prompt is sent as an empty shout.
					if (getString(R.string.add_shout).equals(shout)) {
						shout = "";
					}

					postParams.add(new BasicNameValuePair("shout", shout));

					InputStream jsonStream = httpClient.postRequestGetInputStream(postUrl, postParams);

					// Any exception while parsing the reply or handling it in onDataReady is
					// logged and routed to onDataError.
					try {
						checkinModel = new CheckinModel(jsonStream);
						onDataReady(null);
					}  catch (Exception e) {
						Logger.loge(TAG, e.toString());
						onDataError(e);
					}	    						       		    		
				}
			}, StringHelper.build(TAG, "->", "checkIn()")).start();
		}	       
	};

}
