package com.zalralor.models;

import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItem;
import android.view.View;

import com.zalralor.userActions.MoroActionListener;

/**
 * Describes an action bar item: its title, its icon (a drawable, else a resource id) or a custom
 * view, and the listener run when it is clicked. MenuHelper adds it to a menu and hands the
 * created MenuItem back through setMenuItem.
 */
public class MoroMenuItem {

	public static final String TAG = MoroMenuItem.class.getName();

	private String title;
	/**
	 * Stays 0 when the item was made with a drawable.
	 */
	private int resId;
	private Drawable drawable;
	private MoroActionListener actionListener;
	private View view;
	private MenuItem menuItem;

	/**
	 * The drawable stays null, so getDrawable() tells which constructor was used.
	 */
	public MoroMenuItem(String title, int resId, MoroActionListener actionListener) {
		this.title = title;
		this.resId = resId;
		this.actionListener = actionListener;
	}

	public MoroMenuItem(String title, Drawable drawable, MoroActionListener actionListener) {
		this.title = title;
		this.drawable = drawable;
		this.actionListener = actionListener;
	}

	public String getTitle() {
		return title;
	}

	public int getResId() {
		return resId;
	}

	/**
	 * @return the icon, or null when the item was made with a resource id
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	public MoroActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * @return the custom action view, or null for a plain icon item
	 */
	public View getView() {
		return view;
	}

	/**
	 * Both constructors leave the view null; it is only ever set here.
	 */
	public void setView(View view) {
		this.view = view;
	}

	/**
	 * @return the menu item created for this description, or null before it was added to a menu
	 */
	public MenuItem getMenuItem() {
		return menuItem;
	}

	/**
	 * Until this is called, getMenuItem() returns null.
	 */
	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}
}
