/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.app.FragmentActivity (its patched support
 * library is not served). A platform Activity: the action bar is the platform one behind the compat
 * ActionBar, and the platform menu calls are handed on with the menus under the compat types.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.support.v4.view.MenuWrappers;

public class FragmentActivity extends Activity {

	private ActionBar supportActionBar;

	/** Null when the window has no action bar (its theme or features leave it out). */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar platform = getActionBar();
		if (platform == null) {
			return null;
		}
		if (supportActionBar == null || supportActionBar.getPlatform() != platform) {
			supportActionBar = new ActionBar(platform);
		}
		return supportActionBar;
	}

	/** The feature numbers are the platform's (9 = action bar overlay). */
	public boolean requestWindowFeature(long featureId) {
		return requestWindowFeature((int) featureId);
	}

	public void setProgressBarIndeterminateVisibility(Boolean visible) {
		setProgressBarIndeterminateVisibility(visible.booleanValue());
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(MenuWrappers.wrap(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(MenuWrappers.wrap(menu));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuWrappers.wrap(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
