/*
 * Relative layout holding a title bar and an ExtendedWebView, found by ID once inflation is done,
 * with the title bar's height cached on each measure pass.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renronor.browser.app.R;

public class HeaderWebViewWrapper extends RelativeLayout {

    private enum ScrollState {
        STATE_ONSCREEN,
        STATE_OFFSCREEN,
        STATE_RETURNING
    }

    private View titleBar;
    private ExtendedWebView webView;
    private int titleBarHeight;
    private int titleBarOffset;
    private ScrollState headerState = ScrollState.STATE_ONSCREEN;
    private boolean isWebViewResized = false;
    private float lastMovedPosition;
    private boolean isFloatingEnabled = true;

    public HeaderWebViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeaderWebViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderWebViewWrapper(Context context) {
        super(context);
    }

    public void setFloatingEnabled(boolean isFloatingEnabled) {
        this.isFloatingEnabled = isFloatingEnabled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cast assumes the child with this ID is an ExtendedWebView.
        webView = (ExtendedWebView) findViewById(R.id.webView);
        titleBar = findViewById(R.id.lay_header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reads the height from the last layout pass, so it is 0 until the title bar has been laid
        // out. titleBar must be non-null here.
        titleBarHeight = titleBar.getHeight();
    }

    public void setTitleBar(View titleBar) {
        this.titleBar = titleBar;
        // Inserting at index 0 draws the bar beneath later children. Only the reference is
        // replaced; a bar found by onFinishInflate stays in the layout.
        addView(this.titleBar, 0);
    }

    /**
     * Returned as a plain WebView, so callers need a cast to reach the extended methods.
     */
    public WebView getWebView() {
        return webView;
    }
}
