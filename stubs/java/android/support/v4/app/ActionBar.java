/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.app.ActionBar, from the vendor-patched copy
 * the app was built with (setMoroAltColor is that patch's). Neither is served. It drives the
 * platform action bar of the activity; the title is shown in a ScrollingTextView with the id
 * R.id.abs__action_bar_title, as in ActionBarSherlock, because the app finds that view in the
 * window to colour and size the title. The alt colour is the title's colour until the app sets one.
 */
package android.support.v4.app;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.widget.ScrollingTextView;

public class ActionBar {

	private static Integer altColor;

	private final android.app.ActionBar platform;
	private final ScrollingTextView titleView;

	ActionBar(android.app.ActionBar platform) {
		this.platform = platform;
		titleView = new ScrollingTextView(platform.getThemedContext());
		titleView.setId(R.id.abs__action_bar_title);
		titleView.setText(platform.getTitle());
		if (altColor != null) {
			titleView.setTextColor(altColor);
		}
		platform.setCustomView(titleView);
		platform.setDisplayShowCustomEnabled(true);
		platform.setDisplayShowTitleEnabled(false);
	}

	android.app.ActionBar getPlatform() {
		return platform;
	}

	public static void setMoroAltColor(int color) {
		altColor = color;
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}

	public void setTitle(CharSequence title) {
		platform.setTitle(title);
		titleView.setText(title);
	}

	public void setTitle(int resId) {
		setTitle(platform.getThemedContext().getText(resId));
	}

	public void setBackgroundDrawable(Drawable d) {
		platform.setBackgroundDrawable(d);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		platform.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		platform.setDisplayUseLogoEnabled(useLogo);
	}

	public void show() {
		platform.show();
	}

	/** The platform bar runs its own show animation; the given one is not used. */
	public void show(Animation animation) {
		platform.show();
	}

	public void hide() {
		platform.hide();
	}

	/** The platform bar runs its own hide animation; the given one is not used. */
	public void hide(Animation animation) {
		platform.hide();
	}
}
