/*
 * STAND-IN: android.support.v4.app.FragmentListActivity, a ListActivity-like FragmentActivity from
 * the vendor-patched ActionBarSherlock 3 support library the app was built with (not served). The
 * list is the content's android.R.id.list view, as in ListActivity.
 */
package android.support.v4.app;

import android.widget.ListView;

public class FragmentListActivity extends FragmentActivity {

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
}
