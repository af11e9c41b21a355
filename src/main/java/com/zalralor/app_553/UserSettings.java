/*
 * Shows the user's account settings as a row of toggles and an email field, fills them from a
 * profile fetched through DataAccess, and saves any changes back. The load is asynchronous:
 * getUserProfile asks DataAccess with this activity as the listener, and onDataReady or
 * onDataError posts a runnable to handler, which then updates the views. Optional sections for
 * push, the app-id-based service and offline caching are shown only when a platform check or
 * config values allow them. Saving stores local preferences, registers or unregisters push, and
 * POSTs the server-side flags on a worker thread. It then posts accountUpdated, which reloads the
 * profile, shows a toast and closes the screen.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalralor.app_553.cyberen.Application;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UserProfileModel;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserSettings extends AbstractFragmentActivity {
	/**
	 * Dialog id passed to showDialog by startBatchDownload and matched in onCreateDialog.
	 */
	private static final int DIALOG_PROMPT_FOR_OFFLINE = 1;
	public static final String TAG = UserSettings.class.getName();
	/**
	 * Body returned by the profile update POST. It is written on the worker thread in
	 * updateAccount and read by accountUpdated after the handler post, which compares it with
	 * "true".
	 */
	private String serverResponse = "";
	
	private PreferenceManager 	prefMan;
	private DataRow 			item;
	private RelativeLayout 		progress;
	private TableLayout 		offlineTable;
	private TableLayout 		locTable;
	private TableLayout 		dmTable;
	private TableLayout 		emailTable;
	private ToggleButton		directMessaging;
	private ToggleButton		saveLocation;
	private ToggleButton 		emailUpdates;
	private ToggleButton 		offlineContent;
	private ToggleButton		pushNotifications;
	private ToggleButton 		cybeRen;
	private TextView 			locTxt;
	private TextView 			locationDesc;
	private TextView 			email;
	private EditText 			emailEdit;
	private TextView 			emailUpdatesDesc;
	private TextView 			directMsgTxt;
	private TextView 			directMsgDesc;
	private TextView 			offlineCopy;
	private TextView 			offlineLabel;
	private TextView			pushNotificationsTxt;
	private TextView 			cybeRenTxt;
	private TextView 			privacy;
	private TableLayout 		privacyTable;
	private TableLayout 		pushTable;
	private TableLayout         cybeRenTable;
	private Button              saveButton;
	private Button              cancelButton;
	/**
	 * Stays false until dataReady has filled every view. The checked-change listeners ignore
	 * events while it is false, so the setChecked calls made during loading do not count as user
	 * edits. It also decides which progress indicator setProgressVisible uses.
	 */
	private boolean 			initialized;
	
	private boolean 			pushNotificationsEnabled = false;
	private boolean 			cybeRenEnabled = false;
	private boolean 			hasCybeRen = false;
	private boolean				clientUsesBatch = false;
	private boolean 			finishedBatch = false;
	/**
	 * Set by the toggle listeners after loading, and by the email field when it clears the
	 * placeholder; the save button reads it to decide whether to update or just finish.
	 */
	private boolean 			dirtyData;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This window feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.user_settings);
		prefMan = new PreferenceManager();

		configActionBar(getString(R.string.settings));
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		if (hasBackgroundImage())
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		
		progress	= (RelativeLayout) findViewById(R.id.progress_component_large);
		setProgressBarIndeterminateVisibility(false);

		// When this check fails, pushNotifications and pushNotificationsTxt are never looked up
		// and stay null, so each later use is guarded by pushNotificationsEnabled.
		if (Versions.minFroyo()) {
			pushNotificationsEnabled = true;
		}
		
		pushTable = (TableLayout) findViewById(R.id.push_notifications_table);
		if (pushNotificationsEnabled) {
			pushTable.setVisibility(View.VISIBLE);
			pushNotifications = (ToggleButton) findViewById(R.id.push_notifications);
			pushNotificationsTxt = (TextView) findViewById(R.id.push_notifications_label);
			
			pushTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
			ViewBuilder.titleText(pushNotificationsTxt, getString(R.string.push_settings));
			ViewBuilder.toggleButton(pushNotifications, dirtyDataListener);
		}
		
		cybeRenTable = (TableLayout) findViewById(R.id.sonic_notify_table);
		String snEnabledVal = prefMan.getStringPreference("cybeRenEnabled");
		// Only the exact stored string "1" enables the service. A missing or empty value, or "0",
		// gives false.
		cybeRenEnabled = !Utils.isEmpty(snEnabledVal) && snEnabledVal.equals("1");
		// The section is shown only when the config supplies a non-empty value for this app id
		// key.
		hasCybeRen = !Utils.isEmpty(confMan.getValue("kCybeRenAppID"));
		
		if (hasCybeRen) {
			cybeRenTable.setVisibility(View.VISIBLE);
			cybeRen	 	= (ToggleButton) findViewById(R.id.sonic_notify);
			cybeRenTxt 	= (TextView) findViewById(R.id.sonic_notify_label);
			
			cybeRenTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
			ViewBuilder.titleText(cybeRenTxt, getString(R.string.sonic_notify));
			ViewBuilder.toggleButton(cybeRen, dirtyDataListener);
		}
		
		// A missing key falls back to "none", which hides the offline section; any other value
		// shows it.
		String kofs = confMan.getValue("kOfflineMode", "none");
		clientUsesBatch = !kofs.equals("none");
		
		// Read once at creation; offlineCheckListener uses it to skip the download prompt once a
		// batch has finished.
		finishedBatch = prefMan.getBooleanPreference("batchDownloadFinished", false);
		
		offlineCopy = (TextView) findViewById(R.id.offline_copy);
		offlineTable = (TableLayout) findViewById(R.id.offline_table);
		// Looked up even when the offline section stays hidden, but it gets offlineCheckListener
		// only when clientUsesBatch is true.
		offlineContent	 = (ToggleButton) findViewById(R.id.offline);
		
		if (clientUsesBatch) {
			offlineTable.setVisibility(View.VISIBLE);
			offlineCopy.setVisibility(View.VISIBLE);
			
			offlineLabel = (TextView) findViewById(R.id.offline_label);
			
			offlineTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
			ViewBuilder.titleText(offlineLabel, getString(R.string.offline_caching));
			ViewBuilder.infoText(offlineCopy, getString(R.string.offline_caching_question), true);
			ViewBuilder.toggleButton(offlineContent, offlineCheckListener);
		}

		dmTable = (TableLayout) findViewById(R.id.direct_messaging_table);
		dmTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		directMessaging = (ToggleButton) findViewById(R.id.direct_messaging);
		directMsgTxt 	= (TextView) findViewById(R.id.direct_messaging_label);
		ViewBuilder.titleText(directMsgTxt,	getString(R.string.direct_messaging));
		ViewBuilder.toggleButton(directMessaging, dirtyDataListener);
		
		directMsgDesc = (TextView) findViewById(R.id.direct_messaging_copy);
		ViewBuilder.infoText(directMsgDesc, getString(R.string.messaging_description), true);
		
		locTable	= (TableLayout) findViewById(R.id.save_location_table);
		locTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		locTxt		= (TextView) findViewById(R.id.save_location_label);
		ViewBuilder.titleText(locTxt, getString(R.string.save_location));

		saveLocation	= (ToggleButton) findViewById(R.id.save_location);
		ViewBuilder.toggleButton(saveLocation, dirtyDataListener);
		
		locationDesc	= (TextView) findViewById(R.id.save_location_copy);
		ViewBuilder.infoText(locationDesc, getString(R.string.location_setting), true);

		emailTable	= (TableLayout) findViewById(R.id.email_updates_table);
		emailTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		email		= (TextView) findViewById(R.id.email_updates_label);
		ViewBuilder.titleText(email, getString(R.string.get_email_updates));

		emailUpdates	= (ToggleButton) findViewById(R.id.email_updates);
		ViewBuilder.toggleButton(emailUpdates, dirtyDataListener);
		
		emailEdit		= (EditText) findViewById(R.id.email_edit);
		emailEdit.setTextColor(ThemeManager.getListTextColorTitle());
		emailEdit.setTextSize(12f);
		emailEdit.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
		// On focus, the soft keyboard is toggled. If the box holds the placeholder text, it is
		// cleared and the screen is marked dirty; if the box is blank, the placeholder is put
		// back.
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					
					EditText textBox = (EditText)v;
					String defaultText = getString(R.string.no_email);
					String input = textBox.getText().toString().trim();
					// The match ignores case and surrounding spaces, so a placeholder the user has
					// padded with spaces is still cleared.
					if (input.equalsIgnoreCase(defaultText)) {
						textBox.setText("");
						dirtyData = true;
					}else if (Utils.isEmpty(input)){
						textBox.setText(defaultText);
					}
				}
			}
		});
	
		emailUpdatesDesc = (TextView) findViewById(R.id.email_updates_copy);
		ViewBuilder.infoText(emailUpdatesDesc, getString(R.string.email_security), true);
		
		saveButton = (Button) findViewById(R.id.done);
		ViewBuilder.button(saveButton, getString(R.string.save),  new Runnable() {
			public void run() {
				String emailText = emailEdit.getText().toString().trim();
				boolean emailTyped = !Utils.isEmpty(emailText) && !emailText.equals(getString(R.string.no_email));
				// The initialized test comes before item.getValue, so the short circuit keeps item
				// from being read before the profile has loaded.
				if (dirtyData || (initialized && emailTyped && !emailText.equals(item.getValue("email")))) {
					if (emailTyped && !Validator.validateEmailAddress(emailText)) {
						MoroToast.makeText(R.string.error_invalid_email, Toast.LENGTH_SHORT);
					} else {
						updateAccount();
					}
				} else {
					finish();
				}
			}
		});
		
		cancelButton = (Button) findViewById(R.id.cancel);
		ViewBuilder.button(cancelButton, getString(R.string.cancel),  new Runnable() {
			public void run() {
				finish();
			}
		});
		
		
		privacyTable = (TableLayout) findViewById(R.id.moro_privacy_table);
		privacyTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		privacyTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String certType = prefMan.getStringPreference("certType");
				
				// Only a stored certType of exactly "whitelabel" picks the first privacy page; any
				// other value, including none, picks the second.
				String privacyUrl = "whitelabel".equals(certType) ? "http://apps-one.example/home/privacy" : 
												"http://apps-two.example/home/privacy";
					
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
				startActivity(intent);
			}
		});
		
		ImageView privacyArrow = (ImageView) findViewById(R.id.right_arrow);
		privacyArrow.setBackgroundDrawable(ThemeManager.getArrowRight());
		privacy = (TextView) findViewById(R.id.moro_privacy_link);
		ViewBuilder.titleText(privacy, getString(R.string.privacy_link));
		// Started last so that every view the callbacks touch has already been looked up.
		getUserProfile();
	}
	
	/**
	 * The result arrives later through onDataReady or onDataError. serviceUrl is set here before
	 * the request is made.
	 */
	private void getUserProfile() {
		setProgressVisible(true);
		serviceUrl = confMan.getUserAccountUrl();
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.USER_ACCOUNT, this);
	}
	
	/**
	 * Before the first load completes, the large in-layout progress view covers the screen. After
	 * that, the title-bar spinner is used, so the filled-in settings stay visible during the
	 * reload that follows a save.
	 */
	private void setProgressVisible(Boolean visible) {
		if (initialized)
			setProgressBarIndeterminateVisibility(visible);
		else {
			if (visible)
				progress.setVisibility(View.VISIBLE);
			else
				progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(onError);
	}
	
	private Runnable onError = new Runnable() {
		public void run() {
			MoroToast.makeText(R.string.error_loading_user_settings, Toast.LENGTH_SHORT);
			setProgressVisible(false);
		}
	};
	
	@Override
	public void onDataReady(Object data) {
		// item is stored before dataReady is posted, because dataReady and later save logic read
		// it.
		UserProfileModel dataModel = (UserProfileModel) data;
		item = dataModel.getData();
	
		handler.post(dataReady);
	}

	private Runnable dataReady = new Runnable() {
		public void run() {
			// A server flag counts as on only when its value is exactly "1"; empty, missing or
			// other values leave the toggle off.
			String val = item.getValue("direct_messaging");
			directMessaging.setChecked(!Utils.isEmpty(val) && val.equals("1") ? true : false);
			// The push toggle shows whether a registration id is stored on the device, not any
			// value from the profile.
			String registrationId = C2DMessaging.getRegistrationId(context);
			
			if (pushNotificationsEnabled) {
				if (Utils.isEmpty(registrationId))
					pushNotifications.setChecked(false);
				else
					pushNotifications.setChecked(true);
			}
			
			if (hasCybeRen)
				cybeRen.setChecked(cybeRenEnabled);

			if (clientUsesBatch) {
				// The offline toggle is restored from the local preference written by
				// updateAccount, not from the server profile.
				boolean bV = prefMan.getBooleanPreference("userAcceptedBatch", false);
				offlineContent.setChecked(bV); 
			}

			val = item.getValue("save_location");
			saveLocation.setChecked(!Utils.isEmpty(val) && val.equals("1") ? true : false);
			// The local location preference is overwritten with the server value on each load.
			prefMan.setBooleanPreference("userSaveLocation", saveLocation.isChecked());
			val = item.getValue("email");
			
			// An empty email shows the placeholder string, which the save button and updateAccount
			// treat as no email.
			if (Utils.isEmpty(val))
				emailEdit.setText(R.string.no_email);
			else
				emailEdit.setText(val);
			val = item.getValue("email_updates");
			emailUpdates.setChecked(!Utils.isEmpty(val) && val.equals("1") ? true : false);
			setProgressVisible(false);
			// Set only after all setChecked calls above, so dirtyDataListener ignored them.
			initialized = true;
		}
	};

	/**
	 * Shared by the push, service, direct messaging, location and email-updates toggles.
	 */
	private CompoundButton.OnCheckedChangeListener dirtyDataListener =
			new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (initialized)
						dirtyData = true;
				}
			};
		
	private CompoundButton.OnCheckedChangeListener offlineCheckListener =
			new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Switching offline on before a batch has finished opens the download prompt;
					// switching it off only marks the screen dirty.
					if (initialized) {
						dirtyData = true;
						if (isChecked && !finishedBatch)
							startBatchDownload();
					}
				}
			};

	private void startBatchDownload() {
		showDialog(DIALOG_PROMPT_FOR_OFFLINE);
	}
		
	/**
	 * Android keeps the dialog built here for its id and reuses it on later showDialog calls. Ids
	 * other than DIALOG_PROMPT_FOR_OFFLINE return null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_PROMPT_FOR_OFFLINE:
				return new AlertDialog.Builder(UserSettings.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.offline_caching)
					.setMessage(R.string.offline_caching_question_now)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//trigger batch download...
							BatchDownloadManager batch = new BatchDownloadManager();
							// Accepting only starts the download; the userAcceptedBatch preference
							// is written later by updateAccount from the toggle state.
							batch.start(UserSettings.this);
						}
					})
					.setNegativeButton(	R.string.no_thanks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
		}
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item id 0 is removed before the superclass prepares the rest of the menu.
		menu.removeItem(0);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The progress indicator is shown on the calling thread. All preference writes, push
	 * registration and the network POST then run on a new thread named from TAG, and the result
	 * goes back through handler to accountUpdated.
	 */
	private void updateAccount() {
		setProgressVisible(true);
		ThreadFactory.newThread(new Runnable(){
			public void run() {
				if (pushNotificationsEnabled) {
					if (pushNotifications.isChecked()) {
						// Registration or unregistration runs on every save according to the
						// toggle's current state, even if it did not change.
						C2DMessaging.register(context, C2DMConfig.C2DM_SENDER);
					} else {
						C2DMessaging.unregister(context);
					}
				}
				
				if (hasCybeRen) {
					if (cybeRen.isChecked()) {
						prefMan.setStringPreference("cybeRenEnabled", "1");
						((Application)getApplication()).bindCybeRenService(true);
					} else {
						prefMan.setStringPreference("cybeRenEnabled", "0");
						((Application)getApplication()).bindCybeRenService(false);
					}
				}
				
				// The offline choice is stored only locally, as a preference; it is not sent to
				// the server.
				if (clientUsesBatch) {
					if (offlineContent.isChecked())
						prefMan.setBooleanPreference("userAcceptedBatch", true);
					else
						prefMan.setBooleanPreference("userAcceptedBatch", false);
				}
				
				prefMan.setBooleanPreference("userSaveLocation", saveLocation.isChecked());
				
				String url = confMan.getUserProfileUpdateUrl();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// The email goes out only when it is non-empty, is not the placeholder text and
				// differs from the loaded value.
				String emailText = emailEdit.getText().toString().trim();
				if (!Utils.isEmpty(emailText) && !emailText.equals(getString(R.string.no_email)) && !emailText.equals(item.getValue("email"))) {
					params.add(new BasicNameValuePair("email", emailText));
				}
				// These flags are sent as Boolean.toString text, "true" or "false", while loaded
				// profile values are read as "1" for on.
				params.add(new BasicNameValuePair("direct_messaging", Boolean.toString(directMessaging.isChecked())));
				params.add(new BasicNameValuePair("save_location", Boolean.toString(saveLocation.isChecked())));
				params.add(new BasicNameValuePair("email_updates", Boolean.toString(emailUpdates.isChecked())));
				HttpClient httpClient = HttpClient.getInstance(context);
				// Whatever postRequest returns replaces the previous response.
				serverResponse = httpClient.postRequest(url, params);
				handler.post(accountUpdated);
			}
		}, StringHelper.build(TAG,"->","updateAccount()")).start();
	}
	
	/**
	 * The profile reload starts before the toast is shown and the screen finishes. The success
	 * toast appears only when the response is exactly "true"; any other body, including one with
	 * extra spaces, shows the error toast.
	 */
	private Runnable accountUpdated = new Runnable() {
		public void run() {
			getUserProfile();

			String toastTxt;
			if (serverResponse.equals("true"))
				toastTxt = getString(R.string.account_updated_successfully);
			else
				toastTxt = getString(R.string.error_updating_account);
			MoroToast.makeText(toastTxt, Toast.LENGTH_SHORT);
			
			finish();
		}
	};
	
	/**
	 * Supplies the config's background image address to the base activity, which
	 * hasBackgroundImage and initBackground rely on in onCreate.
	 */
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

}
