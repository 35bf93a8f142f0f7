/*
 * Copies plain text to the system clipboard and confirms with a short toast; it holds no state, so
 * any instance works.
 */
package com.renronor.browser.app.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.renronor.browser.app.R;

/**
 * Puts text on the system clipboard and tells the user.
 */
public class CustomClipboardManager {

    public void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is also used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();
    }
}
