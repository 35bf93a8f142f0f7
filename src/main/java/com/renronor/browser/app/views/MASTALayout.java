/*
 * RelativeLayout subclass that adds no behaviour; its three constructors only pass their arguments
 * to the matching RelativeLayout constructors.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MASTALayout extends RelativeLayout {

	public MASTALayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MASTALayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MASTALayout(Context context) {
		super(context);
	}
}
