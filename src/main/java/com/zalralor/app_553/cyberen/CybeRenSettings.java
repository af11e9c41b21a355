/*
 * Lets the user turn the CybeRen option on or off and saves it as the string preference
 * "cybeRenEnabled" with the value "1" or "0". onCreate reads the stored value and shows the toggle
 * only when the config holds an app ID. It wires the save, cancel and privacy controls, then
 * queues dataReady on the handler. dataReady sets the toggle from the stored value and only then
 * marks the screen initialized, so that setup change is not taken as an edit. Saving with changes
 * runs updateAccount, which writes the preference and binds the service on a worker thread, then
 * posts accountUpdated to show a toast and finish.
 */
package com.zalralor.app_553.cyberen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalralor.app_553.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;

/**
 * Activity for updating the user's CybeRen enabled property
 *
 */
public class CybeRenSettings extends AbstractFragmentActivity {

	public static final String TAG = CybeRenSettings.class.getName();	
	
	private TableLayout cybeRenTable;
	private TableLayout privacyTable;
	private TextView cybeRenTxt;
	private TextView privacy;
	private Button saveButton;
	private Button cancelButton;
	private ToggleButton cybeRen;
	private RelativeLayout progress;
	
	private PreferenceManager prefMan;
	
	private boolean cybeRenEnabled = false;
	private boolean hasCybeRen = false;
	/**
	 * Set only by dirtyDataListener once initialized is true, and decides whether save writes
	 * anything.
	 */
	private boolean dirtyData;
	private boolean initialized;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sn_settings);
		
		prefMan = new PreferenceManager();

		configActionBar(getString(R.string.settings));

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();
		
		if (hasBackgroundImage()) {
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		cybeRenTable = (TableLayout) findViewById(R.id.sonic_notify_table);
		
		final String snEnabledVal = prefMan.getStringPreference("cybeRenEnabled");
		
		// Only the exact value "1" counts as enabled, so null, empty, "0" or anything else gives
		// false. The isEmpty test runs first, so equals is never called on null.
		cybeRenEnabled = !Utils.isEmpty(snEnabledVal) && snEnabledVal.equals("1");
		
		// The toggle table is only shown and wired when the config has a non-empty app ID;
		// otherwise cybeRen stays null and every use of it is guarded by hasCybeRen.
		hasCybeRen = !Utils.isEmpty(confMan.getValue("kCybeRenAppID"));
		
		final TextView snCopy = (TextView) findViewById(R.id.sn_copy);
		
		// add info to sonic notify copy section
		ViewBuilder.infoText(snCopy, getString(R.string.sonic_notify_message), true);
		
		if (hasCybeRen) {
			cybeRenTable.setVisibility(TableLayout.VISIBLE);
			
			cybeRen = (ToggleButton) findViewById(R.id.sonic_notify);
			cybeRenTxt = (TextView) findViewById(R.id.sonic_notify_label);
			
			cybeRenTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
			
			ViewBuilder.titleText(cybeRenTxt, getString(R.string.sonic_notify));
			
			ViewBuilder.toggleButton(cybeRen, dirtyDataListener);
		}
		
		saveButton = (Button) findViewById(R.id.done);
		ViewBuilder.button(saveButton, getString(R.string.save), new Runnable() {
			
			public void run() {
				// With no edits, save closes the screen without writing preferences or showing the
				// success toast.
				if (dirtyData) {
					updateAccount();
				} else {
					finish();
				}
			}
		});
		
		cancelButton = (Button) findViewById(R.id.cancel);
		ViewBuilder.button(cancelButton, getString(R.string.cancel), new Runnable() {
			
			public void run() {
				finish();	
			}
			
		});
		
		privacyTable = (TableLayout) findViewById(R.id.moro_privacy_table);
		
		privacyTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		
		privacyTable.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				final String certType = prefMan.getStringPreference("certType");
				
				// The privacy page depends on the stored certType. "whitelabel" picks one page and
				// any other value, null included, picks the other. Calling equals on the literal
				// keeps a null certType from throwing.
				String url = "whitelabel".equals(certType) ? "http://privacy-one.example/home/privacy" : "http://privacy-two.example/home/privacy";
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

		ImageView privacyArrow = (ImageView) findViewById(R.id.right_arrow);
		privacyArrow.setBackgroundDrawable(ThemeManager.getArrowRight());
		
		privacy = (TextView) findViewById(R.id.moro_privacy_link);
		
		ViewBuilder.titleText(privacy, getString(R.string.privacy_link));
		
		// Queued rather than run inline, so the toggle is set and initialized turned on only when
		// the handler runs it.
		handler.post(dataReady);
	}
	
	/**
	 * Before initialization this shows or hides the large progress view in the layout; afterwards
	 * it uses the window progress bar. dataReady calls it with false while initialized is still
	 * false, so the first hide always targets the layout view.
	 */
	private void setProgressVisible(boolean isVisible) {
		if (initialized) {
			setProgressBarVisibility(isVisible);
		} else {
			if (isVisible) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			
		}
	}
	
	private CompoundButton.OnCheckedChangeListener dirtyDataListener = new CompoundButton.OnCheckedChangeListener() {

		// The setChecked call in dataReady happens before initialized is set, so loading the saved
		// value never marks the data dirty.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (initialized) {
				dirtyData = true;
			}
		}
	};
	
	private Runnable dataReady = new Runnable() {
		
		public void run() {
			
			if (hasCybeRen) {
				cybeRen.setChecked(cybeRenEnabled);
			}
			
			setProgressVisible(false);
			
			initialized = true;
		}
	};
	
	private Runnable onError = new Runnable() {
		
		public void run() {
			MoroToast.makeText(R.string.error_loading_user_settings, Toast.LENGTH_SHORT);
			setProgressVisible(false);
		}
	};
	
	@Override
	public void onDataError(Exception e) {
		// Only reports the error and hides progress through the handler. The activity stays open
		// and dirtyData is unchanged.
		handler.post(onError);
	}

	/**
	 * Reached only when dirtyData is true, which needs initialized, so the progress shown here is
	 * always the window progress bar. The preference write and service bind run on a named worker
	 * thread, and UI work returns through the handler.
	 */
	private void updateAccount() {

		setProgressVisible(true);
		
		ThreadFactory.newThread(new Runnable() {
			
			public void run() {
				if (hasCybeRen) {
					if (cybeRen.isChecked()) {
						prefMan.setStringPreference("cybeRenEnabled", "1");
						
						((Application) getApplication()).bindCybeRenService(true);
					} else {
						prefMan.setStringPreference("cybeRenEnabled", "0");
						
						((Application) getApplication()).bindCybeRenService(false);
					}
				}
		
				// Posted in every case, so the success toast and finish follow whether or not a
				// value was written.
				handler.post(accountUpdated);
			}
		}, StringHelper.build(TAG, "->", "updateAccount()")).start();
	}
	
	private Runnable accountUpdated = new Runnable() {
		
		public void run() {
			MoroToast.makeText(getString(R.string.account_updated_successfully), Toast.LENGTH_SHORT);
			finish();
		}
	};
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
}
