/*
 * Lets a type expose a title string through getTitle.
 */
package com.renronor.browser.app.fragments;

public interface IHaveTitle {
    String getTitle();
}
