/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.app.ListFragment (its patched support library
 * is not served); the platform ListFragment does the work.
 */
package android.support.v4.app;

/**
 * Extends the platform ListFragment, unlike the support library's, which extends its own Fragment.
 */
public class ListFragment extends android.app.ListFragment {
}
