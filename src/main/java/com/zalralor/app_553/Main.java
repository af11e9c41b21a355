/*
 * Drives the app's startup splash screen, from connectivity and login checks to the hand-off into
 * the home screen. In most builds onCreate shows the splash and starts retrieveConfiguration on a
 * worker thread. That hands off in turn to checkForDisclaimer, performUpdateCheck and
 * postConfigInit, each later step being posted back to the UI thread through handler.
 * postConfigInit registers the required startup tasks in a fresh InitBucket and starts a watcher
 * thread that polls it once a second. Asynchronous fetches mark their tasks complete in that
 * shared bucket, and when every registered task is done the watcher finishes this activity and
 * opens Home or HomePro by tier.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.app_553.home.Home;
import com.zalralor.app_553.home.HomePro;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MoroConnectViewBuilder;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicModel;
import com.zalralor.views.MoroToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Main extends AbstractActivity {    
	/**
	 * Log tag shared by the activity, its runnables and InitBucket.
	 */
	public static final String TAG = Main.class.getName();
	/**
	 * Passed to DataAccess.getData as the music request timeout; 60000 is one minute if the value
	 * is read as milliseconds.
	 */
	private static final int STARTUP_TIMEOUT = 60000;
	
	/**
	 * Replaced on every postConfigInit run and read from several worker threads, so it is volatile
	 * to make the new instance visible to them.
	 */
	private volatile InitBucket bucket;
	private ArrayList<DataRow> homePhotos = new ArrayList<DataRow>();
	
	/**
	 * Set from confMan.getTier() on the configuration thread; the value 2 enables the header, grid
	 * background and tab image steps and selects HomePro.
	 */
	private int tier;
	private PreferenceManager prefMan;
	
	private ImageView splashImage;
	private RelativeLayout poweredByWrapper;
	private TextView poweredByText;
	/**
	 * Together with downloadUrl, written on the version-check thread before appUpdateInfoReady is
	 * posted, then read on the UI thread and by versionUpdate.
	 */
	private String latestVersion;
	private String downloadUrl;
		
	/**
	 * Startup tasks tracked by InitBucket; only those registered in prepareInitProcesses decide
	 * when startup is complete.
	 */
	public enum InitProcesses {
		MUSIC_AUTOPLAY_LIST,
		BACKGROUND_IMAGE,
		BAND_INFO,
		DYNAMIC_CONFIG,
		BUTTON_GRID_BACKGROUND, 
		HEADER_IMAGE
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        prefMan = new PreferenceManager();
        
        // Builds whose app_id resource equals this value run the login flow, unless the launching
        // intent supplies its own appId.
        final String morodev = "1219";
     	boolean isMorodev = false;
     	String appId = getString(R.string.app_id);
     	
        //If morodev app, then implement the Moro Connect flow. 
        if ( morodev.equals(appId) ) {
	        // With no extras, or an empty appId extra, the login screen is shown; a supplied appId
	        // is saved so later code can use it.
	        if ( extras == null ) {	
	        	appId = "";
			} else {
				appId = extras.getString(IntentExtras.get("appId"));
			}
	        if ( Utils.isEmpty(appId) ) {
	        	isMorodev = true;
	        } else {
	        	prefMan.setStringPreference("moro_connect_appId", appId);
	        }
        }
                
        // When offline, builds that need the login screen stop here, while other builds continue
        // only if a dynamic_config object was saved earlier.
        if ( !Utils.isNetworkUp() ) {
        	if ( isMorodev ) {
        		noConnection();
        		return;
        	}  
        
        	//If the dynamic config file has been saved, then resume load process.
	       	FileSystemAccessor fileAccess = FileSystemAccessor.getInstance(); 	       	        
	       	Object cleanerPie = fileAccess.getReadFileToObject(context, "dynamic_config");
	       		        
	       	if ( cleanerPie == null ) {
	       		noConnection();       		
	       		return;
	       	}      
        }
               
      	if ( isMorodev ) {
        	// Login screen: fields are styled, the username is pre-filled from the last saved
        	// value, and the button runs moroConnectLogin.
        	setContentView(R.layout.moro_connect);
        	MoroConnectViewBuilder.title((TextView)findViewById(R.id.title), getString(R.string.customer_app_visualizer));
        
        	EditText username = (EditText)findViewById(R.id.username);
        	MoroConnectViewBuilder.editText(username);
    		username.setOnFocusChangeListener( new OnHintFieldFocusChangeListener(getString(R.string.username)) );
        
        	username.setText( prefMan.getStringPreference("moro_connect_username") );
        
        	EditText password = (EditText)findViewById(R.id.password);
        	MoroConnectViewBuilder.editText(password);
        	password.setOnFocusChangeListener( new OnHintFieldFocusChangeListener(getString(R.string.password)));
        
        	Button loginBtn = (Button)findViewById(R.id.login_button);
        	MoroConnectViewBuilder.button(loginBtn, getString(R.string.login_btn), moroConnectLogin);
      	} else {
        	initMainLayout();
        
        	String splashUrl;
        	// A splash_url extra replaces the bundled splash drawable with an image fetched
        	// through ImageAccess.
        	if ( extras == null ) {	
        		splashUrl = "";
			} else {
				splashUrl = extras.getString(IntentExtras.get("splash_url"));
			}
        
        	if (Utils.isEmpty(splashUrl)) {
        		splashImage.setImageResource(R.drawable.splash);
        	} else {
        		splashImage.setImageBitmap( ImageAccess.getInstance().getImage(splashUrl, context) );
        	}
        	
        	Logger.logi(TAG, "********************** BEGINNING INIT **********************");
        
        	//Suspend timeout notifications while the app is initializing.
        	DataAccess.setSuspendTimeoutNotifications(true);
        
        	initPoweredByGraphic();

        	//Let's kick off init by retrieving our configuration data
        	retrieveConfiguration();
    		
      	}         
	}
	
	/**
	 * Inflates the splash layout and caches splashImage; noConnection and the normal path both
	 * rely on this being called before they touch splashImage.
	 */
	private void initMainLayout() {
    	setContentView(R.layout.main);    	
    	splashImage = (ImageView)findViewById(R.id.splash_image);
        splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	private void initPoweredByGraphic() {
		// A saved certType preference takes priority over the cert_type resource; only the value
		// "external", in any case, shows the powered-by strip.
		String cert = prefMan.getStringPreference("certType");
		if ( Utils.isEmpty(cert) ) {
			cert = getString(R.string.cert_type);
		}
		
		if ("external".equalsIgnoreCase(cert)){
			poweredByWrapper = (RelativeLayout)findViewById(R.id.powered_by);			
			poweredByWrapper.setVisibility(View.VISIBLE);
			
			poweredByText = (TextView)findViewById(R.id.powered_by_text);
			poweredByText.setText(getString(R.string.app_powered_by).toUpperCase());
			poweredByText.setTextColor(Color.GRAY);
			poweredByText.setTextSize(9f);
			
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress_bar);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progress.getLayoutParams();
			// Adds 25 to the progress bar's bottom margin so it sits above the powered-by strip.
			lp.bottomMargin = 25; 
		}
	}
	
	/**
	 * Replaces the splash with a warning background and shows the unable-to-connect title and
	 * check-network body; no init step runs after this.
	 */
	private void noConnection() {
		initMainLayout();
		
		findViewById( R.id.progress_bar ).setVisibility(View.GONE);
		splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splashImage.setImageResource( R.drawable.warning_bg );
		
		TextView title = (TextView)findViewById(R.id.no_init_title);
		title.setText(getString(R.string.unable_connect));
		ViewBuilder.addTextShadow(title);
		title.setTextColor(Color.WHITE);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)title.getLayoutParams();
		// Places the title just below mid-screen: on a 1920 px tall device where 20 dp converts to
		// 60 px, the top margin is 960 + 60 = 1020.
		lp.topMargin = Utils.getDeviceHeight(context)/2 + Utils.dpsToPixels(20);  
		
		title.setVisibility(View.VISIBLE);
		
		TextView body = (TextView)findViewById(R.id.no_init_body);
		body.setText(getString(R.string.check_network));
		body.setTextColor(Color.WHITE);
		body.setTextSize(12f);
		ViewBuilder.addTextShadow(body);
		
		body.setVisibility(View.VISIBLE);
 	}
	
	private void checkForDisclaimer() {
    	String disc = getString(R.string.use_disclaimer);
        boolean useDisclaimer = disc.equalsIgnoreCase("true");
        boolean hasAccepted = prefMan.getBooleanPreference("hasAcceptedDisclaimer");
        // The disclaimer is shown only when the use_disclaimer resource reads "true" and the user
        // has not yet accepted it.
        boolean showDisclaimer = useDisclaimer & !hasAccepted;
        
        if ( !showDisclaimer ) {
        	Logger.logi(TAG, "No disclaimer used");
        	performUpdateCheck();
        } else {
	        Dialog dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setMessage(R.string.application_disclaimer_text)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialoginterface, int i) {
	                	Logger.logi(TAG, "User accepted dislcaimer");
	                	// Acceptance is saved, so the dialog is skipped on later launches.
	                	prefMan.setBooleanPreference("hasAcceptedDisclaimer", true);
	                	performUpdateCheck();				
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		Logger.logw(TAG, "User rejected dislcaimer. Aborting.");
	            		// Rejecting saves false and ends the whole process through forceQuit.
	            		prefMan.setBooleanPreference("hasAcceptedDisclaimer", false);
	            		dialog.dismiss();
	            		forceQuit.run();
	            	}
	            })
	            .create();
	    		    		
	    	dialog.show();
        }
    }
	
	private void performUpdateCheck() {
		// Either the kAndroidUpdateCheck config value "1" or a check_version resource of "true"
		// turns the check on; with both off init goes straight to postConfigInit.
		boolean checkDynamic = confMan.getValue("kAndroidUpdateCheck").equals("1");
		boolean checkVersion = getString(R.string.check_version).equalsIgnoreCase("true");
		
		if ( !(checkDynamic | checkVersion) ) {
			postConfigInit.run();
			return;
		}
		
		Logger.logi(TAG, "Performing version check....");
		ThreadFactory.newThread( new Runnable() {
			@Override
			public void run() {
				try {
					// Launcher info url built from the launcher_info_url resource and app_id; the
					// call runs off the UI thread.
					String url = StringHelper.build(getString(R.string.launcher_info_url), getString(R.string.app_id));
					HttpClient httpClient = HttpClient.getInstance(context);
					String response = httpClient.makeHttpGetRequestGetString(url);
					// The response is expected as comma-separated fields: for "A,B", downloadUrl
					// becomes A and latestVersion becomes B. A single-field reply falls through to
					// postConfigInit, and a null response throws and is caught, which also leads
					// to postConfigInit.
					String[] info = response.split(",");
					
					if (info != null && info.length > 1) {
						downloadUrl = info[0];
						latestVersion = info[1];
						// Any further step, dialog or init, is posted so it runs on the UI thread.
						handler.post(appUpdateInfoReady);
						return;
					}
				} catch (Exception e) {
					Logger.loge(TAG, e.toString());
				}				
				
				Logger.logi(TAG, "Version check complete. Application is up-to-date.");
				handler.post(postConfigInit);
			}
		}, StringHelper.build(TAG, "->", "getAppUpdateInfo()") ).start();
	}
	
	/**
	 * Runs on the UI thread after a successful version fetch; it asks the user about updating, or
	 * resumes init when no update is needed or the user declines.
	 */
	private Runnable appUpdateInfoReady = new Runnable() {
		@Override
		public void run() {
			if ( needsUpdate() ) {
				Logger.logw(TAG, "Version check complete. Application needs update!");
				String dialogMessage = getString(R.string.application_download_text); 
				 				
				Dialog dialog = new AlertDialog.Builder(Main.this)
		            .setIcon(R.drawable.icon)
		            .setMessage(dialogMessage)
		            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialoginterface, int i) {
		                    // The download runs on its own thread; init resumes from
		                    // onActivityResult or from the error path in versionUpdate.
		                    ThreadFactory.newThread( versionUpdate, StringHelper.build(TAG, "->", "getUpdate()") ).start();
		                }
		            })
		            .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {		            		
		            		dialog.dismiss();
		            		Logger.logw(TAG, "User rejected version update");
		            		postConfigInit.run();
		            	}
		            })
		            .create();
		    		    		
		    	dialog.show();
			} else {
				postConfigInit.run();
			}
		}
	};
	
	/**
	 * Compares the installed versionName with latestVersion through Utils.compareVersion and
	 * returns that result; a missing package entry yields false.
	 */
	private boolean needsUpdate() {
        
        boolean needsUpdate = false;
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = pInfo.versionName;
			needsUpdate = Utils.compareVersion(currentVersion, latestVersion);
			
		} catch (PackageManager.NameNotFoundException e) {
			Logger.loge(TAG, e.toString());			
		}
        
        return needsUpdate;
	}
	
	/**
	 * Worker-thread update step: a url containing ".apk" is downloaded and opened as a package
	 * install, and any other url is opened with ACTION_VIEW. When downloadUrl is empty nothing
	 * runs and no step is posted.
	 */
	private Runnable versionUpdate = new Runnable() {
		@Override
		public void run() {
			try {
				if ( !Utils.isEmpty(downloadUrl) ) {	
					Intent intent = null;
					Logger.logi(TAG, StringHelper.build("Application download url: ", downloadUrl) );
					
					//An .apk link is downloaded and installed; any other url is opened in the browser.
					if ( downloadUrl.indexOf(".apk") > -1 ) {					
						Logger.logi(TAG, "Downloading new .apk file..." );	
						
						URL url = new URL(downloadUrl);
						HttpURLConnection c = (HttpURLConnection) url.openConnection();
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
						 
						// The file name is the last path segment: a url ending in "/files/app.apk"
						// saves as app.apk under the external storage download folder.
						String appApk = downloadUrl.substring( downloadUrl.lastIndexOf('/')+1 );
						String PATH = Environment.getExternalStorageDirectory() + "/download/";
						File file = new File(PATH);
						file.mkdirs();
						File outputFile = new File(file, appApk);
						FileOutputStream fos = new FileOutputStream(outputFile);
						 
						InputStream is = c.getInputStream();
						 
						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies the response in 1 KB chunks until read returns -1 at end of
						// stream.
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						
						fos.close();
						is.close();
						c.disconnect();

	 
						intent = new Intent(Intent.ACTION_VIEW);
						// The installer intent points at the same path the file was just written
						// to, typed as an Android package archive.
						intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()
							        + "/download/"+appApk)),"application/vnd.android.package-archive");
						
						Logger.logi(TAG, "Downloading complete. startActivityForResult() executing" );
					} else {
						Logger.logi(TAG, "Navigating to plain url for update (non-APK)..." );
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));						
					}
					
					final Intent intent1 = intent;
					
					// startActivityForResult is posted to the UI thread; its result arrives in
					// onActivityResult, which continues init.
					handler.post( new Runnable() {
						public void run() {
							startActivityForResult( intent1, 0 );
						}
					});	
					
				}                    	
		   } catch (Exception e) {
			   Logger.loge(TAG, "Unexpected error with version update. " + e.toString());
			   
			   handler.post( new Runnable() {
					public void run() {
						MoroToast.makeText(R.string.error_save_failed, Toast.LENGTH_LONG);
					}
				});
			   
			   handler.post( postConfigInit );
		   }
		}
	};
	
	/**
	 * Returns when the update activity completes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when the update screen returns; whatever the codes, it logs them, sets this
		// activity as current in AppContext and continues with postConfigInit.
		String log = StringHelper.build("Result received: RequestCode=", 
				String.valueOf(requestCode), 
				"; ResultCode=", 
				String.valueOf(resultCode));
		
		if (data != null) {
			log = StringHelper.build(log, "; Intent=", data.toString());
		}
		
		Logger.logi(TAG, log );
		AppContext.setCurrentActivity(this);
		
		postConfigInit.run();
	}
	
	/**
	 * Final init phase: fires a stats request, registers the startup tasks, starts the watcher and
	 * then launches every fetch.
	 */
	private Runnable postConfigInit = new Runnable() {
		@Override
		public void run() {
			Logger.logi(TAG, "[Begin post-config init for client data]");
			
			//Post stats to the server.
			ThreadFactory.newThread(new Runnable() {				
				@Override
				public void run() {
					// The band url response is not read; this request is made only for its effect
					// on the server.
					HttpClient httpClient = HttpClient.getInstance(context);
					String url = confMan.getBandUrl();
					httpClient.makeHttpGetRequestGetString(url);
				}
			}, StringHelper.build(TAG, "->", "postConfigInit.asyncAppStats")).start();
			
			// The bucket has to be created before the watcher starts and before any fetch calls
			// markComplete, since both use the bucket field.
			prepareInitProcesses();
			ThreadFactory.newThread(initWatcher, StringHelper.build(TAG, "->", "initWatcher") ).start();
						
			getMusicOptions();
			getBandInfo();
			
			checkForDynamicConfig();
			
			getBackgroundImage();
			getHeaderImage();
			getButtonGridBackground();
		}

	};
	
	/**
	 * Polls the bucket once a second with no time limit, so startup finishes only after every
	 * registered task is marked. Interrupts are ignored and the loop keeps waiting.
	 */
	private Runnable initWatcher = new Runnable() {
		@Override
		public void run() {
			while ( !bucket.isComplete() ) {			
				try {					
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			
			Logger.logi(TAG, "************************ END INIT ************************");
			
			// finish and the home launch are posted so they run on the UI thread.
			handler.post( new Runnable() {
				@Override
				public void run() {
					finish();
					startHomeActivity();
				}
			});
		}
	};
	
	/**
	 * Music, background image and dynamic config are always required; tier 2 also requires the
	 * grid background and header image. BAND_INFO is never registered here, so marks for it do not
	 * count toward completion.
	 */
	private void prepareInitProcesses() {
		bucket = new InitBucket();
		bucket.addProcess(InitProcesses.MUSIC_AUTOPLAY_LIST);
		bucket.addProcess(InitProcesses.BACKGROUND_IMAGE);
		bucket.addProcess(InitProcesses.DYNAMIC_CONFIG);
		
		switch (tier) {
			case 2:
				bucket.addProcess(InitProcesses.BUTTON_GRID_BACKGROUND);
				bucket.addProcess(InitProcesses.HEADER_IMAGE);
				break;
			default:
				break;
		}
	}
	
	private void getMusicOptions() {
		Logger.logi(TAG, "Getting music options...");
		// Fixed category "0" and showtime "nolock" select the music list fetched at startup.
		String categoryId = "0";
		String showtimeId = "nolock";
    	String musicUrl = confMan.getMusicUrl( categoryId, showtimeId );
    	
    	//The data fetched here is post-processed by the OnMusicDataReadyListener
    	DataAccess.getInstance().getData( musicUrl, false, AppSections.MUSIC, new OnMusicDataReadyListener(), STARTUP_TIMEOUT );
	}
	
	private void getBandInfo() {
		Logger.logi(TAG, "Getting band info...");
		// The bio_img url, when present, is cached through ImageAccess along with the bucket and
		// the BAND_INFO key; an empty list is passed when there is none.
		DataRow item = confMan.getBandData();
	    List<String> urls = new ArrayList<String>(1);
	    String val = item.getValue("bio_img");
    	if ( !Utils.isEmpty(val) ) {
			urls.add(val);
		}
    	ImageAccess.getInstance().put(urls, context, true, bucket, InitProcesses.BAND_INFO);
	}	
	
	/**
	 * Finishes the activity and then ends the whole process with System.exit(0); back presses, a
	 * rejected disclaimer and a failed config all go through here.
	 */
	private Runnable forceQuit = new Runnable() {
		@Override
		public void run() {
			finish();
			System.exit(0);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on the splash screen.
		return false;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key while starting up.
		return false;
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Clears the bitmap reference held by the splash view on destroy.
		if (splashImage != null) {
			splashImage.setImageBitmap(null);
		}
		
	}
	
	@Override
    public void onBackPressed() {
		forceQuit.run();
    }
	
	/**
	 * Clears any cached configuration and reloads it on a worker thread via the base class. A null
	 * confMan afterward shows an error toast and quits after 5000 ms; otherwise the tier is stored
	 * and the disclaimer check is posted to the UI thread.
	 */
	private void retrieveConfiguration() {
		Logger.logi(TAG, "Retrieving configuration data...");
		ThreadFactory.newThread( new Runnable() {
			@Override
			public void run() {				
				ConfigurationManager.nullify();
				Main.super.initConfig();
				
				if ( confMan == null ) {
					Logger.loge(TAG, "Retrieving configuration failed. Aborting." );
					handler.post( new Runnable() {	
						public void run() {
							MoroToast.makeText(R.string.error_loading_app, Toast.LENGTH_LONG);
							handler.postDelayed( forceQuit, 5000 );
						}
					});
				} else {
					tier = confMan.getTier();
					Logger.logi(TAG_, StringHelper.build("Configuration retrieved, TIER=", String.valueOf(tier)) );
					//NEXT STEP - continue loading app
					handler.post( new Runnable() {	
						public void run() {
							checkForDisclaimer();
						}
					});
				}
			}
		}, StringHelper.build(TAG, "->", "startApplication()") ).start();		
	}
	
	/**
	 * Clears a field that still holds its label text when it gains focus, and sets the label as
	 * hint when the field is empty; losing focus does nothing.
	 */
	private class OnHintFieldFocusChangeListener implements View.OnFocusChangeListener {
		private String defaultText;
		
		/**
		 * @param defaultText the visual cue for the input field
		 */
		public OnHintFieldFocusChangeListener(String defaultText) {
			super();
			this.defaultText = defaultText;
		}		

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText et = (EditText)v;
				String text = et.getText().toString().trim();
				// The comparison ignores case and surrounding spaces, so a field holding "
				// Username " counts as the label "username".
				if ( text.equalsIgnoreCase(defaultText) ) {
					et.setText("");
				} else if ( Utils.isEmpty(text) ) {
					et.setHint(defaultText);
				}
			}
		}
		
	}
	
	/**
	 * Login button action: it clears the moro_connect_morodev flag, then starts MoroAuth with the
	 * trimmed username and password as extras. If either is empty nothing else happens and no
	 * message is shown.
	 */
	private Runnable moroConnectLogin = new Runnable() {		
		@Override
		public void run() {
			String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();
      		String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
            prefMan.setBooleanPreference("moro_connect_morodev", false);
            
            if ( !Utils.isEmpty(username) && !Utils.isEmpty(password) ) {
            	Logger.logi(TAG, "Starting Moro Connect authentication...");	
            	Intent intent = new Intent(context, MoroAuth.class);
            	intent.putExtra( IntentExtras.get("username"), username );
            	intent.putExtra( IntentExtras.get("password"), password );
            	startActivity(intent);
            }
		}
	};

	
	/**
	 * Tier 2 with a grid background url hands the url and bucket to ImageAccess; every other case
	 * marks the task complete at once, and that mark is ignored when the task is not registered.
	 */
	private void getButtonGridBackground() {
		Logger.logi(TAG, "Getting button grid background...");
		if ( tier == 2) {
			String bgUrl = confMan.getGridBackgroundUrl();
        	
	        if ( !Utils.isEmpty(bgUrl) ) {
	        	List<String> l = Arrays.asList(new String[]{bgUrl});
	        	ImageAccess.getInstance().put(l, context, true, bucket, InitProcesses.BUTTON_GRID_BACKGROUND);
	            return;
	        }
		} 
           
        bucket.markComplete( InitProcesses.BUTTON_GRID_BACKGROUND );
    }	
	
	private void getHeaderImage() {
		Logger.logi(TAG, "Getting header image...");
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				// Runs on its own thread; the launcher data is checked for null before
				// header_image_small is read.
				if ( tier == 2 && confMan.getLauncherData() != null) {
					String url = confMan.getLauncherData().getValue("header_image_small");
					if ( !Utils.isEmpty(url) ) {						
						List<String> l = Arrays.asList(new String[]{url});
						ImageAccess.getInstance().put(l, context, true, bucket, InitProcesses.HEADER_IMAGE);
						return;
					}
				} 
				
				bucket.markComplete( InitProcesses.HEADER_IMAGE );
			}
		} , StringHelper.build(TAG, "->", "getHeaderImage()") ).start();
    }
	
	private void getBackgroundImage() {
		Logger.logi(TAG, "Getting background image...");
    	// An empty launcher background url completes BACKGROUND_IMAGE at once; otherwise the
    	// bucket is passed to ImageAccess with the task key.
    	String homeBgUrl = confMan.getLauncherBackgroundUrl();
    	if ( !Utils.isEmpty(homeBgUrl) ) {
    		List<String> l = Arrays.asList(new String[]{homeBgUrl});
    		ImageAccess.getInstance().put(l, context, true, bucket, InitProcesses.BACKGROUND_IMAGE);
        } else {
        	bucket.markComplete( InitProcesses.BACKGROUND_IMAGE );
        }
    }
	
	/**
	 * On a worker thread, tier 2 prefetches each tab's button image through getImage and caches
	 * its icon through put without the bucket. Then, at any tier, it stores the band name and
	 * marks DYNAMIC_CONFIG.
	 */
	private void checkForDynamicConfig() {
    	final ImageAccess cache = ImageAccess.getInstance();
    	ThreadFactory.newThread(new Runnable() {
    		public void run() {
				if ( tier == 2) {
		            ArrayList<DataRow> tabs = confMan.getTabData();
		            
		            for ( DataRow tab : tabs ) {
		            	String val = tab.getValue("button_image_url");
		            	if ( !Utils.isEmpty(val) ) {
		            		cache.getImage(val, context);
		            	}
		            	
		            	val = tab.getValue("icon_image_url");
		            	if ( !Utils.isEmpty(val) ) {
		            		List<String> list = Arrays.asList(new String[]{val});
		            		cache.put(list, context, true);
		            	}
		            }
				}
            	
            	prefMan.setStringPreference("bandName", confMan.getBandName());
            	bucket.markComplete( InitProcesses.DYNAMIC_CONFIG );
    		}
    	}, StringHelper.build(TAG, "->", "checkForDynamicConfig()")).start();
    }
	
	/**
	 * Music callback: both success and error mark MUSIC_AUTOPLAY_LIST complete, so a failed music
	 * fetch does not hold up startup.
	 */
	private class OnMusicDataReadyListener extends OnDataReadyAdapter {		
		
		public void onDataReady(Object data) {
			MusicModel musicModel = (MusicModel)data;
			
			ArrayList<DataRow> startUpPlayList = musicModel.getStartUpMusic();
			// is_music_at_startup is true only for a non-empty startup playlist; is_player_include
			// is true when the model's count is above zero.
			prefMan.setBooleanPreference( "is_music_at_startup", startUpPlayList.size() > 0 );
			prefMan.setBooleanPreference("is_player_include", musicModel.getCount() > 0);
						
			bucket.markComplete(InitProcesses.MUSIC_AUTOPLAY_LIST);
		}
		
		@Override
		public void onDataError(Exception e) {
			prefMan.setBooleanPreference("is_music_at_startup", false);
			prefMan.setBooleanPreference("is_player_include", false);
			Logger.loge(TAG, "Music failed to load. Disregard message if music is disabled for this app.");
			bucket.markComplete(InitProcesses.MUSIC_AUTOPLAY_LIST);
		}
	}
	
	/**
	 * Tier 2 opens HomePro and every other tier opens Home, with homePhotos passed as a
	 * serializable extra under the dataRowObjects key.
	 */
	private void startHomeActivity() {
		preHomeSetup();
		Intent homeIntent;
		
		if ( tier == 2 ) {   			
			homeIntent = new Intent(this, HomePro.class);
        } else {
        	homeIntent = new Intent(this, Home.class);
        }
		
    	Bundle extra = new Bundle();
    	extra.putSerializable( IntentExtras.get("dataRowObjects"), homePhotos );
    	
    	homeIntent.putExtras( extra );
    	Logger.logi(TAG, "Starting Home Activity" );
    	startActivity(homeIntent);
	}
	
	/**
	 * Sets the alternate action bar color from the theme's info color and initializes
	 * LocationHelper before home starts.
	 */
	private void preHomeSetup(){
		ActionBar.setMoroAltColor( ThemeManager.getInfoColor() );
		LocationHelper.init();
    }
	
	
	
	/**
	 * Tracks which registered startup tasks are done. Completion is reached when the completed set
	 * has as many entries as the registered set.
	 */
	public static class InitBucket{
		private volatile  Set<InitProcesses> toBeCompleted; 
		private volatile  Set<InitProcesses> completed;
		
		//A bucket for holding init processes
		public InitBucket(){
			toBeCompleted = new HashSet<InitProcesses>();
			completed = new HashSet<InitProcesses>();			
		}
		
		/**
		 * Synchronized because fetch callbacks and threads call it at the same time; a process
		 * that was never registered is logged but not recorded, and repeat marks are absorbed by
		 * the set.
		 */
		public synchronized void markComplete( InitProcesses process ) {
			Logger.logd(TAG, StringHelper.build("Moro process marked completed: ", process.toString().toLowerCase()) );
			
			if ( toBeCompleted.contains(process) ) {
				completed.add(process);
			}
		}
		
		/**
		 * Called only from prepareInitProcesses, before any worker thread uses the bucket.
		 */
		public void addProcess( InitProcesses process ) {
			toBeCompleted.add(process);
		}
		
		/**
		 * Logs the names of the tasks done so far and compares sizes: at tier 2, five tasks are
		 * registered, so it returns true only after all five have been marked.
		 */
		public boolean isComplete(){
			StringBuilder sb = new StringBuilder();
			Iterator<InitProcesses> itr = completed.iterator();
			
			while ( itr.hasNext() ) {
				InitProcesses process = itr.next();
				sb.append(process.toString().toLowerCase());
				
				if ( itr.hasNext() ) {
					sb.append(", ");
				}
			}
			
			Logger.logd(TAG, StringHelper.build("Moro init processes completed: ", String.valueOf(completed.size()), " -> ", sb.toString()) );					
			return (completed.size() == toBeCompleted.size());
		}
	}
}
