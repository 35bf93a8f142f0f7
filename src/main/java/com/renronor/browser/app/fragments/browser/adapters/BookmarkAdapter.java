/*
 * Shows bookmarks in a RecyclerView, one row per page with its title and a favicon fetched by
 * Picasso. Taps become bus events: a row tap posts OnBookmarkClicked, and an item in the three-dot
 * popup posts OnBookmarkOverflowMenuClicked with the chosen menu item. The context is taken from
 * the parent in onCreateViewHolder and reused when binding and building popups. The list belongs
 * to the caller, and the add, remove and clear methods change it and send the matching
 * RecyclerView notifications.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.events.browser.OnBookmarkClicked;
import com.renronor.browser.app.support.events.browser.OnBookmarkOverflowMenuClicked;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> {

    private List<PageModel> bookmarks;
    private Context context;
    /**
     * The last bookmark tapped, written on each row tap just before the event is posted.
     */
    private PageModel bookmarkClicked;

    public BookmarkAdapter(ArrayList<PageModel> bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public BookmarkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // Captured here because onBindViewHolder and showPopup have no parent to take it from;
        // RecyclerView creates a holder before binding it, so the context is set in time.
        context = parent.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_bookmark2, parent, false);
        return new ViewHolder(v, new ClickListener() {
            @Override
            public void onClicked(int position, ImageView iv) {
                // The position is read from getAdapterPosition at tap time, so it follows later
                // inserts and removals; a row being removed has none.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                bookmarkClicked = bookmarks.get(position);
                App.getBus().post(new OnBookmarkClicked(bookmarkClicked));
            }
        });
    }

    @Override
    public void onBindViewHolder(final BookmarkAdapter.ViewHolder holder, int position) {

        final PageModel bookmark = bookmarks.get(position);
        holder.title.setText(bookmark.getTitle());

        // The popup uses the row's position at tap time, so it follows later inserts and removals.
        holder.ivDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    showPopup(holder.getAdapterPosition(), view);
                }
            }
        });

        // The favicon comes from a remote service keyed by the bookmark URL; the globe icon shows
        // while loading and when the request fails.
        Picasso.with(context).load("https://www.google.com/s2/favicons?domain_url=" + bookmark.getUrl())
                .error(R.drawable.ic_globe_default)
                .placeholder(R.drawable.ic_globe_default).into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    public void updateList(List<PageModel> pages) {
        // Appends only pages not already present by equals, then redraws everything. A page listed
        // twice in pages is added once, because the first copy is already in the list when the
        // second is checked; for example, [A,B] plus [B,C,C] gives [A,B,C].
        for (PageModel p : pages) {
            if (!bookmarks.contains(p)) {
                bookmarks.add(p);
            }
        }
        notifyDataSetChanged();
    }

    private void showPopup(int position, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bookmarks, popup.getMenu());
        // The bookmark is fixed when the popup opens, so the menu acts on it even if rows move
        // while the popup is showing.
        final PageModel bookmark = bookmarks.get(position);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Timber.v("CLICKED");
                App.getBus().post(new OnBookmarkOverflowMenuClicked(item, bookmark));
                return true;
            }
        });
        popup.show();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivDots;
        private ImageView ivIcon;

        private TextView title;

        private ClickListener mListener;

        public ViewHolder(View v, ClickListener listener) {
            super(v);

            mListener = listener;
            ivDots = (ImageView) v.findViewById(R.id.image_dots);
            ivIcon = (ImageView) v.findViewById(R.id.image);

            title = (TextView) v.findViewById(R.id.title);

            // Passes the position from getAdapterPosition at tap time, along with the dots view,
            // to the shared listener.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClicked(getAdapterPosition(), ivDots);
                }
            });
        }

    }

    /**
     * Callback from a row tap to the adapter, carrying the row's current position.
     */
    public interface ClickListener {
        void onClicked(int position, ImageView ivDots);
    }

    public void removeAllItems() {
        bookmarks.clear();
        notifyDataSetChanged();
    }


    public void addItem(int position, PageModel bookmark) {
        // Item-level notifications let RecyclerView animate the single change. The position must
        // be in 0..size for adding and 0..size-1 for removing, or the List throws.
        bookmarks.add(position, bookmark);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        bookmarks.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, so changes made through it show only after the caller notifies the
     * adapter.
     */
    public List<PageModel> getAllItems() {
        return bookmarks;
    }
}
