/*
 * A list view that draws each row itself at its left edge plus its horizontal translation, with
 * the row's top clamped to zero. A row scrolled partly above the list therefore stays drawn at the
 * top edge. On each measure it passes its measured height to the adapter when that adapter is a
 * TabAdapter.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renronor.browser.app.fragments.browser.adapters.TabAdapter;

public class TabListView extends ListView {

    private Paint mPaint;
    private Rect mRect;
    public TabListView(Context context) {
        super(context);
        setup();
    }

    public TabListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TabListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup(){
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mRect = new Rect();
    }

    @Override
    public boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        // Example: a row whose top is at -40 is drawn at 0, so it sits at the top edge instead of
        // sliding off.
        int top  = child.getTop() > 0 ? child.getTop() : 0;
        int left = child.getLeft() + (int) child.getTranslationX();
        canvas.save();
        // child.draw paints in the child's own coordinates, so the canvas is shifted to the chosen
        // position and restored afterwards. Only this offset and the horizontal translation are
        // applied, not the child's other properties.
        canvas.translate(left, top);
        child.draw(canvas);
        canvas.restore();
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is only available after super.onMeasure, and it is forwarded on every measure
        // pass.
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof TabAdapter) {
            ((TabAdapter) adapter).setListHeight(getMeasuredHeight());
        }
    }
}
