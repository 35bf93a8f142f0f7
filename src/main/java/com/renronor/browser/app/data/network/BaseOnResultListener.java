/*
 * Empty parent type extended by OnResultListener and OnResultWithErrorMessageListener.
 */
package com.renronor.browser.app.data.network;

public interface BaseOnResultListener {
}
