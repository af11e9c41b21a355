/*
 * STAND-IN: the Livestream Android SDK's com.livestream.VideoScreen, its player. The video service
 * is not rebuilt, so this plain Activity only shows which channel it was handed (the
 * "selected_channel" Bundle's "selectedChannel" details from ChannelLauncher).
 */
package com.livestream;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

public class VideoScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle selected = getIntent().getBundleExtra("selected_channel");
		Object channel = selected == null ? null : selected.getSerializable("selectedChannel");
		Object name = channel instanceof Map ? ((Map<?, ?>) channel).get(ChannelLauncher.CHANNEL_NAME) : null;

		TextView text = new TextView(this);
		text.setText(name == null ? "" : name.toString());
		setContentView(text);
	}
}
