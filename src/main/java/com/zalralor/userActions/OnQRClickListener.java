/*
 * Opens the QRLaunch screen from the current activity, using the application context to build the
 * intent.
 */
package com.zalralor.userActions;

import android.content.Intent;

import com.zalralor.app_553.QRLaunch;
import com.zalralor.helpers.AppContext;

public class OnQRClickListener extends MoroActionListener {

  @Override
  public void execute() {
    Intent intent = new Intent(AppContext.get(), QRLaunch.class);
    AppContext.currentActivity().startActivity(intent);
    
  }

}
