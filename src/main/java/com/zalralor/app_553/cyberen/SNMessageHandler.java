/*
 * Callback through which Application passes on each reply from DetectService.
 */
package com.zalralor.app_553.cyberen;

import android.os.Message;

public interface SNMessageHandler {
	public void handleMessage(Message msg);
}
