package com.velrivo.mypaidapps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Warning dialogs that may be asked for from any thread; they are built and shown on the UI
 * thread.
 */
public class Popup {

    public static void warning(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A warning ends whatever the busy indicator was showing.
                activity.setProgressBarIndeterminateVisibility(false);

                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
