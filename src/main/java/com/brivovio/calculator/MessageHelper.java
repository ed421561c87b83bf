/*
 * Builds and shows an alert dialog for a message with an optional title. Type 2 adds an OK and
 * Cancel pair whose clicks set static flags in MainActivity; any other type gets a single OK that
 * only closes the dialog.
 */
package com.brivovio.calculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

// shows the app's messages: type 0 with OK, type 2 the delete-all question with OK and Cancel
public class MessageHelper
{
    private final Activity activity;

    public MessageHelper(Activity activity)
    {
        this.activity = activity;
    }

    public void showMessage(String message, String title, int type)
    {
        // Not cancelable, so the back key or a tap outside does not close it, and a type-2 dialog
        // ends through a button that sets a flag.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false);
        // An empty title leaves the dialog without one.
        if (!title.equals(""))
            builder.setTitle(title);
        if (type == 2) {
            // MainActivity's uiHandler waits for one of the answers
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.resetConfirmed = true;
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.resetRequested = true;
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
