/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.view.Menu (its patched support library is not
 * served). The platform menu under the compat type; MenuWrappers makes one from an
 * android.view.Menu.
 */
package android.support.v4.view;

public interface Menu extends android.view.Menu {

	@Override
	MenuItem add(CharSequence title);

	@Override
	MenuItem add(int groupId, int itemId, int order, CharSequence title);

	@Override
	SubMenu addSubMenu(CharSequence title);

	@Override
	MenuItem findItem(int id);
}
