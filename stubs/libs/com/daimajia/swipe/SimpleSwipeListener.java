// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SimpleSwipeListener (not served): a listener to
// override in part.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    /**
     * Only onOpen exists; the library's listener also has start, close, update and release
     * callbacks.
     */
    @Override
    public void onOpen(SwipeLayout layout) {
    }
}
