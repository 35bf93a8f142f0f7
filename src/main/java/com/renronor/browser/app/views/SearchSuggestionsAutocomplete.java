/*
 * An address field that, on each non-empty text change, loads matching history entries and then
 * fetches search suggestions for the same text. It merges them into a drop-down of at most five
 * entries with history first. The search query starts only after history returns, and a failed
 * query counts as no search suggestions. The drop-down shows only if something matched, the
 * optional watcher allows it, and the field still has focus.
 */
package com.renronor.browser.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.HistoryDb;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.adapters.SuggestionsAdapter;
import com.renronor.browser.app.models.PageModel;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionsAutocomplete extends AutoCompleteTextView {
    /**
     * Five slots in total: three reserved for history and two for search suggestions, with unused
     * search slots passed on to history.
     */
    private final static int COUNT_SUGGESTIONS = 5;
    private final static int COUNT_HISTORY_SUGGESTIONS = 3;
    private final static int COUNT_SEARCH_SUGGESTIONS = 2;

    private ISuggestionsWatcher suggestionsManager;

    public void setSuggestionsWatcher(ISuggestionsWatcher suggestionsManager) {
        this.suggestionsManager = suggestionsManager;
    }

    public SearchSuggestionsAutocomplete(Context context) {
        super(context);
        init();
    }

    public SearchSuggestionsAutocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchSuggestionsAutocomplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        addTextChangedListener(new TextWatcherAbstract() {
            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // Empty text starts no lookup, so a drop-down already showing is not changed here.
                if (!TextUtils.isEmpty(charSequence)) {
                    HistoryDb.getInstance().loadHistorySuggestions(new AsyncTaskDatabaseExecutor.OnResultListener<List<PageModel>>() {
                        @Override
                        public void onResult(final List<PageModel> result) {
                            WebLogic.getInstance().suggestionQuery(charSequence.toString(), new OnResultListener<ArrayList<String>>() {
                                @Override
                                public void onResult(ArrayList<String> searchResult, boolean error) {
                                    if (error) {
                                        onResultsAccepted(new ArrayList<String>(), result);

                                    } else {
                                        onResultsAccepted(searchResult, result);
                                    }
                                }
                            });
                        }
                    }, charSequence.toString());
                }
            }
        });
    }

    private void onResultsAccepted(List<String> searchSuggestions, List<PageModel> historySuggestions) {
        List<Object> suggestions = new ArrayList<>();
        int additional = 0;

        // Example: one search suggestion gives additional 1, so up to four history entries are
        // taken; none gives up to five.
        if (searchSuggestions.size() < COUNT_SEARCH_SUGGESTIONS) {
            additional = COUNT_SEARCH_SUGGESTIONS - searchSuggestions.size();
        }

        // Entries with an empty URL are skipped but still use up an index, so fewer history rows
        // than the limit may be added.
        for (int i = 0; i < historySuggestions.size() && i < COUNT_SUGGESTIONS && i < (COUNT_HISTORY_SUGGESTIONS + additional); i++) {
            if (!TextUtils.isEmpty(historySuggestions.get(i).getUrl())) {
                suggestions.add(historySuggestions.get(i));
            }
        }

        int historyCount = suggestions.size();
        // Search suggestions fill whatever history left, e.g. three history rows leave room for
        // two.
        for (int i = 0; i < searchSuggestions.size() && i < (COUNT_SUGGESTIONS - historyCount); i++) {
            if (!TextUtils.isEmpty(searchSuggestions.get(i))) {
                suggestions.add(searchSuggestions.get(i));
            }
        }

        if (suggestions.size() != 0 && (suggestionsManager == null || suggestionsManager.canShowSuggestion()) && getContext() != null && isFocused()) {
            setDropDownWidth(getRootView().getWidth() - 10);
            setDropDownVerticalOffset(1);
            setAdapter(new SuggestionsAdapter(getContext(), suggestions, this));
            showDropDown();
        }
    }

    /**
     * Valid only once onResultsAccepted has set a SuggestionsAdapter.
     */
    public String getSuggestionUrl(int position) {
        return ((SuggestionsAdapter) getAdapter()).getSuggestionUrl(position);
    }
}
