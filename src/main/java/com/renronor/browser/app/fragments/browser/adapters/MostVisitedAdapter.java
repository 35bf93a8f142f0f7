/*
 * Shows a list of PageModel rows in a RecyclerView, each with a title, a URL and a favicon that
 * Picasso loads from a public favicon service. A tap on a row and a tap on its close frame are not
 * handled here. Each is posted on the app bus as an OnMostVisitedClicked or OnMostVisitedDelete
 * event carrying the page. The adapter keeps the list it was given, so updateList, addItem,
 * removeItem and removeAllItems change the caller's list in place and then notify the view. The
 * context is captured when a view holder is created and is used later during binding.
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
import com.renronor.browser.app.support.events.OnMostVisitedClicked;
import com.renronor.browser.app.support.events.browser.OnMostVisitedDelete;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MostVisitedAdapter extends RecyclerView.Adapter<MostVisitedAdapter.ViewHolder> {
    public interface ClickListener {
        void onClicked(int position, ImageView iv);
    }

    /**
     * Caches the row's views. A tap anywhere on the row passes the holder's current adapter
     * position and the close image to the listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView title;
        private TextView subtitle;
        private ImageView ivClose;
        private LinearLayout ivCloseFrame;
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
                    mListener.onClicked(getAdapterPosition(), ivClose);
                }
            });
        }
    }

    /**
     * This is the page from the last row tap, and it is only written in the click callback.
     */
    private PageModel mostClicked;
    private Context context;

    private List<PageModel> mostVisited;

    public MostVisitedAdapter(ArrayList<PageModel> mostVisited) {
        this.mostVisited = mostVisited;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the Picasso call in onBindViewHolder, which RecyclerView only runs after at
        // least one holder exists.
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_most_visited, parent, false);
        return new ViewHolder(v, new ClickListener() {
            @Override
            public void onClicked(int position, ImageView iv) {
                // A row being removed, or not yet laid out, has no position.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mostClicked = mostVisited.get(position);
                App.getBus().post(new OnMostVisitedClicked(mostClicked));
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PageModel most = mostVisited.get(position);
        holder.title.setText(most.getTitle());
        holder.subtitle.setText(most.getUrl());
        // The listener is set again on every bind. It captures the bound model rather than the
        // position, so the delete event names the page shown at bind time.
        holder.ivCloseFrame.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                App.getBus().post(new OnMostVisitedDelete(most));
            }
        });
        // The same default globe serves as placeholder and error image, so a row shows the globe
        // while loading and keeps it if the fetch fails.
        Picasso.with(context).load("https://www.google.com/s2/favicons?domain_url=" + most.getUrl())
                .error(R.drawable.ic_globe_default)
                .placeholder(R.drawable.ic_globe_default)
                .into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return mostVisited.size();
    }


    /**
     * Appends only the pages the list does not already contain, using PageModel equality, then
     * redraws everything. For example, the list [A, B] merged with [B, C, C] becomes [A, B, C],
     * because the second C is already present once the first is added.
     */
    public void updateList(List<PageModel> pages) {
        for (PageModel p : pages)
        {
            if (!mostVisited.contains(p)) {
                mostVisited.add(p);
            }
        }

        notifyDataSetChanged();
    }

    public void removeAllItems() {
        mostVisited.clear();
        notifyDataSetChanged();
    }

    /**
     * The position must be from 0 to the current size, or List.add throws
     * IndexOutOfBoundsException before any notify.
     */
    public void addItem(int position, PageModel page) {
        mostVisited.add(position, page);
        notifyItemInserted(position);
    }

    /**
     * Removes by index and animates only that row. Later rows shift down by one.
     */
    public void removeItem(int position) {
        mostVisited.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live backing list rather than a copy.
     */
    public List<PageModel> getAllItems() {
        return mostVisited;
    }
}
