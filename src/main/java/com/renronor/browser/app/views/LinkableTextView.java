/*
 * Pairs a TextView with a shared movement method that checks each touch against the text's
 * clickable spans. onTouchEvent clears a flag, lets TextView run the movement method and returns
 * the flag, which is set only when the touch fell on a link. URL taps are first offered to a
 * listener held by the shared instance.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose links are handled by {@link LocalLinkMovementMethod}. Only a touch on a link
 * is taken; any other touch goes on to the parent, so a list row holding this view still gets
 * its clicks.
 */
public class LinkableTextView extends TextView {

    public interface OnUrlSelectedListener {
        /**
         * @return true when the url was handled; otherwise the link opens as usual
         */
        boolean dispatchUrlSelected(String url);
    }

    /**
     * Written by LocalLinkMovementMethod during super.onTouchEvent, and valid only for the event
     * being handled.
     */
    private boolean linkHit;

    public LinkableTextView(Context context) {
        super(context);
        init();
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMovementMethod(LocalLinkMovementMethod.getInstance());
        // These calls come after setMovementMethod, which turns focusable and clickable on, so the
        // view does not consume touches that miss a link.
        setFocusable(false);
        setClickable(false);
        setLongClickable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkHit = false;
        // The result of super is ignored and only linkHit decides, so a down outside a link
        // returns false and the rest of that gesture goes elsewhere.
        super.onTouchEvent(event);
        return linkHit;
    }

    /**
     * Opens a tapped link through the listener set on the single instance, or as a plain link
     * when there is none or it declines the url.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {

        /**
         * One instance serves every view, so the listener set last applies to all of them.
         */
        private static LocalLinkMovementMethod instance;
        private OnUrlSelectedListener onUrlSelectedListener;

        public static LocalLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new LocalLinkMovementMethod();
            }
            return instance;
        }

        public void setOnUrlSelectedListener(OnUrlSelectedListener listener) {
            onUrlSelectedListener = listener;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                // Moves and other actions only feed Touch, which handles scrolling of the text.
                return Touch.onTouchEvent(widget, buffer, event);
            }
            // Converts the touch point into layout coordinates by removing the padding and adding
            // the current scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // The character offset nearest x on the touched line; spans covering it are the
            // candidates.
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length == 0) {
                // With no link under the finger, any highlight is cleared and linkHit stays unset.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // When spans overlap, the first one returned wins.
            ClickableSpan link = links[0];
            if (action == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
                // Only a URLSpan is offered to the listener; any other clickable span, or a URL
                // the listener declines, runs its own onClick.
                if (!(link instanceof URLSpan) || onUrlSelectedListener == null
                        || !onUrlSelectedListener.dispatchUrlSelected(((URLSpan) link).getURL())) {
                    link.onClick(widget);
                }
            } else {
                // On down the link's range is selected, which keeps it highlighted until the up
                // clears it.
                Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
            }
            // Other TextViews using this instance get only the true return value.
            if (widget instanceof LinkableTextView) {
                ((LinkableTextView) widget).linkHit = true;
            }
            return true;
        }
    }
}
