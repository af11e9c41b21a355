/*
 * Constants for Cloud-To-Device messaging: the account type and sender id used for registration,
 * and the extra keys that incoming messages are read by.
 */
package com.zalralor.app_553;

public class C2DMConfig {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String C2DM_SENDER = "push-sender@mail.example";
	
	// Extras passed around with Cloud-To-Device messages
	public static final String C2DM_MESSAGE_EXTRA = "message";
	public static final String C2DM_TITLE_EXTRA = "title";
	public static final String C2DM_ACTION_EXTRA = "action";
	public static final String C2DM_QUEUE_ID = "queue_id";
	public static final String C2DM_ACCOUNT_EXTRA = "account_name";

}
