/*
 * STAND-IN: ActionBarSherlock 3's android.support.v4.view.MenuItem (its patched support library is
 * not served). The platform menu item under the compat type, made by MenuWrappers. As in that
 * library, OnMenuItemClickListener is an abstract class; it takes the platform's click and hands on
 * the compat item.
 */
package android.support.v4.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface MenuItem extends android.view.MenuItem {

	@Override
	MenuItem setActionView(View view);

	@Override
	MenuItem setIcon(int iconRes);

	@Override
	MenuItem setIcon(Drawable icon);

	@Override
	MenuItem setTitle(int title);

	MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener);

	abstract class OnMenuItemClickListener implements android.view.MenuItem.OnMenuItemClickListener {

		public abstract boolean onMenuItemClick(MenuItem item);

		@Override
		public boolean onMenuItemClick(android.view.MenuItem item) {
			return onMenuItemClick(MenuWrappers.wrap(item));
		}
	}
}
