/*
 * Draws a countdown to a stored end time as four rings, each with a number and a unit label for
 * days, hours, minutes and seconds. They sit over a background drawable scaled to the view width
 * and darkened by a black overlay. While attached to a window, a java.util.Timer calls
 * postInvalidate once a second. Each onDraw then works out the remaining seconds again from
 * mEndTime and the current UTC time, both for the ring sweeps in getCircleAngle and for the
 * numbers in getNumberText. setDrawEndTime only stores the target, and the next tick shows it.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.support.Utils;
import com.renronor.browser.app.support.events.dashboard.OnTimerHasZeroSeconds;
import com.renronor.browser.app.support.helpers.ViewHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends Button {

    private enum State {
        EXPANDED, EXPANDING, CONTRACTING, CONTRACTED
    }

    private Drawable mDrawBitmap;
    private Paint mLinePaint;
    private Paint mArrowPaint;
    private Paint mTextPaint;
    private Paint mNumberPaint;
    private RectF mRect;
    private float mStrokeWidth;
    private float mGreyLineStrokeWidth;
    private int mCountdownHeight;
    private int mCountdownMarginTop;
    private int mImageHeight;

    private Rect mTicketsTextRect;
    private Rect mNumberTextRect;

    private Paint mLineBgPaint;
    private int mProgress;
    Shader mOuterShader;
    private long mEndTime;
    private String mNumberText;
    /**
     * Thirty days in seconds (2,592,000), the full-circle span of the day ring: with 15 days left
     * the sweep is 180 degrees, and past 30 days it goes over 360, which drawArc draws as a full
     * circle.
     */
    private int mTotalDrawDuration = 30*24*3600;//sec
    private int mCountdownLeftMargin;
    private boolean mIsEnterDrawEnabled = true;
    private State mState;
    private boolean mIsAttachedToWindow;

    private Timer mCountdownTimer;
    private Paint mOverlayPaint;

    public TimerView(Context context) {
        super(context);
        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        mStrokeWidth = ViewHelper.dpToPx(getContext(),2);
        mGreyLineStrokeWidth = ViewHelper.dpToPx(getContext(),1);
        mCountdownHeight = ViewHelper.dpToPx(getContext(), 60);

        // -1 marks the height as not yet computed; the first onDraw sets it from the view width,
        // and it is then kept.
        mImageHeight = -1;
        mCountdownMarginTop = ViewHelper.dpToPx(getContext(), 7);
        mCountdownLeftMargin = ViewHelper.dpToPx(getContext(), 20);

        // Ring radius is half the countdown height less one stroke width, e.g. 60dp gives 30dp -
        // 2dp = 28dp; the gradient centre matches a ring's centre in the translated canvas used
        // for each ring.
        int smallSize = (int)(mCountdownHeight/2 - mStrokeWidth);
        float y = mCountdownHeight / 2 + mCountdownMarginTop;
        mOuterShader = new SweepGradient(smallSize, y, getResources().getColor(R.color.GradientStart), getResources().getColor(R.color.GradientEnd));

        mOverlayPaint = new Paint();
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setColor(Color.BLACK);
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mOverlayPaint.setAlpha(getResources().getInteger(R.integer.timer_overlay_alpha));

        mLineBgPaint = new Paint();
        mLineBgPaint.setAntiAlias(true);
        mLineBgPaint.setStrokeWidth(mGreyLineStrokeWidth);
        mLineBgPaint.setStyle(Paint.Style.STROKE);
        mLineBgPaint.setAlpha(255);
        mLineBgPaint.setColor(getResources().getColor(R.color.ticket_progress_circle_bg));

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        // The progress stroke is twice the base width (4dp), drawn over the 1dp background circle.
        mLinePaint.setStrokeWidth(mStrokeWidth*2);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAlpha(255);
        mLinePaint.setShader(mOuterShader);

        mArrowPaint = new Paint();
        mArrowPaint.setAntiAlias(true);
        mArrowPaint.setStrokeWidth(mStrokeWidth);
        mArrowPaint.setStyle(Paint.Style.STROKE);
        mArrowPaint.setAlpha(255);
        mArrowPaint.setColor(Color.WHITE);

        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(ViewHelper.dpToPx(getContext(), 10));
        mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/helveticaneuelight.ttf"));

        mNumberPaint = new Paint(mTextPaint);
        mNumberPaint.setColor(Color.WHITE);
        mNumberPaint.setTextSize(ViewHelper.dpToPx(getContext(), 20));
        mNumberPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mNumberPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/helveticaneue-condensedbold.ttf"));

        mRect = new RectF();
        mTicketsTextRect = new Rect();
        mNumberTextRect = new Rect();

        mState = State.EXPANDED;

        mDrawBitmap = getResources().getDrawable(R.drawable.timer_back_dark);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // startTimer cancels any earlier timer first, so attaching again leaves only one running.
        startTimer();
        mIsAttachedToWindow = true;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer thread so it no longer schedules redraws for a view that is off screen.
        stopTimer();
        mIsAttachedToWindow = false;
    }


    public void setDrawEndTime(long endTimeMillis) {
        mEndTime = endTimeMillis;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        int x = 0;

        int width = this.getWidth();
        if (mImageHeight < 0) {
            // Drawable height scaled to the view width, less the countdown height; e.g. a 400x300
            // drawable in an 800px view gives 600px minus mCountdownHeight.
            mImageHeight = mDrawBitmap.getIntrinsicHeight() * width / mDrawBitmap.getIntrinsicWidth() - mCountdownHeight;
        }

        // The bounds span mCountdownHeight + mImageHeight with the top at -(mImageHeight -
        // 2*marginTop)/2. Their midpoint works out to marginTop + countdownHeight/2, so the image
        // is centred on the rings' line.
        int startMargin = -(mImageHeight-mCountdownMarginTop*2)/2;
        mDrawBitmap.setBounds(0, startMargin, width, mCountdownHeight + startMargin + mImageHeight);
        mDrawBitmap.draw(canvas);
        // Black fill with the resource alpha over the same bounds, darkening the image under the
        // rings and text.
        canvas.drawRect(mDrawBitmap.getBounds(), mOverlayPaint);

        int smallSize = (int)(mCountdownHeight/2 - mStrokeWidth);
        // Step between ring left edges, chosen so the first ring starts at the left margin and the
        // fourth ends at the right one; e.g. width 400, margin 20, radius 28 gives (400-40-56)/3 =
        // 101.
        int paddingBetweenMinuteCircle = (width - mCountdownLeftMargin*2- smallSize*2)/3;
        float y = mCountdownHeight / 2 + mCountdownMarginTop;

        // Ring bounds in local coordinates, left edge at 0, because the canvas is translated to
        // each ring before drawing.
        mRect.set(0,  y - smallSize, smallSize * 2, smallSize + y);

        //outer arc
        canvas.translate(mCountdownLeftMargin + x,0);

        // Each pass draws one ring and moves right by one step; after four passes the canvas is
        // shifted back by the margin plus four steps, so the text loop uses view coordinates.
        for (int i = 0; i < 4; i++) {

            canvas.drawCircle(smallSize, y, smallSize, mLineBgPaint);
            // Rotating -90 degrees about the ring centre makes sweep 0 start at twelve o'clock
            // instead of three; the matching +90 must come before the next translate, or later
            // rings would be offset.
            canvas.rotate(-90.f, smallSize, mCountdownHeight / 2 + mCountdownMarginTop);
            canvas.drawArc(mRect, 0, getCircleAngle(i), false, mLinePaint);
            canvas.rotate(90.f, smallSize, mCountdownHeight / 2 + mCountdownMarginTop);
            canvas.translate(paddingBetweenMinuteCircle,0);
        }
        //end of outer arc
        canvas.translate(-mCountdownLeftMargin - paddingBetweenMinuteCircle*4 - x,0);

        //draw text
        for (int i = 0; i < 4; i++) {
            mNumberText = getNumberText(i);
            String sText = getUnitText(i);

            mTextPaint.getTextBounds(sText, 0, sText.length(), mTicketsTextRect);
            mNumberPaint.getTextBounds(mNumberText, 0, mNumberText.length(), mNumberTextRect);

            // Ring centre in view coordinates; the number and label are centred on it using their
            // measured bounds.
            int centerX = mCountdownLeftMargin + paddingBetweenMinuteCircle * i + x + smallSize;

            // The label baseline sits 1.9 label-heights below the ring centre line, and the
            // number's baseline sits on that line.
            canvas.drawText(sText, centerX - mTicketsTextRect.width() / 2, mCountdownHeight/2 + mCountdownMarginTop +mTicketsTextRect.height()*19/10, mTextPaint);
            canvas.drawText(mNumberText, centerX - mNumberTextRect.width() / 2, mCountdownHeight/2 + mCountdownMarginTop, mNumberPaint);
        }
    }

    private int getCircleAngle(int position) {
        int sweep = 0;
        // Remaining whole seconds, clamped to 0 once the end time has passed, or while mEndTime is
        // still its default 0.
        long currSecond = (mEndTime - Utils.getNowTimeInUTC()) / 1_000;
        if (currSecond < 0){currSecond = 0;}

        switch (position) {
            case 0:
                // currSecond is long, so the product with 360 is computed before the integer
                // division.
                sweep = (int) (currSecond * 360 / mTotalDrawDuration);
                break;
            case 1: {
                // Hours, minutes and seconds wrap at 24, 60 and 60. E.g. 90061 s (1d 1h 1m 1s)
                // gives 1 hour = 15 degrees, 1 minute = 6 degrees and 1 second = 6 degrees.
                long hours = (currSecond / 3600) % 24;
                sweep = (int) (hours*360f / 24);
                break;
            }
            case 2: {
                long minutes = (currSecond / 60) % 60;
                sweep = (int) (minutes*360f / 60);
                break;
            }
            case 3: {
                long seconds = currSecond % 60;
                sweep = (int) (seconds*360f / 60);
                break;
            }
        }
        return sweep;
    }

    private String getNumberText(int position) {
        String sText = "";
        long currSecond = (mEndTime - Utils.getNowTimeInUTC()) / 1_000;
        if (currSecond < 0){currSecond = 0;}
        // Posts on the app bus each time this runs at zero, so once per ring on every redraw after
        // the end time.
        if (currSecond == 0) {
            App.getBus().post(new OnTimerHasZeroSeconds());
        }

        switch (position) {
            case 0: {
                // Days do not wrap, so the value can go past 30 even though the ring is full.
                long days = currSecond/24/3600;
                sText = String.valueOf(days);
                break;
            }
            case 1: {
                long hours = (currSecond / 3600) % 24;
                sText = String.valueOf(hours);
                break;
            }
            case 2: {
                long minutes = (currSecond / 60) % 60;
                sText = String.valueOf(minutes);
                break;
            }
            case 3: {
                long seconds = currSecond % 60;
                sText = String.valueOf(seconds);
                break;
            }
        }
        return sText;
    }

    /**
     * Unit labels come from string resources; any position outside 0-3 yields an empty string.
     */
    private String getUnitText(int position) {
        String sText = "";
        switch (position) {
            case 0: {
                sText = getResources().getString(R.string.days);
                break;
            }
            case 1: {
                sText = getResources().getString(R.string.hours);
                break;
            }
            case 2: {
                sText = getResources().getString(R.string.minutes);
                break;
            }
            case 3: {
                sText = getResources().getString(R.string.seconds);
                break;
            }
        }
        return sText;
    }

    public void startTimer() {
        stopTimer();
        mCountdownTimer = new Timer();
        // First run fires at once, then every 1000 ms on the Timer's own background thread.
        mCountdownTimer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 1000);

    }

    public void stopTimer() {
        if (mCountdownTimer != null) {
            // cancel ends the thread, purge drops the cancelled task, and clearing the field means
            // repeated calls do nothing.
            mCountdownTimer.cancel();
            mCountdownTimer.purge();
            mCountdownTimer = null;
        }
    }

    private class CountdownTimerTask extends TimerTask {

        @Override
        public void run() {
            // run executes on the Timer thread, so the redraw is queued to the UI thread through
            // postInvalidate instead of invalidate.
            postInvalidate();
        }
    }

}
