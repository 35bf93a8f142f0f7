// Stand-in for WaitingDots' pl.tajchert.sample.DotsTextView (not served): three dots that jump in turn
// while playing. As in the library, a view inflated from a layout starts playing.
package pl.tajchert.sample;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class DotsTextView extends TextView {

    private static final long STEP_MS = 250;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isPlaying;
    private int jumping = -1;

    /**
     * Each 250 ms step raises one dot as superscript, and every fourth step leaves all three
     * level; the library instead animates each dot's jump.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            jumping = (jumping + 1) % 4;
            draw();
            handler.postDelayed(this, STEP_MS);
        }
    };

    public DotsTextView(Context context) {
        super(context);
        draw();
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        draw();
        if (!isInEditMode()) start();
    }

    private void draw() {
        SpannableString dots = new SpannableString("...");
        if (jumping >= 0 && jumping < 3) {
            dots.setSpan(new SuperscriptSpan(), jumping, jumping + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(dots, BufferType.SPANNABLE);
    }

    public void start() {
        handler.removeCallbacks(step);
        isPlaying = true;
        handler.post(step);
    }

    public void stop() {
        isPlaying = false;
        handler.removeCallbacks(step);
        jumping = -1;
        draw();
    }

    // Shows all three dots at rest.
    public void show() {
        if (!isPlaying) {
            jumping = -1;
            draw();
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
