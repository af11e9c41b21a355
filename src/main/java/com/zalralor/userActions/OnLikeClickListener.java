/*
 * Sends a like for an item and updates an on-screen count. A click, on a view or on a menu item's
 * action view, first finds the count text and progress bar, saves the shown count and swaps the
 * count for the spinner. execute then restores the count when offline. When liked is empty or "1",
 * it posts share after 500 ms with no request. Otherwise saveLike POSTs on a worker thread, and on
 * "true" it raises the count, marks the item liked and posts likeReady. response, likes and liked
 * are written on the worker thread and read by the handler runnables.
 */
package com.zalralor.userActions;

import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OnLikeClickListener extends MoroActionListener {

  public static final String TAG = OnLikeClickListener.class.getName();

  private String itemId;
  private String controller;
  private String response;
  private ProgressBar likeProgressBar;
  private TextView likeCount;

  private String likes;
  private String liked;
  
  public OnLikeClickListener(String itemId, String controller, OnUserActionLiked likeCallback) {

    this.itemId = itemId;
    this.controller = controller;
    this.itemId = itemId;
    this.callback = likeCallback;
  }

  @Override
  public void onClick(View v) {
    getView(v);
    super.onClick(v);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    getView(item.getActionView());
    return super.onMenuItemClick(item);
  }

  /**
   * The view must contain count_progress_bar and count, because the later steps use both without
   * null checks.
   */
  private void getView(View view) {
    likeProgressBar = (ProgressBar) view.findViewById(R.id.count_progress_bar);
    likeCount = (TextView) view.findViewById(R.id.count);
    likes = likeCount.getText().toString();
    likeProgressBar.setVisibility(View.VISIBLE);
    likeCount.setVisibility(View.GONE);
  }

  @Override
  public void execute() {

    if (!Utils.isNetworkUp()) {
      MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
      likeProgressBar.setVisibility(View.GONE);
      likeCount.setVisibility(View.VISIBLE);
    } else {
      // Empty or "1" skips the request. share then restores the count after 500 ms and hands the
      // callback the current response, which stays null until a saveLike request has run.
      if (Utils.isEmpty(liked) || "1".equals(liked)) {
        handler.postDelayed(share, 500);
      } else {
        saveLike();
      }
    }
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }
  
  /**
   * The caller sets this. "1" makes execute skip the request, and any other non-empty value lets
   * it send one.
   */
  public void setLiked(String liked) {
    this.liked = liked;
  }

  private void saveLike() {

    ThreadFactory.newThread(new Runnable() {

      @Override
      public void run() {

        String dataSource = confMan.getLikeUrl("add", itemId, controller);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("guid", itemId));
        params.add(new BasicNameValuePair("controller", controller));

        HttpClient httpClient = HttpClient.getInstance(AppContext.get());
        response = httpClient.postRequest(dataSource, params);

        // Only the exact text "true" counts as success, so any other reply leaves the count as it
        // was.
        if (!Utils.isEmpty(response) && "true".equals(response)) {
          
          if (!Utils.isEmpty(likes)) {
            // The shown text is inflated to a plain number, increased and formatted again. For
            // example, if likes inflates to "41", likeTot is 42 and formatCount receives "42".
            int likeTot = Integer.parseInt(StringHelper.inflateFormattedCount(likes)) + 1;
            likes = StringHelper.formatCount(Integer.toString(likeTot));
          } else {
            // An empty count is treated as zero likes, so the first like shows "1".
            likes = "1";
          }
          // Marks the item liked so that the next execute skips the request.
          liked = "1";
          handler.post(likeReady);
        }
        // Posted once the request has finished, so share hands the callback this response.
        handler.post(share);
      }
    }, StringHelper.build(TAG, "->", "saveLike()")).start();
  }

  /**
   * Ends every path out of execute except the offline one by hiding the spinner and showing the
   * count again.
   */
  private Runnable share = new Runnable() {
    
    @Override
    public void run() {
      likeProgressBar.setVisibility(View.GONE);
      likeCount.setVisibility(View.VISIBLE);
      if (callback != null) {
        ((OnUserActionLiked) callback).onLikedSuccess(response);
      }
    }
  };
  
  /**
   * Shows the updated count. It is posted before share, so the new number is in place when the
   * count becomes visible.
   */
  private Runnable likeReady = new Runnable() {
    
    @Override
    public void run() {
      likeCount.setText(likes);
    }
  };
}
