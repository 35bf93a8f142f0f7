/*
 * Leading-margin span that reports a fixed margin and a fixed line count to the text layout and
 * draws nothing in the margin.
 */
package com.renronor.browser.app.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first given number of lines of a paragraph by a margin, leaving room for a picture
 * beside them; the lines after those use the full width.
 */
public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

    private final int lines;
    private final int margin;

    public MyLeadingMarginSpan2(int lines, int margin) {
        this.lines = lines;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The layout passes first as true for the lines counted by getLeadingMarginLineCount, so 3
        // lines with a margin of 120 indent three lines by 120px.
        return first ? margin : 0;
    }

    /**
     * Left empty: the margin stays blank for whatever is drawn beside the text.
     */
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }
}
