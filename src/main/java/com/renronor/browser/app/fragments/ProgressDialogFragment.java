package com.renronor.browser.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A modal spinner shown while a request runs, with an optional message. It cannot be cancelled by
 * the user; the screen that showed it dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String STATE_TEXT = "text";
    private String text;

    public ProgressDialogFragment() {
        setCancelable(false);
    }

    public void setText(String text) {
        this.text = text;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(text);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(STATE_TEXT);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(text);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TEXT, text);
    }
}
