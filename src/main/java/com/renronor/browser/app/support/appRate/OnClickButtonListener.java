/*
 * Callback that reports a button click as one integer argument.
 */
package com.renronor.browser.app.support.appRate;

public interface OnClickButtonListener
{
    public abstract void onClickButton(int i);
}
