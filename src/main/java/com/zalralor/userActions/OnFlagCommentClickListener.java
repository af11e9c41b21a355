/*
 * Flags a comment after asking the user to confirm. execute, with or without an id, first checks
 * the network and then stores the id and shows a yes/no dialog. Yes starts a worker thread that
 * sends a GET to the flag URL for that comment and then posts a toast through the handler.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

public class OnFlagCommentClickListener extends MoroActionListener {

  public static final String TAG = OnFlagCommentClickListener.class.getName();

  private static final int DIALOG_CONFIRM = 1;
  
  private String commentId;

  public OnFlagCommentClickListener(String commentId) {
    this.commentId = commentId;
  }

  @Override
  public void execute() {
    // Uses the id given to the constructor.
    execute(commentId);
  }

  /**
   * Lets one listener flag different comments, for example from a list, by passing the id per
   * call.
   */
  public void execute(String listCommentId) {
    if (!Utils.isNetworkUp()) {
      MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
    } else {
      // Stored before the dialog opens because flagComment reads the field later on the worker
      // thread.
      commentId = listCommentId;
      // Builds a new dialog on every call rather than reusing the one in dialogs.
      createDialog(DIALOG_CONFIRM).show();
    }
  }

  /**
   * Only DIALOG_CONFIRM builds a dialog; any other id stores and returns null.
   */
  public Dialog createDialog(int id) {
    Dialog dialog = null;
    switch (id) {

      case DIALOG_CONFIRM:
        dialog = new AlertDialog.Builder(AppContext.currentActivity())
            .setMessage(R.string.flag_message).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    flagComment();
                  }
                }).setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                  }
                }).create();
        break;
    }
    dialogs.put(id, dialog);
    return dialog;
  }
  
  private void flagComment() {
    ThreadFactory.newThread(new Runnable() {

      @Override
      public void run() {
        String url = confMan.getFlagCommentUrl(commentId);

        HttpClient httpClient = HttpClient.getInstance(AppContext.get());
        // The response body is not read.
        httpClient.makeHttpGetRequestGetString(url);
        // Posted once the GET returns, with no check of what it returned.
        handler.post(commentFlagged);
      }
    }, StringHelper.build(TAG, "->", "flagComment()")).start();
  }
  
  private Runnable commentFlagged = new Runnable() {
    
    @Override
    public void run() {
      MoroToast.makeText(R.string.comment_flagged, Toast.LENGTH_SHORT, 215132);
    }
  };
}
