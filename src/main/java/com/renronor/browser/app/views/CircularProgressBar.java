/*
 * Draws a ring-shaped ticket counter: a background circle, a gradient arc, and a count written
 * into a separate TextView that must be attached before the first draw. The state chosen by the
 * public methods decides what onDraw shows. ZERO shows the word NO, IDLE shows a full ring with
 * the stored progress, the opening animation grows the arc while counting up, and the add
 * animation spins the ring while counting from old to new. Setters change fields and request a
 * redraw.
 */
package com.renronor.browser.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.support.helpers.ViewHelper;

import java.util.Locale;
import java.util.Timer;

import timber.log.Timber;

/**
 * Circular progress view that shows a ticket count in an attached text view
 */
public class CircularProgressBar extends ProgressBar {
    /**
     * The shader is built on the first draw, once the height is known, and kept for later draws.
     */
    Shader outerShader;
    private Paint outerPaint;
    private Paint mCirclePaint;
    private Paint mThumbPaint;
    private float strokeWidth;

    private int thumbRadius;

    private RectF rect;

    private TextView number;
    private String mNumberText;

    private int progress;
    private int startColor;
    private int endColor;

    /**
     * Animation position from 0 to 2. In INIT_ANIMATION, 2 means a full ring. In ADD_ANIMATION,
     * values below 1 hold the old count and values from 1 to 2 count up.
     */
    private float percent;
    private Timer initAnimTimer;
    private int oldProgress;

    private State state;

    private enum State {
        IDLE,
        ZERO,
        INIT_ANIMATION,
        ADD_ANIMATION
    }

    public CircularProgressBar(Context context) {
        super(context);
        setup();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    /**
     * All constructors share this setup, which starts in ZERO so the view shows NO until another
     * state is chosen.
     */
    private void setup() {
        startColor = getResources().getColor(R.color.GradientStart);
        endColor = getResources().getColor(R.color.GradientEnd);
        strokeWidth = ViewHelper.dpToPx(getContext(), 1);
        thumbRadius = ViewHelper.dpToPx(getContext(), 6);

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        // The width is cut to whole pixels; for example, a 3 px dp unit gives 16.5, stored as 16.
        outerPaint.setStrokeWidth((int) (5.5 * strokeWidth));
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeCap(Paint.Cap.SQUARE);
        outerPaint.setShader(outerShader);

        mThumbPaint = new Paint();
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setStrokeWidth((int) (1.6 * strokeWidth));
        mThumbPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(getResources().getColor(R.color.GradientEnd));

        // The circle paint copies the thumb paint's antialias, width and cap, then becomes an
        // outline in the background color.
        mCirclePaint = new Paint(mThumbPaint);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(getResources().getColor(R.color.ticket_progress_circle_bg));

        rect = new RectF();

        state = State.ZERO;
    }

    public void attachNumberView(TextView numberView) {
        number = numberView;
    }

    public void setOldProgress(int progress) {
        this.oldProgress = progress;
    }

    /**
     * This sets both ProgressBar's value and the field that onDraw reads; the state is left
     * unchanged.
     */
    public void setProgressForReal(int progress) {
        super.setProgress(progress);
        this.progress = progress;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        int text = -100;
        int paddingBorder = 0;

        int height = getHeight();

        // The rect is inset by one stroke plus the thumb radius, using the height for both sides.
        // For example, height 300, stroke 3 and thumb 18 give 21..279.
        paddingBorder = (int) (strokeWidth + thumbRadius);
        rect.set(paddingBorder, paddingBorder, height - paddingBorder, height - paddingBorder);
        if (outerShader == null) {
            outerShader = new SweepGradient(height / 3, height / 2 - 5 * 2, startColor, endColor);
            outerPaint.setShader(outerShader);
        }

        // background circle
        canvas.drawArc(rect, 0, 360, false, mCirclePaint);

        // progress arc
        switch (state) {
            case IDLE:
                text = this.progress;
                // The canvas turns 84 degrees counter-clockwise about the ring's center, so the
                // arc starts near the top; the matching rotation afterwards restores it.
                canvas.rotate(-84, rect.centerX(), rect.centerY());
                canvas.drawArc(rect, 0, 360, false, outerPaint);
                canvas.rotate(84, rect.centerX(), rect.centerY());
                break;
            case ZERO:
                text = 0;
                canvas.rotate(-84, rect.centerX(), rect.centerY());
                canvas.drawArc(rect, 0, 0, false, outerPaint);
                canvas.rotate(84, rect.centerX(), rect.centerY());
                break;
            case INIT_ANIMATION:
                // For example, with progress 40, percent 1 shows 20 and a half ring, and percent 2
                // shows 40 and a full ring.
                text = (int) (percent / 2 * this.progress);
                canvas.rotate(-84, rect.centerX(), rect.centerY());
                canvas.drawArc(rect, 0, 180 * percent, false, outerPaint);
                canvas.rotate(84, rect.centerX(), rect.centerY());
                break;
            case ADD_ANIMATION:
                // With old 10, new 30 and percent 1.5, the count is 10 + (int)(0.5 * 20) = 20.
                if (percent < 1) {
                    text = oldProgress;
                } else {
                    text = oldProgress + (int) ((percent - 1) * (progress - oldProgress));
                }
                Timber.v("ADD_ANIMATION " + percent);
                // The ring turns 180 degrees per unit of percent, so 0 to 2 is one whole turn.
                canvas.rotate(-84 + 180 * percent, rect.centerX(), rect.centerY());
                canvas.drawArc(rect, 0, 360, false, outerPaint);
                canvas.rotate(84 - 180 * percent, rect.centerX(), rect.centerY());
                break;

        }

        if (state == State.ZERO) {
            mNumberText = "NO";
        } else {
            mNumberText = String.format(Locale.ENGLISH, "%d", text);
        }
        // The count is written on every draw, so a number view must be attached before the first
        // draw.
        number.setText(mNumberText);
    }

    /**
     * Cancels a timer if one is held and switches to showing the stored progress; no redraw is
     * requested here.
     */
    public void stopStartAnimation() {
        if (initAnimTimer != null) {
            initAnimTimer.cancel();
            initAnimTimer.purge();
            initAnimTimer = null;
        }
        state = State.IDLE;
    }

    public void setInitAnimation() {
        state = State.INIT_ANIMATION;
        ValueAnimator anim = new ValueAnimator();
        // percent runs from 0 to 2 over 600 ms with a redraw on each frame, and ends on a full
        // ring showing the progress.
        anim.setFloatValues(0f, 2f);
        anim.setDuration(600);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                percent = (float) animation.getAnimatedValue();
                CircularProgressBar.this.postInvalidate();
            }
        });
        anim.start();
    }

    public void setInitAnimation(float percent) {
        state = State.INIT_ANIMATION;
        this.percent = percent;
        postInvalidate();
    }

    /**
     * Set oldProgress and the new progress first, since onDraw counts between them.
     */
    public void setPercent(float percent) {
        state = State.ADD_ANIMATION;
        this.percent = percent;
        postInvalidate();
    }

    public void showNoTickets() {
        state = State.ZERO;
        postInvalidate();
    }

    public void showValue() {
        state = State.IDLE;
        postInvalidate();
    }

}
