/*
 * Asks an implementer whether a suggestion may be shown right now.
 */
package com.renronor.browser.app.views;

public interface ISuggestionsWatcher {
    boolean canShowSuggestion();
}
