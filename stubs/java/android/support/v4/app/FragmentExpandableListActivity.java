/*
 * STAND-IN: android.support.v4.app.FragmentExpandableListActivity, an ExpandableListActivity-like
 * FragmentActivity from the vendor-patched ActionBarSherlock 3 support library the app was built
 * with (not served). The list is the content's android.R.id.list view, as in
 * ExpandableListActivity.
 */
package android.support.v4.app;

import android.widget.ExpandableListView;

public class FragmentExpandableListActivity extends FragmentActivity {

	public ExpandableListView getExpandableListView() {
		return (ExpandableListView) findViewById(android.R.id.list);
	}
}
