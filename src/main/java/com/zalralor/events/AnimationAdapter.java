package com.zalralor.events;

import android.view.animation.Animation;

/**
 * An AnimationListener that ignores every callback; subclasses override only those they need.
 */
public class AnimationAdapter implements Animation.AnimationListener {

	/**
	 * Empty bodies, so overrides need not call super; nothing is lost.
	 */
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
