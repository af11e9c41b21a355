/*
 * Shows one third-party account screen, chosen by the "accountType" extra, and lets the user log
 * out of it, or log in with a username and password for the Twitter type. onCreate picks the
 * layout from stored preference flags. For the other types, a logged-out state closes this screen
 * and opens their own login activity. Each login or logout runs on a worker thread that writes a
 * result field and posts a matching Runnable to handler. On the UI thread, that Runnable updates
 * preferences, shows a toast, sets a result code and finishes, or re-enables the button.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SocialAccounts extends AbstractFragmentActivity {
	public static final String TAG = SocialAccounts.class.getName();
	
	private OnUserActionLogin loginCallback;

	private PreferenceManager prefMan;
	private String deviceId;
	
	/**
	 * These result fields are written by worker threads and read only by the Runnable posted
	 * afterwards on the UI thread. A null value selects that Runnable's error branch.
	 */
	private String twitterResetResult;
	private String foursquareResetResult;
	private String facebookResetResult;
	private String weiboResetResult;
	private String renrenResetResult;
	private String twitterLoginResult;
	private Button submitBtn;
	/**
	 * Captured from the form when the button is clicked. Both the login thread and
	 * twitterLoginResultReady read them later, and the latter stores them in preferences.
	 */
	private String password;
	private String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView. This one enables
		// the title-bar spinner that setOperationOccurring toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.social_accounts);
		prefMan = new PreferenceManager();
		deviceId = confMan.getDeviceId();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		// Hidden for every account type, not only Facebook.
		findViewById(R.id.fb_wrapper).setVisibility(View.GONE);
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
		ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
		if (hasBackgroundImage()) {
			sv.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}
		// Each branch below compares a literal against this value, so a null or unknown type
		// matches no branch. The screen then keeps only the shared setup before configActionBar.
		final String accountType = extras.getString(IntentExtras.get("accountType"));
		ImageView icon = (ImageView) findViewById(R.id.icon);
		submitBtn = (Button) findViewById(R.id.submit_button);
		ViewBuilder.button(submitBtn, getString(R.string.login_btn), null);
		final TextView screenMessage = (TextView) findViewById(R.id.message);
		LinearLayout socialForm = (LinearLayout) findViewById(R.id.social_form);
		TextView passwordLabel = (TextView) findViewById(R.id.password_label_text);
		ViewBuilder.titleText(passwordLabel, getString(R.string.password));
		TextView usernameLabel = (TextView) findViewById(R.id.username_label_text);
		ViewBuilder.titleText(usernameLabel, getString(R.string.username));

		// The username and password form is hidden for this type whether or not the user is logged
		// in. Login happens entirely in FacebookLogin.
		if ("facebook".equals(accountType)) {
			socialForm.setVisibility(View.GONE);
			title = getString(R.string.facebook);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.facebook_large));

			if (prefMan.getBooleanPreference("isLoggedInFacebook")) {
				submitBtn.setText(getString(R.string.logout_btn));
				
				Button checkinBtn = (Button) findViewById(R.id.checkin_btn);
				ViewBuilder.button(checkinBtn, getString(R.string.check_in), null);
				checkinBtn.setVisibility(View.VISIBLE);
				
				// This branch reuses the same logged-in message string as the Foursquare branch.
				screenMessage.setText(getString(R.string.loggedin_foursquare));

				checkinBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The check-in button opens Venues with a "type" extra, which tells it
						// which account to check in with.
						Intent intent = new Intent(context, Venues.class);
						intent.putExtra(IntentExtras.get("type"), "facebook");
						startActivity(intent);
					}
				});
								
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperationOccurring(true);
						logoutFacebook();
					}
				});
			} else {
				// show fb login
				final Intent intent = new Intent(context, FacebookLogin.class);
				intent.putExtra(extras.getString(IntentExtras.get("accountType")), accountType);
				// finish only schedules this activity to close, so the startActivity call after it
				// still launches the login screen. The user never sees this screen in the
				// logged-out state.
				finish();
				startActivity(intent);
			}

		// foursquare.
		} else if ("foursquare".equals(accountType)) {
			title = getString(R.string.foursquare);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.foursquare_large));

			//Check for existing session
			if (prefMan.getBooleanPreference("isLoggedInFoursquare")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				// check in
				Button checkinBtn = (Button) findViewById(R.id.checkin_btn);
				ViewBuilder.button(checkinBtn, getString(R.string.check_in), null);
				checkinBtn.setVisibility(View.VISIBLE);
				screenMessage.setText(getString(R.string.loggedin_foursquare));

				checkinBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Venues.class);
						intent.putExtra(IntentExtras.get("type"), "foursquare");
						startActivity(intent);
					}
				});

				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperationOccurring(true);
						logoutFoursquare();
					}
				});

			} else {
				//show foursquare login
				final Intent intent = new Intent(context, FoursquareLogin.class);
				finish();
				startActivity(intent);
			}

		// ui for twitter login screen
		} else if ("twitter".equals(accountType)) {
			title = getString(R.string.twitter);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_large));
			// Twitter is the only type that logs in inside this screen, through the visible
			// username and password form, instead of handing off to another activity.
			if (prefMan.getBooleanPreference("isLoggedInTwitter")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperationOccurring(true);
						logoutTwitter();
					}
				});
			} else {
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//ensure valid input before attempting
						EditText usernameTxt = (EditText) findViewById(R.id.username_edit);
						EditText passTxt = (EditText) findViewById(R.id.password_edit);
						// Values are trimmed, so "  bob " is sent as "bob". If either field is
						// empty after trimming, the click does nothing and shows no message.
						username = usernameTxt.getText().toString().trim();
						password = passTxt.getText().toString().trim();
						if (username.length() > 0 && password.length() > 0) {
							setOperationOccurring(true);
							loginTwitter();
						}
					}
				});
			}
		} else if ("weibo".equalsIgnoreCase(accountType)) {
			title = getString(R.string.weibo);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.weibo_large));
			// Login state is decided from the token and expiry preference keys.
			// weiboLogoutResultReady blanks those same keys.
			if (prefMan.isLoggedIn("weibo_token", "weibo_exp")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				screenMessage.setText(getString(R.string.loggedin_foursquare));
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperationOccurring(true);
						logoutWeibo();
					}
				});
			} else {
				final Intent intent = new Intent(context, WeiboLogin.class);
				finish();
				startActivity(intent);
			}
		} else if ("renren".equalsIgnoreCase(accountType)) {
			title = getString(R.string.renren);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.renren_large));
			if (prefMan.isLoggedIn("renren_token", "renren_exp")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				screenMessage.setText(getString(R.string.loggedin_foursquare));
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperationOccurring(true);
						logoutRenren();
					}
				});
			} else {
				final Intent intent = new Intent(context, RenrenLogin.class);
				finish();
				startActivity(intent);
			}
		}

		// Runs after whichever branch ran has assigned title.
		configActionBar();
	}
	
	/**
	 * A true value shows the spinner and disables the submit button, so a second tap cannot start
	 * another request while one is running. Every call shown comes from a click handler or a
	 * Runnable posted to handler, so each call runs on the UI thread.
	 */
	private void setOperationOccurring(Boolean occuring) {
		setProgressBarIndeterminateVisibility(occuring);
		submitBtn.setEnabled(!occuring);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	
	/**
	 * Posts the captured username and password to the verify URL. Only a response body equal to
	 * "true" counts as success in twitterLoginResultReady. Any other body, including null, shows
	 * the incorrect-credentials toast.
	 */
	private void loginTwitter() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				final HttpClient httpClient = HttpClient.getInstance(context);
				String url = confMan.getTwitterVerify("false", "false");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				twitterLoginResult = httpClient.postRequest(url, params);
				// The result is handed over through the field. Posting to handler moves the
				// follow-up onto the UI thread, where it may touch views and finish the activity.
				handler.post(twitterLoginResultReady);
			}			
		}, StringHelper.build(TAG, "->", "loginTwitter()")).start();
	}

	/**
	 * Clears the stored Twitter flag and credentials before the reset request. If the request then
	 * fails, the account is already marked logged out locally while the screen stays open with an
	 * error toast.
	 */
	private void logoutTwitter() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				prefMan.setBooleanPreference("isLoggedInTwitter", false);
				prefMan.setStringPreference("twitter_username", "");
				prefMan.setStringPreference("twitter_pass", "");
				final HttpClient httpClient = HttpClient.getInstance(context);
				String url = confMan.getTwitterResetUrl();
				twitterResetResult = httpClient.makeHttpGetRequestGetString(url);
				handler.post(twitterLogoutResultReady);
			}			
		}, StringHelper.build(TAG, "->", "logoutTwitter()")).start();
	}

	private void logoutFoursquare() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					String foursquareLogoutUrl = confMan.getFoursquareLoginUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("token", prefMan.getStringPreference("token")));
					HttpPost httppost = new HttpPost(foursquareLogoutUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				} catch (final Exception e) {
					Logger.loge(TAG, "an error occured on logout: " + e.toString());
				}
				// Assigned after the try block, whether or not it threw. The value is therefore
				// never null here, and foursquareLogoutResultReady always takes its logged-out
				// branch.
				foursquareResetResult = "true";
				handler.post(foursquareLogoutResultReady);
			}			
		}, StringHelper.build(TAG, "->", "logoutFoursquare()")).start();
	}

	/**
	 * Sends the stored fbuid and session as a UTF-8 form POST. BasicResponseHandler throws for
	 * error statuses. Any exception, including network failure, is caught and logged so that the
	 * thread still posts facebookLogoutReady.
	 */
	private void logoutFacebook() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				boolean loggedOut = false;
				try {
					String facebookLogoutUrl = confMan.getFacebookLogoutUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
					params.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(facebookLogoutUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String data = responseHandler.handleResponse(response);

					loggedOut = "true".equalsIgnoreCase(data);
				} catch (final Exception e) {
					Logger.loge(TAG, "an error occured on logout: " + e.toString());
				}
				// Set after the try block regardless of the response or exception, so
				// facebookLogoutReady always clears the stored Facebook session.
				facebookResetResult = "true";
				handler.post(facebookLogoutReady);
			}
		}, StringHelper.build(TAG, "->", "logoutFacebook()")).start();
	}

	private void logoutWeibo() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					String weiboLogoutUrl = confMan.getWeiboLoginUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("token", prefMan.getStringPreference("weibo_token")));
					HttpPost httppost = new HttpPost(weiboLogoutUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				} catch (final Exception e) {
					Logger.loge(TAG, "an error occured on logout: " + e.toString());
				}
				// As with Foursquare, this is set unconditionally, so weiboLogoutResultReady
				// always clears the Weibo token and expiry.
				weiboResetResult = "true";
				handler.post(weiboLogoutResultReady);
			}
		}, StringHelper.build(TAG, "->", "logoutWeibo()")).start();
	}

	private void logoutRenren() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					String renrenLogoutUrl = confMan.getRenrenLoginUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("token", prefMan.getStringPreference("renren_token")));
					HttpPost httppost = new HttpPost(renrenLogoutUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				} catch (final Exception e) {
					Logger.loge(TAG, "an error occured on logout: " + e.toString());
				}
				// As with Weibo, this is set unconditionally, so renrenLogoutResultReady always
				// clears the Renren keys and finishes.
				renrenResetResult = "true";
				handler.post(renrenLogoutResultReady);
			}
		}, StringHelper.build(TAG, "->", "logoutRenren()")).start();
	}

	
	private Runnable facebookLogoutReady = new Runnable() {
		public void run() {
			if (facebookResetResult != null) {
				// Resets the same flag and values that onCreate and logoutFacebook read, so
				// reopening the screen routes to FacebookLogin.
				prefMan.setBooleanPreference("isLoggedInFacebook", false);
				prefMan.setStringPreference("fbsession", "");
				prefMan.setStringPreference("fbuid", "");
				MoroToast.makeText(R.string.logged_out_msg, Toast.LENGTH_SHORT, 215132);
				// setResult must come before finish for the caller to receive this code along with
				// the original intent. Each Runnable uses its own code, so the caller can tell
				// which account changed.
				setResult(107, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.logged_out_error, Toast.LENGTH_SHORT, 215132);
				setOperationOccurring(false);
			}
		}
	};
	
	private Runnable twitterLoginResultReady = new Runnable() {
		public void run(){
			// The comparison is exact and case-sensitive, so a body of "TRUE" or "true\n" is
			// treated as a failure.
			if (twitterLoginResult != null && twitterLoginResult.equals("true")) {
				prefMan.setBooleanPreference("isLoggedInTwitter", true);
				prefMan.setStringPreference("twitter_username", username);
				// These are the values cleared to empty strings by logoutTwitter.
				prefMan.setStringPreference("twitter_pass", password);
				MoroToast.makeText(R.string.logged_in_msg, Toast.LENGTH_LONG, 215132);
				if (loginCallback != null) {
					loginCallback.onUserLoginSuccessfully(deviceId);
				}
				// Success returns this code to the caller and closes the screen. The failure
				// branch keeps the screen open and re-enables the button so the user can retry.
				setResult(103, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.error_msg_incorrect_username_pass, Toast.LENGTH_LONG, 215132);
				setOperationOccurring(false);
			}
		}
	};
	
	private Runnable twitterLogoutResultReady = new Runnable() {
		public void run() {
			// Requires the reset response to be exactly "true". Local credentials were already
			// cleared in logoutTwitter, so the error branch only re-enables the button.
			if (twitterResetResult != null && twitterResetResult.equals("true")) {
				MoroToast.makeText(R.string.logged_out_msg, Toast.LENGTH_SHORT, 215132);
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(104, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.logged_out_error, Toast.LENGTH_SHORT, 215132);
				setOperationOccurring(false);
			}
		}
	};
	
	private Runnable foursquareLogoutResultReady = new Runnable() {
		public void run() {
			if (foursquareResetResult != null) {
				// Clears the flag and token that onCreate and logoutFoursquare read.
				prefMan.setBooleanPreference("isLoggedInFoursquare", false);
				prefMan.setStringPreference("token", "");
				MoroToast.makeText(R.string.logged_out_msg, Toast.LENGTH_SHORT, 215132);
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(110, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.logged_out_error, Toast.LENGTH_SHORT, 215132);
				setOperationOccurring(false);
			}	
		}
	};
	
	private Runnable weiboLogoutResultReady = new Runnable() {
		public void run() {
			if (weiboResetResult != null) {
				// Blanking the token and expiry changes the result of the isLoggedIn check in
				// onCreate. Next time, the screen opens WeiboLogin instead of the logout view.
				prefMan.setStringPreference("weibo_token", "");
				prefMan.setStringPreference("weibo_exp", "");
				MoroToast.makeText(R.string.logged_out_msg, Toast.LENGTH_SHORT, 215132);
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(112, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.logged_out_error, Toast.LENGTH_SHORT, 215132);
				setOperationOccurring(false);
			}	
		}
	};

	private Runnable renrenLogoutResultReady = new Runnable() {
		public void run() {
			if (renrenResetResult != null) {
				// Blanks the two keys that onCreate passes to isLoggedIn for Renren.
				prefMan.setStringPreference("renren_token", "");
				prefMan.setStringPreference("renren_exp", "");
				MoroToast.makeText(R.string.logged_out_msg, Toast.LENGTH_SHORT, 215132);
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(115, getIntent());
				finish();
			} else {
				MoroToast.makeText(R.string.logged_out_error, Toast.LENGTH_SHORT, 215132);
				setOperationOccurring(false);
			}	
		}
	};
}
