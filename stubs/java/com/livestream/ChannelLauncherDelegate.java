/*
 * STAND-IN: the Livestream Android SDK's com.livestream.ChannelLauncherDelegate (not served): how a
 * ChannelLauncher answers a channel request.
 */
package com.livestream;

public interface ChannelLauncherDelegate {

	void channelInformationReceived(Object channel);

	void channelInformationOnError(Exception exception);
}
