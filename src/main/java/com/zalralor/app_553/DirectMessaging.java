/*
 * Shows a blurred, otherwise empty screen whose only content is a dialog for writing a message to
 * the user named in the launch extras, optionally as a reply to a parent message. Send trims the
 * text and, if it is non-empty, posts it with an empty subject from a worker thread to a URL built
 * from the user and parent ids. messagePosted then runs on the main handler, toasts the outcome
 * and closes the activity.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DirectMessaging extends AbstractActivity{
	public static final String TAG = DirectMessaging.class.getName();
	
	private static final int DIALOG_POST_MESSAGE = 1;
	
	private String userId;
	private String parentMessageId;
	
	private String postMessageBody;
	private String serverResponse;
	private EditText postMessage;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Blurs whatever is behind this window, since the activity itself only hosts the dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.empty_layout);
		setTitle(getString(R.string.messages));
		
		userId = extras.getString(IntentExtras.get("userId"));
		parentMessageId = extras.getString(IntentExtras.get("parentId"));
		
		// The dialog opens at once; userId and parentMessageId must be read before it, because
		// sending uses them.
		showDialog(DIALOG_POST_MESSAGE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		final AlertDialog alertDialog;
		
		switch (id) {
		
		case DIALOG_POST_MESSAGE:
			final View postCommentView = factory.inflate(R.layout.dialog_post_comment, null);
			// Kept in a field so the clear button and the send handler reach the same EditText.
			postMessage = (EditText) postCommentView.findViewById(R.id.post_comment_text);
			Button clearText = (Button) postCommentView.findViewById(R.id.clear_comment_text);
			clearText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					postMessage.setText("");
				}
			});
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.post_message)
			.setView(postCommentView)
			.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					postMessageBody = postMessage.getText().toString().trim();
					// An empty or all-blank message toasts an error and closes the activity
					// instead of reopening the dialog.
					if(postMessageBody.length()>0){
						// The field can be cleared because the text was already copied into
						// postMessageBody, which the worker thread reads.
						postMessage.setText("");
						postMessage();
					} else{
						MoroToast.makeText(R.string.error_msg_empty, Toast.LENGTH_SHORT);
						finish();
					}
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// removeDialog drops the managed dialog instead of only hiding it, before the
					// activity finishes.
					removeDialog(DIALOG_POST_MESSAGE);
					finish();
				}
			}).create();
			// Show the keyboard once the edit view gets focus.
			postMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			return alertDialog;
			
		default:
			return null;
		}
	}
	
	private void postMessage(){
		setProgressBarIndeterminateVisibility(true);
		new Thread(StringHelper.build(TAG, "->", "postMessage()")){
			public void run(){
				// Runs off the main thread, reading userId, parentMessageId and postMessageBody
				// that were set before the thread started.
				String url = confMan.getMessagesPostUrl(userId, parentMessageId);
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("subject", ""));
				params.add(new BasicNameValuePair("body", postMessageBody));
				
				HttpClient httpClient = HttpClient.getInstance(getApplicationContext());
				serverResponse = httpClient.postRequest(url, params);
				
				// The reply is handed to the handler created on the main thread, so the toast and
				// finish happen there.
				handler.post(messagePosted);
			}
		}.start();
	}
	
	private Runnable messagePosted = new Runnable() {
		public void run() {
			// Success only when the reply is exactly "true"; any other body, even with extra
			// whitespace, shows the send error. The activity closes either way.
			if(serverResponse.equals("true")){
				MoroToast.makeText(R.string.message_sent_successfully, Toast.LENGTH_SHORT);
			} else{
				MoroToast.makeText(R.string.error_sending_message, Toast.LENGTH_SHORT);
			}
			finish();
		}
	};
	
}
