/*
 * A linear layout that draws its children in reverse order, so earlier children sit on top, and
 * draws a selected child last so it lies above all the others.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TabLinearLayout extends LinearLayout {
    /**
     * -1 means no selection, and plain index order is used.
     */
    protected int mSelectedChild = -1;

    public TabLinearLayout(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public TabLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public TabLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setSelectedChildIndex(int idx) {
        mSelectedChild = idx;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (mSelectedChild != -1) {
            if (childCount - i - 1 > mSelectedChild) {
                return childCount - i - 1; // as normal
            } else if (i == childCount - 1) {
                return mSelectedChild;
            } else {
                return childCount - i - 2; // first and selected at last
            }
        } else
            return i;
    }
}
