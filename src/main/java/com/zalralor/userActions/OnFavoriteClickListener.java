/*
 * Toggles an item's favorite state on the server and mirrors it in a local boolean preference and
 * the menu icon. execute checks the network, then reads the preference under favKey to choose
 * between removing and adding. Each choice sends a POST on a new worker thread. On a non-empty
 * response it posts saved or deleted through the handler, which flip the preference, swap the icon
 * and show a toast. The menu item has to be captured by onMenuItemClick before either runnable
 * runs, since both set its icon.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.MenuItem;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OnFavoriteClickListener extends MoroActionListener {

  public static final String TAG = OnFavoriteClickListener.class.getName();
  
  private static final int DIALOG_CONFIRM_SAVE_FAVORITE = 1;
  
  private String itemId;
  private String controller;
  /**
   * Preference key for this item's favorite state. It is built from the same parts in the same
   * order here and in setItemId, so it must be rebuilt whenever itemId changes or the toggle would
   * read another item's state.
   */
  private String favKey;
  private MenuItem menuItem;
    
  public OnFavoriteClickListener(String itemId, String controller, OnUserActionFavorite callback) {
    this.callback = callback;
    this.itemId = itemId;
    this.controller = controller;
    favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
  }
  
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Kept so saved and deleted can change this item's icon after the request finishes.
    menuItem = item;
    return super.onMenuItemClick(item);
  }
  
  @Override
  public void execute() {
    if (!Utils.isNetworkUp()) {
      MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
    } else {
      // True means the item is already a favorite, so this click removes it; any other value adds
      // it.
      if (prefMan.getBooleanPreference(favKey)) {
        deleteFavorite();
      } else {
        saveFavorite();
      }
    }
  }
  
  /**
   * Builds the save confirmation for DIALOG_CONFIRM_SAVE_FAVORITE: yes dismisses and then saves,
   * while no only dismisses. Any other id leaves dialog null, and that null is still stored and
   * returned.
   */
  public Dialog createDialog(int id) {
    Dialog dialog = null;
    switch (id) {

      case DIALOG_CONFIRM_SAVE_FAVORITE:

        dialog = new AlertDialog.Builder(AppContext.currentActivity())
            .setIcon(R.drawable.icon)
            .setTitle(R.string.save_favorite_dialog_title)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dismissDialog(DIALOG_CONFIRM_SAVE_FAVORITE);
                    saveFavorite();
                  }
                }
            )
            .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dismissDialog(DIALOG_CONFIRM_SAVE_FAVORITE);
                  }
                }
            )
            .setMessage(AppContext.get().getString(R.string.save_favorite_dialog_text))
            .create();
        break;

    }
    // Records the dialog under its id in the dialogs map shared with the base class.
    dialogs.put(id, dialog);
    return dialog;
  }
  
  /**
   * Rebinds the listener to another item and recomputes favKey, so the next execute reads and
   * writes that item's state.
   */
  public void setItemId(String itemId) {
    this.itemId = itemId;
    favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
  }
  
  private void saveFavorite() {
    
    ThreadFactory.newThread(new Runnable() {

      @Override
      public void run() {
        
        // The config manager supplies the "add" endpoint for this item, and the body repeats the
        // item id and controller as guid and controller.
        String dataSource = confMan.getFavoritesUrl("add", itemId);
        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("guid", itemId));
        params.add(new BasicNameValuePair("controller", controller));
        
        HttpClient httpClient = HttpClient.getInstance(AppContext.get());
        // Blocking POST, which is why saving runs on its own thread rather than the caller's.
        String response = httpClient.postRequest(dataSource, params);

        // Posted only when a response came back (postRequest gives "" when the request fails), so
        // the item is not marked favorite then. The callback runs on this worker thread, not the UI
        // thread.
        if (!Utils.isEmpty(response)) {
          handler.post(saved);
          if (callback != null) {
            ((OnUserActionFavorite) callback).onFavoriteSuccess(response);
          }
        }
      }
    }, StringHelper.build(TAG, "->", "saveFavorite()")).start();
  }
  
  private void deleteFavorite() {
    
    ThreadFactory.newThread(new Runnable() {

      @Override
      public void run() {
        
        // Same request as saveFavorite, but with the "remove" endpoint.
        String dataSource = confMan.getFavoritesUrl("remove", itemId);
        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("guid", itemId));
        params.add(new BasicNameValuePair("controller", controller));
        
        HttpClient httpClient = HttpClient.getInstance(AppContext.get());
        String response = httpClient.postRequest(dataSource, params);
        
        // An empty response leaves the preference and icon unchanged, so the item still shows as a
        // favorite.
        if (!Utils.isEmpty(response)) {
          handler.post(deleted);
          if (callback != null) {
            ((OnUserActionFavorite) callback).onFavoriteSuccess(response);
          }
        }
      }
    }, StringHelper.build(TAG, "->", "saveFavorite()")).start();
  }
  
  /**
   * Posted through the handler after a successful add. It records the favorite and shows the
   * tinted icon so the next click takes the delete branch.
   */
  private Runnable saved = new Runnable() {
    
    @Override
    public void run() {
      prefMan.setBooleanPreference(favKey, true);
      menuItem.setIcon(ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true));
      MoroToast.makeText(R.string.favorite_added, Toast.LENGTH_SHORT, 215132);
    }
  };
  
  private Runnable deleted = new Runnable() {
    
    @Override
    public void run() {
      // Clearing the flag makes the next execute add the item again, and the plain icon replaces
      // the tinted one.
      prefMan.setBooleanPreference(favKey, false);
      menuItem.setIcon(R.drawable.ab_favorite_icon);
      MoroToast.makeText(R.string.favorite_removed, Toast.LENGTH_SHORT, 215132);
    }
  };
}
