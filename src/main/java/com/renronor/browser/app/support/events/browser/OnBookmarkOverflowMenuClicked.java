/*
 * Pairs an Android MenuItem with a PageModel in one mutable holder; each field has its own getter
 * and setter, and the constructor sets both in parameter order.
 */
package com.renronor.browser.app.support.events.browser;

import android.view.MenuItem;

import com.renronor.browser.app.models.PageModel;

public class OnBookmarkOverflowMenuClicked {

	private MenuItem item;
	private PageModel bookmark;

	public OnBookmarkOverflowMenuClicked(MenuItem item, PageModel bookmark) {
		this.item = item;
		this.bookmark = bookmark;
	}

	public MenuItem getItem() {
		return item;
	}

	public void setItem(MenuItem item) {
		this.item = item;
	}

	public PageModel getBookmark() {
		return bookmark;
	}

	public void setBookmark(PageModel bookmark) {
		this.bookmark = bookmark;
	}
}
