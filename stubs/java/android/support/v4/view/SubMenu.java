/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.view.SubMenu (its patched support library is
 * not served). The platform submenu under the compat type, made by MenuWrappers.
 */
package android.support.v4.view;

public interface SubMenu extends android.view.SubMenu {

	@Override
	MenuItem getItem();

	@Override
	SubMenu setIcon(int iconRes);
}
