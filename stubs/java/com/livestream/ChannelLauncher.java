/*
 * STAND-IN: the Livestream Android SDK's com.livestream.ChannelLauncher. The Livestream video
 * service is not rebuilt, so a channel request is answered at once from what it was given: the
 * channel's details are a HashMap holding its name under "channel_name" (Serializable, as the app
 * passes them on to VideoScreen). A request without a channel name gets an error.
 */
package com.livestream;

import android.content.Context;

import java.util.HashMap;

public class ChannelLauncher {

	static final String CHANNEL_NAME = "channel_name";

	private ChannelLauncherDelegate delegate;

	public ChannelLauncher(Context context) {
	}

	public void setDelegate(ChannelLauncherDelegate delegate) {
		this.delegate = delegate;
	}

	public void channelInfoRequest(String channelName) {
		if (delegate == null) {
			return;
		}
		if (channelName == null || channelName.length() == 0) {
			delegate.channelInformationOnError(new IllegalArgumentException("no channel name"));
			return;
		}
		HashMap<String, String> channel = new HashMap<String, String>();
		channel.put(CHANNEL_NAME, channelName);
		delegate.channelInformationReceived(channel);
	}
}
