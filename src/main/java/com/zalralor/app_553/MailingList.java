/*
 * Builds and runs a sign-up form. onCreate shows or hides the optional fields, spinners and
 * agreement checkboxes according to confMan settings, and tapping submit runs
 * SubmitButtonRunnable. That runnable reads every field into String fields with setStringParams,
 * checks them in validateInput, then shows the posting dialog and calls post() on a new thread.
 * post() sends the values as name/value pairs and passes the outcome back through handler to the
 * error or formPosted runnables, which share errMsg with validateInput. A birthday under 13 stores
 * the "lockMailingList" preference, which hides the form now and on every later onCreate.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MailingList extends AbstractFragmentActivity {

	static public final String TAG = MailingList.class
			.getName();

	/**
	 * Ids for the showDialog/onCreateDialog pair; the activity creates each managed dialog once
	 * per id and reuses it after that.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_POSTING = 1;

	private EditText nameTxt, emailTxt, birthdayTxt, radioTxt, phoneTxt;
	private EditText zipTxt, commentTxt, customFieldValueTxt;
	private Spinner genreSpn, countrySpn, genderSpn;
	private Button submitBtn;
	private TextView moroTermsLink, mozesTermsLink;
	private CheckBox moroTermsChk, mozesTermsChk, customTermsChk;
	private LinearLayout mozesContainer;
	
	/**
	 * Values that setStringParams reads from the form; each is "" while its field still holds its
	 * default text. genre starts as "" so it is still sent when the genre spinner is hidden and
	 * its listener is never set.
	 */
	private String name, email, radio, zip, genre = "", phone;
	private String birthday, country, gender, comment, phoneAgreeChk, customFieldValue;

	/**
	 * Default texts the fields are built with; setStringParams compares input against these to
	 * tell untouched fields from real entries.
	 */
	private String defaultName, defaultEmail, defaultPostalCode, defaultPhone, defaultCustomField;
	private String defaultRadioStation;
	/**
	 * mYear, mMonth and mDay follow the date picker, while thisYear, thisMonth and thisDay keep
	 * the date from onCreate so an unchanged birthday can be detected. Both hold 0-based months,
	 * as Calendar gives them.
	 */
	private int mYear, mMonth, mDay, thisYear, thisMonth, thisDay;
	/**
	 * String resource id of the message the error runnable shows; it is set just before
	 * handler.post(error), both from validateInput and from post().
	 */
	private int errMsg;

	/**
	 * Cleared and filled again on every post(), so a post after a failed one sends each pair once.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Kept so the error runnable can check whether the posting dialog is up before dismissing it.
	 */
	private ProgressDialog dialogPosting;
	private ColorStateList userTextColor;

	private PreferenceManager prefMan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.mailing_list );

		// Before Honeycomb userTextColor stays null, and that null is what the spinner adapters
		// receive.
		if( Versions.minHoneycomb() )
			userTextColor = ThemeManager.getListTextColorBody();

		prefMan = new PreferenceManager();

		configActionBar();

		ViewBuilder.windowBackground( findViewById( R.id.window_container ) );
		super.initBackground();

		TextView headerText = (TextView)findViewById( R.id.instructions );
		headerText.setTextColor( ThemeManager.getListTextColorBody() );
		if( !Utils.isEmpty( confMan.getMailingListCustomMessage() ) )
			headerText.setText( confMan.getMailingListCustomMessage() );

		defaultName = getString( R.string.name );
		defaultEmail = getString( R.string.email );
		defaultPostalCode = getString( R.string.postal_code );
		defaultRadioStation = getString( R.string.favorite_radio_station );
		defaultPhone =  getString( R.string.mobile_phone );
		defaultCustomField = confMan.getMailingListCustomField();
		
		// The required marker becomes part of the default text itself, so setStringParams must
		// compare against these suffixed strings.
		defaultName += " (" + getString( R.string.required ) + ")";
		defaultEmail += " (" + getString( R.string.required ) + ")";
		
		nameTxt = (EditText) findViewById( R.id.name );
		ViewBuilder.editText( nameTxt, defaultName );

		emailTxt = (EditText) findViewById( R.id.email );
		ViewBuilder.editText( emailTxt, defaultEmail );

		TextView genreLabel = (TextView) findViewById( R.id.genre_label );
		genreSpn = (Spinner) findViewById( R.id.genre );
		// When the genre field is off, no listener is set and genre keeps its initial "", which
		// post() still sends.
		if( !confMan.isMaillingListGenreField() ) {
			genreLabel.setVisibility( View.GONE );
			genreSpn.setVisibility( View.GONE );
		}
		else {
			ViewBuilder.titleText( genreLabel, getString( R.string.music_you_like ) );
			genreSpn.setAdapter( StringHelper.buildPaddedArrayAdapter( this, R.array.genre,
					android.R.layout.simple_spinner_item, 2, userTextColor ) );
			genreSpn.setOnItemSelectedListener( new GenreSelectedListener() );
		}

		zipTxt = (EditText) findViewById( R.id.zip );
		ViewBuilder.editText( zipTxt, defaultPostalCode );
		
		// The custom field is shown only when confMan supplies a label; that label also serves as
		// its default text, stored in defaultCustomField.
		boolean customField = !Utils.isEmpty( confMan.getMailingListCustomField() );
		
		customFieldValueTxt = (EditText) findViewById( R.id.custom_field );
		if( customField ) {
			ViewBuilder.editText( customFieldValueTxt, confMan.getMailingListCustomField() );
			customFieldValueTxt.setVisibility( View.VISIBLE );
		}
		
		radioTxt = (EditText) findViewById( R.id.radio );
		
		if( !confMan.isMailingListRadioField() ) {
			radioTxt.setVisibility( View.GONE );
			((HeaderTextView)findViewById( R.id.favorites_title )).setVisibility( View.GONE );
		}
		else	ViewBuilder.editText( radioTxt, defaultRadioStation );

		phoneTxt = (EditText) findViewById( R.id.phone );
		ViewBuilder.editText( phoneTxt, defaultPhone );

		if( hasBackgroundImage() )
			findViewById( R.id.scrollview ).setBackgroundDrawable(
					ThemeManager.getSemiTransparentDrawable( confMan.getListColorOdd() ) );
		
		moroTermsChk = (CheckBox)findViewById( R.id.moro_agree );
		moroTermsLink = (TextView) findViewById( R.id.moro_agree_text );
		// Wrapping the whole label in a URLSpan of its own text only styles it as a link; the
		// click listener below decides which address actually opens.
		SpannableString ss = new SpannableString( moroTermsLink.getText() );
		ss.setSpan( new URLSpan( ss.toString() ), 0, ss.length(), 0 );
    	moroTermsLink.setText( ss );

    	moroTermsLink.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// A stored "certType" preference takes priority over the bundled
				// R.string.cert_type; only "whitelabel" switches to the second privacy base
				// address, and both addresses get "/" plus the band id appended.
				String certType = prefMan.getStringPreference( "certType" );
				if( Utils.isEmpty( certType ) )	certType = getString( R.string.cert_type );
				
				String termUrl = StringHelper.build( "http://privacy-portal.example/home/privacy", "/", confMan.getBandId() );
				if( "whitelabel".equals( certType ) )
					termUrl = StringHelper.build( "http://apps-portal.example/home/privacy", "/",confMan.getBandId() );
				
				Intent browser = new Intent( Intent.ACTION_VIEW );
				browser.setData( Uri.parse( termUrl ) );
				AppContext.currentActivity().startActivity( browser );
			}
    	});
    	
   		mozesContainer = (LinearLayout)findViewById( R.id.mozes_container );
		mozesTermsChk = (CheckBox)findViewById( R.id.mozes_agree );
    	// When this option is off, mozesTermsLink is never looked up and stays null; only the else
    	// branch touches it.
    	if( !confMan.isMailingListMozes() ) {
    		mozesContainer.setVisibility( View.GONE );
    		((HeaderTextView)findViewById( R.id.updates_title )).setVisibility( View.GONE );
    	} else {
			mozesTermsLink = (TextView) findViewById( R.id.mozes_terms_link );
			SpannableString mss = new SpannableString( mozesTermsLink.getText() );
			mss.setSpan( new URLSpan( mss.toString() ), 0, mss.length(), 0 );
			mozesTermsLink.setText( mss );
			
			mozesTermsLink.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View v ) {
					Intent browser = new Intent( Intent.ACTION_VIEW );
					browser.setData( Uri.parse( "http://www.mozes.com/go/tos" ) );
					AppContext.currentActivity().startActivity( browser );
				}
			});
		}
    	
    	RelativeLayout customAgreementContainer = (RelativeLayout)findViewById( R.id.custom_agreement_container );
    	TextView customAgree = (TextView)findViewById( R.id.custom_agree_text );
		customTermsChk = (CheckBox)findViewById( R.id.custom_agree );
		String customTermText = confMan.getMailingListCustomTerms();
		// Non-empty custom terms both show the agreement block and make customTermsChk required in
		// validateInput.
		if( !Utils.isEmpty( customTermText ) ) {
			ViewBuilder.bodyText( customAgree, customTermText );
			customAgreementContainer.setVisibility( View.VISIBLE );
			Linkify.addLinks( customAgree, Linkify.ALL );
		}

		TextView countryLabel = (TextView) findViewById( R.id.country_label );
		ViewBuilder.titleText( countryLabel, getString( R.string.country ) );

		countrySpn = (Spinner) findViewById( R.id.country );
		countrySpn.setAdapter( StringHelper.buildPaddedArrayAdapter( this, R.array.country,
				android.R.layout.simple_spinner_item, 2, userTextColor ) );
		countrySpn.setOnItemSelectedListener( new CountrySelectedListener() );
		// Preselects position 231 of R.array.country; the selection reaches
		// CountrySelectedListener, which fills country from the same array.
		countrySpn.setSelection( 231 );

		TextView birthdayLabel = (TextView) findViewById( R.id.birthday_label );
		ViewBuilder.titleText( birthdayLabel, getString( R.string.birthday ) );
		birthdayTxt = (EditText) findViewById( R.id.birthday );
		ViewBuilder.editText( birthdayTxt, null );

		// Both a click and a touch open the date dialog; the touch listener returns true, so it
		// consumes the touch itself.
		birthdayTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showDialog(DIALOG_DATE); }
		});

		birthdayTxt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event ) {
				showDialog( DIALOG_DATE );
				return true;
			}
		});

		// get the current date
		Calendar c = Calendar.getInstance();
		// The picker date and today's date start out equal, and while they stay equal
		// setStringParams treats the birthday as not entered.
		mYear = c.get( Calendar.YEAR );
		mMonth = c.get( Calendar.MONTH );
		mDay = c.get( Calendar.DAY_OF_MONTH );
		thisYear = c.get( Calendar.YEAR );
		thisMonth = c.get( Calendar.MONTH );
		thisDay = c.get( Calendar.DAY_OF_MONTH );

		// display the current date
		updateBirthday();

		TextView genderLabel = (TextView) findViewById( R.id.gender_label );
		ViewBuilder.titleText( genderLabel, getString(R.string.sex) );

		genderSpn = (Spinner) findViewById( R.id.gender );
		genderSpn.setAdapter( StringHelper.buildPaddedArrayAdapter( this, R.array.gender,
				android.R.layout.simple_spinner_item, 2, userTextColor ) );
		genderSpn.setOnItemSelectedListener( new GenderSelectedListener() );

		commentTxt = (EditText) findViewById( R.id.comment );
		ViewBuilder.editText( commentTxt, getString( R.string.comments ) );

		submitBtn = (Button) findViewById( R.id.submit_button );
		ViewBuilder.button( submitBtn, getString( R.string.submit ), new SubmitButtonRunnable() );

		// A lock stored by an earlier under-13 birthday hides the form right away; otherwise an
		// offline device only gets a delayed toast and the form stays usable.
		if( prefMan.getBooleanPreference( "lockMailingList" ) ) {
			showCopaErrorMessage();
		} else if( !Utils.isNetworkUp() )
			showNoNetworkMessage();
	}

	/**
	 * The platform calls this on the first showDialog for each id; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch(id) {
		case DIALOG_DATE:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case DIALOG_POSTING:
			dialogPosting = new ProgressDialog(this);
			dialogPosting.setMessage( getResources().getString(R.string.submitting_form) );
			dialogPosting.setIndeterminate(true);
			// The dialog is not cancelable, so only the error or formPosted runnable can close it
			// once post() finishes.
			dialogPosting.setCancelable(false);
			dialog = dialogPosting;
			break;
		}
		return dialog;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is 0-based like mMonth, so it is stored as given and constructDate adds one.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateBirthday();
		}
	};

	private void updateBirthday() {
		birthdayTxt.setText( constructDate() );
	}

	/**
	 * Formats month-day-year with a trailing space. For example, mMonth 2 and mDay 7 give "3-7-"
	 * followed by the year and a space; setStringParams trims it before comparing.
	 */
	private String constructDate() {
		StringBuilder dates = new StringBuilder()
		.append((mMonth + 1)) // Month is 0 based, so you have to add 1
		.append("-")
		.append(mDay).append("-")
		.append(mYear).append(" ");
		// Return the date
		return dates.toString();
	}

	/**
	 * Uses the same format as constructDate but reads the onCreate date, so the two strings match
	 * exactly until a date is picked.
	 */
	private String constructToday() {
		StringBuilder dates = new StringBuilder()
		.append( (thisMonth + 1) ) // Month is 0 based, so you have to add 1
		.append("-")
		.append(thisDay).append("-")
		.append(thisYear).append(" ");
		// Return the date
		return dates.toString();
	}

	/**
	 * Needs setStringParams to have run first. It stops at the first failing check, so each tap
	 * shows one message. The phone number is required only when the mozes option is on and its box
	 * is ticked.
	 */
	private boolean validateInput() {
		boolean valid = false;
		
		boolean customTermsRequired = !Utils.isEmpty( confMan.getMailingListCustomTerms() );
		if( Utils.isEmpty( name ) ) {
			errMsg = R.string.error_name_required;
			nameTxt.requestFocus();
			handler.post( error );
		}
		else if( !Validator.validateEmailAddress( email ) ) {
			errMsg = R.string.error_invalid_email;
			emailTxt.requestFocus();
			handler.post( error );
		} 
		else if( confMan.isMailingListMozes() && mozesTermsChk.isChecked() && Utils.isEmpty( phone ) ) {
			errMsg = R.string.error_mozes_phone_number;
			handler.post( error );
		}
		else if( Utils.isEmpty( birthday ) ) {
			errMsg = R.string.error_mailing_list_birthday;
			handler.post( error );
		}
		else if( !validateBirthday() ) {	
			prefMan.setBooleanPreference( "lockMailingList", true );
			showCopaErrorMessage();
		}
		else if( customTermsRequired && !customTermsChk.isChecked() ) {
			errMsg = R.string.error_mailing_list_terms_required;
			handler.post( error );
		}
		else if( !moroTermsChk.isChecked() ) {	
			errMsg = R.string.error_mailing_list_privacy_policy_required;
			handler.post( error );
		}
		else	valid = true;
		return valid;
	}
	
	/**
	 * The empty test is repeated so this method holds on its own; the age test reads the picker
	 * fields rather than the birthday string, with 13 as the minimum.
	 */
	private boolean validateBirthday() {
		return !Utils.isEmpty( birthday ) && Validator.validateAge( 13, mDay, mMonth, mYear );	
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMailinglistBackgroundUrl();
	}

	/**
	 * Each listener maps the spinner position back into the same string array the adapter was
	 * built from, so the adapter order must match that array.
	 */
	private class GenreSelectedListener extends OnItemSelectedAdapter {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			genre = getResources().getStringArray( R.array.genre )[position];
		}
	}
	
	private class CountrySelectedListener extends OnItemSelectedAdapter {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			country = getResources().getStringArray( R.array.country )[position];
		}
	}
	
	private class GenderSelectedListener extends OnItemSelectedAdapter {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			gender = getResources().getStringArray( R.array.gender )[position];
		}
	}
	
	private class SubmitButtonRunnable implements Runnable {
		@Override
		public void run() {
			setStringParams();
			// Posting also requires that no lock is stored; validateInput may set that lock
			// itself, and in that case it returns false.
			if( validateInput() && !prefMan.getBooleanPreference( "lockMailingList" ) ) {
				showDialog( DIALOG_POSTING );
				// post() runs on its own thread for the network call and reports back only through
				// handler.
				ThreadFactory.newThread( new Runnable() {
					@Override
					public void run() { post(); }
				}, StringHelper.build( TAG, "->", "SubmitButtonRunnable.post()" ) ).start();
			}
		}
	}
		
	/**
	 * Runs off the UI thread; it only reads the fields setStringParams filled and reaches the
	 * views through handler posts.
	 */
	private void post() {
		HttpClient httpClient = HttpClient.getInstance( context );
		String url = confMan.getMailingListPostUrl();

		params.clear();
		params.add( new BasicNameValuePair("name", name ) );
		params.add( new BasicNameValuePair( "email", email ) );
		params.add( new BasicNameValuePair( "radio", radio ) );
		params.add( new BasicNameValuePair( "birthday", birthday ) );
		params.add( new BasicNameValuePair( "zip", zip ) );
		params.add( new BasicNameValuePair( "country", country ) );
		params.add( new BasicNameValuePair( "genre", genre ) );
		params.add( new BasicNameValuePair( "sex", gender ) );
		params.add( new BasicNameValuePair( "body", comment ) );
		params.add( new BasicNameValuePair( "phone", phone ) );
		params.add( new BasicNameValuePair( "custom_field_value", customFieldValue ) );
		params.add( new BasicNameValuePair( "phoneagree", phoneAgreeChk ) );		
		
		// postRequest answers "" when the post fails; the form then stays open with the error.
		if( Utils.isEmpty( httpClient.postRequest( url, params ) ) ) {
			errMsg = R.string.could_not_post;
			handler.post( error );
		}
		else	handler.post( formPosted );
	}

	// ERROR HANDLING
	private Runnable error = new Runnable() {
		public void run() {
			// Validation errors post this runnable without the posting dialog ever being shown,
			// hence the isShowing test before dismissing.
			if( dialogPosting != null && dialogPosting.isShowing() )
				dismissDialog( DIALOG_POSTING );
			MoroToast.makeText( errMsg, 1 ); // 1 for length_long
		}
	};

	private Runnable formPosted = new Runnable() {
		public void run() {
			// Posted only after the posting dialog was shown, so it dismisses without checking and
			// then closes the activity.
			dismissDialog( DIALOG_POSTING );
			MoroToast.makeText( R.string.feedback_submitted, 0 );
			finish();
		}
	};

	/**
	 * Reads every field, trims it and turns a value equal to its default text into "", so
	 * validateInput sees untouched fields as empty. For example, an unchanged email field holds
	 * defaultEmail with its required suffix and becomes "".
	 */
	private void setStringParams() {
		name = nameTxt.getText().toString().trim();
		if(name.equals(defaultName)) name = "";

		email = emailTxt.getText().toString().trim();
		if(email.equals(defaultEmail)) email = "";

		radio = radioTxt.getText().toString().trim();
		if(radio.equals(defaultRadioStation)) radio = "";

		zip = zipTxt.getText().toString().trim();
		if(zip.equals(defaultPostalCode)) zip = "";

		birthday = birthdayTxt.getText().toString().trim();
		// The birthday counts as empty while it still shows the date from onCreate.
		if(birthday.equals(constructToday().toString().trim())) birthday = "";

		comment = commentTxt.getText().toString().trim();
		if(comment.equals(getString(R.string.comment))) comment = "";
		
		phone = phoneTxt.getText().toString().trim();
		if(phone.equals(defaultPhone)) phone = "";

		// phoneagree is "1" only when the mozes option is on and its box is ticked; otherwise it
		// is "0".
		if( confMan.isMailingListMozes() && mozesTermsChk.isChecked() )
			phoneAgreeChk = "1";
		else	phoneAgreeChk = "0";
		
		customFieldValue = customFieldValueTxt.getText().toString().trim();
		if(customFieldValue.equals(defaultCustomField)) customFieldValue = "";
	}
	
	/**
	 * Hides the scroll view holding the form and shows the message over a full-screen overlay,
	 * whose background depends on whether a background image is set.
	 */
	private void showCopaErrorMessage() {
		TextView errorMsg = (TextView)findViewById( R.id.error_msg );
		errorMsg.setText( getString( R.string.mailing_list_copa_error_message ) );
		errorMsg.setTextColor( ThemeManager.getListTextColorInfo() );
		errorMsg.setVisibility( View.VISIBLE );
		findViewById( R.id.background_image_overlay ).setVisibility( View.VISIBLE );
		findViewById( R.id.scrollview ).setVisibility( View.GONE );
		if( hasBackgroundImage() )
			findViewById( R.id.background_image_overlay ).setBackgroundDrawable(
					ThemeManager.getListColorStates( 0, 170, false ) );
		else 	findViewById( R.id.background_image_overlay ).setBackgroundDrawable(
				ThemeManager.getTransparentDrawable() );
	}
	
	private void showNoNetworkMessage() {
		// Posts the toast through handler 500 ms later instead of showing it during onCreate.
		handler.postDelayed( new Runnable(){
			@Override
			public void run() {
				MoroToast.makeText( R.string.not_available_offline, 0 );
			}

		}, 500);
	}
}
