/*
 * Shows visited pages in a RecyclerView with a title, a URL and a favicon loaded through Picasso.
 * A row tap goes through a ClickListener built in onCreateViewHolder, which looks up the page by
 * its current position and posts OnHistoryItemClicked. The close frame posts OnHistoryDelete for
 * the page bound to that row. The context taken in onCreateViewHolder is reused during binding,
 * and the list-editing methods pair each change with the matching RecyclerView notification.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.events.OnHistoryDelete;
import com.renronor.browser.app.support.events.OnHistoryItemClicked;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the pages in history. Taps and deletions are posted on the bus.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<PageModel> history;
    private Context context;
    /**
     * The last page tapped, set just before its click event is posted.
     */
    private PageModel pageClicked;

    public HistoryAdapter(ArrayList<PageModel> history) {
        this.history = history;
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // Kept for Picasso in onBindViewHolder; RecyclerView creates a holder before binding it,
        // so the context is set by then.
        context = parent.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_most_visited, parent, false);
        return new ViewHolder(v, new ClickListener() {
            @Override
            public void onClicked(int position, ImageView iv) {
                // The position comes from getAdapterPosition at tap time, so it follows later
                // inserts and removals; a row being removed has none.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                pageClicked = history.get(position);
                App.getBus().post(new OnHistoryItemClicked(pageClicked));
            }
        });
    }

    @Override
    public void onBindViewHolder(final HistoryAdapter.ViewHolder holder, int position) {

        final PageModel page = history.get(position);
        holder.title.setText(page.getTitle());
        holder.subtitle.setText(page.getUrl());
        // The delete listener is replaced on every bind and captures the page object itself. A
        // recycled row therefore deletes the page it now shows, and the event does not depend on
        // the row's position.
        holder.ivCloseFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getBus().post(new OnHistoryDelete(page));
            }
        });

        // The favicon comes from a remote service keyed by the page URL; the globe icon shows
        // while loading and when the request fails.
        Picasso.with(context).load("https://www.google.com/s2/favicons?domain_url=" + page.getUrl())
                .error(R.drawable.ic_globe_default)
                .placeholder(R.drawable.ic_globe_default).into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    public void updateList(List<PageModel> pages) {
        // Appends only pages not already present by equals, then redraws all rows. A page repeated
        // in pages is added once; for example, [A] plus [A,B,B] gives [A,B].
        for (PageModel p : pages) {
            if (!history.contains(p)) {
                history.add(p);
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivClose;
        private ImageView ivIcon;

        private LinearLayout ivCloseFrame;

        private TextView title;
        private TextView subtitle;

        private ClickListener mListener;

        public ViewHolder(View v, ClickListener listener) {
            super(v);

            mListener = listener;
            ivClose = (ImageView) v.findViewById(R.id.image_close);
            ivCloseFrame = (LinearLayout) v.findViewById(R.id.image_close_frame);
            ivIcon = (ImageView) v.findViewById(R.id.image);

            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports getAdapterPosition at tap time, which is NO_POSITION for a row being
                    // removed.
                    mListener.onClicked(getAdapterPosition(), ivClose);
                }
            });
        }

    }

    /**
     * Callback from a row tap to the adapter, carrying the row's current position.
     */
    public interface ClickListener {
        void onClicked(int position, ImageView ivClose);
    }

    public void removeAllItems() {
        history.clear();
        notifyDataSetChanged();
    }


    public void addItem(int position, PageModel page) {
        // The position must be in 0..size for insert and 0..size-1 for remove; outside that range
        // the List throws IndexOutOfBoundsException.
        history.add(position, page);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        history.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, so changes made through it show only after the caller notifies the
     * adapter.
     */
    public List<PageModel> getAllItems() {
        return history;
    }
}
