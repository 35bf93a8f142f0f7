/*
 * A progress dialog whose content is replaced by the progressbar layout on its first show; later
 * shows keep that view.
 */
package com.renronor.browser.app.views;

import android.app.ProgressDialog;
import android.content.Context;

import com.renronor.browser.app.R;

public class SpinnerProgressDialog extends ProgressDialog {
    private boolean isSet;

    public SpinnerProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // The custom content is set after super.show, once the dialog has built its own layout, so
        // that it replaces that layout.
        super.show();
        if(!isSet) {
            setContentView(R.layout.progressbar);
            isSet = true;
        }
    }
}
