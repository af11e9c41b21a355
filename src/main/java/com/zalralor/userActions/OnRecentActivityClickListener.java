/*
 * Opens the RecentActivity screen, building the intent with the application context and starting
 * it from the current activity.
 */
package com.zalralor.userActions;

import android.content.Intent;

import com.zalralor.app_553.RecentActivity;
import com.zalralor.helpers.AppContext;

public class OnRecentActivityClickListener extends MoroActionListener {

  @Override
  public void execute() {
    Intent intent = new Intent(AppContext.get(), RecentActivity.class);
    AppContext.currentActivity().startActivity(intent);
    
  }

}
