/*
 * Static builders for support-library AlertDialogs. Each returns a created dialog that the caller
 * still has to show, and button and item listeners go straight to the builder. A null button
 * listener makes the button only dismiss the dialog.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * Builds the app's simple dialogs; the caller shows them.
 */
public class DialogHelper {

    public static AlertDialog buildOkDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * OK runs onOk; Cancel only closes the dialog.
     */
    public static AlertDialog buildOkCancelDialog(Context context, @StringRes int message, DialogInterface.OnClickListener onOk) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The listener gets the index of the tapped item.
     */
    public static AlertDialog buildListDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
        // Choosing an item runs the listener and then dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .create();
    }
}
