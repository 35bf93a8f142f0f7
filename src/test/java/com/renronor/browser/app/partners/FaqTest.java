/*
 * Robolectric test of the club FAQ. It opens the FAQ from the menu, expands the seventh question
 * and taps the contact link in its answer by sending real touch events at the link's position. The
 * tap is expected to load that URL in the browser tab, return the club to its menu and close the
 * drawer. Rows are reached through flat list positions minus the first visible position, because
 * ExpandableListView children are only the rows currently on screen.
 */
package com.renronor.browser.app.partners;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.club.FAQFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C18: the FAQ from the club menu; a link in an answer opens in the browser tab. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void linkInAnAnswerOpensInTheTabAndClosesTheClub() throws Exception {
        MainActivity main = launchBrowser();
        Club.openMenu(main);
        FAQFragment faq = Club.openRow(main, R.id.faq, FAQFragment.class);
        ExpandableListView list = (ExpandableListView) faq.getView().findViewById(R.id.expandable_faq);
        // The FAQ shows fourteen questions.
        assertEquals(14, list.getExpandableListAdapter().getGroupCount());

        // Selecting group 6 scrolls it on screen. Its flat position minus the first visible
        // position gives its child index: flat 6 with first visible 2 is child 4.
        list.setSelectedGroup(6);
        idle();
        int question = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(6));
        list.performItemClick(list.getChildAt(question - list.getFirstVisiblePosition()), question, 6);
        // Selecting the first answer keeps it on screen; it sits right after its question, at flat
        // position question + 1.
        list.setSelectedChild(6, 0, true);
        idle();
        TextView answer = (TextView) list.getChildAt(question + 1 - list.getFirstVisiblePosition()).findViewById(R.id.faq_answer);
        assertTrue(answer.getText().toString().contains(WebLogic.URL_CONTACT_US));
        tap(answer, WebLogic.URL_CONTACT_US);
        idle();

        assertEquals(WebLogic.URL_CONTACT_US, shadowOf(Club.page(main)).getLastLoadedUrl());
        // The link also sends the club back to its menu, and after the slide frames the drawer is
        // closed.
        assertTrue(Club.top(main) instanceof MenuFragment);
        Club.frames(main, 40);
        assertFalse(main.getCurrentBrowserFragment().isDrawerOpened());
    }

    /** Touches the middle of the link to url as a finger does. */
    private static void tap(TextView view, String url) {
        Spanned text = (Spanned) view.getText();
        URLSpan link = null;
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().equals(url)) {
                link = span;
            }
        }
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        // DOWN at time 0 and UP 10 ms later at the same point make a short tap that the link
        // handling of the text view acts on.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
