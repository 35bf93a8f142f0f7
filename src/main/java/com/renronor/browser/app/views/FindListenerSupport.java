/*
 * Callback that receives the current match index and the total match count.
 */
package com.renronor.browser.app.views;

public interface FindListenerSupport {
	void onFind(int activeMatchOrdinal, int numberOfMatches);
}
