/*
 * Feeds an AutoCompleteTextView's dropdown from one mixed list. A String item is a search
 * suggestion, and any other item is treated as a PageModel history entry with a title and URL.
 * Each kind has its own view type and layout, so a recycled row always matches the kind of the
 * item bound to it. The refine icon copies the row's text into the address field. getSuggestionUrl
 * gives the value to open, which is the string itself or the page's URL.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PageModel;

import java.util.List;

public class SuggestionsAdapter extends ArrayAdapter{
    private static final int TYPE_SUGGESTION_SEARCH = 0;
    private static final int TYPE_SUGGESTION_HISTORY = 1;

    private static class Holder {
        TextView suggestion;
        TextView suggestionUrl;
        ImageView refine;
    }

    /**
     * This list is kept apart from ArrayAdapter's own storage, which the constructor leaves empty,
     * so getCount and getItem are overridden to read it.
     */
    private List<Object> mSuggestions;

    private AutoCompleteTextView edittextUri;

    public SuggestionsAdapter(Context context, List<Object> suggestions, AutoCompleteTextView edittextUri) {
        super(context, R.layout.item_suggestion);
        this.mSuggestions = suggestions;
        this.edittextUri = edittextUri;
    }

    @Override
    public int getCount() {
        return mSuggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-String item is later cast to PageModel, so any other type throws
        // ClassCastException.
        return getItem(position) instanceof String ?  TYPE_SUGGESTION_SEARCH : TYPE_SUGGESTION_HISTORY;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct values getItemViewType can return, which is two.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if(convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen once, at inflation. The ListView only hands back a recycled
            // view of the same type, so suggestionUrl is present exactly for history rows.
            if(getItemViewType(position) == TYPE_SUGGESTION_SEARCH) {
                convertView = inflater.inflate(R.layout.item_suggestion, parent, false);
            }
            else {
                convertView = inflater.inflate(R.layout.item_suggestion_history, parent, false);
                holder.suggestionUrl = (TextView) convertView.findViewById(R.id.textView_suggestionUrl);
            }

            holder.suggestion = (TextView) convertView.findViewById(R.id.textView_suggestion);
            holder.refine = (ImageView) convertView.findViewById(R.id.suggestion_refine);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        Object item = getItem(position);
        final String s;

        // Search rows show the raw string, and history rows show the page title with the URL
        // beneath it.
        if(getItemViewType(position) == TYPE_SUGGESTION_SEARCH)
            s = (String) item;
        else {
            PageModel itemHistory = (PageModel) item;
            s = itemHistory.getTitle();
            holder.suggestionUrl.setText(itemHistory.getUrl());
        }

        holder.suggestion.setText(s);
        // The listener is rebuilt on each bind so it captures this row's text.
        holder.refine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edittextUri.setText(s);
                // Puts the cursor at the end of the copied text. For example, "news" sets the
                // selection to 4.
                edittextUri.setSelection(s.length());
            }
        });

        return convertView;
    }

    /**
     * Follows the same String-or-PageModel split as getView.
     */
    public String getSuggestionUrl(int position) {
        return getItemViewType(position) == TYPE_SUGGESTION_SEARCH ? (String) getItem(position) :
                        ((PageModel)getItem(position)).getUrl();
    }
}
