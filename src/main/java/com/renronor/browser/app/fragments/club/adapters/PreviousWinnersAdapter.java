/*
 * Feeds an endless strip of winner photos. getCount reports Integer.MAX_VALUE, and getView wraps
 * each position onto the winner list and loads that winner's photo with Picasso.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.Winner;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PreviousWinnersAdapter extends BaseAdapter {

    private Context context;
    private List<Winner> items;

    public PreviousWinnersAdapter(Context context, List<Winner> urls) {
        this.context = context;
        items = urls;
    }

    @Override
    public View getView(int pos, View v, ViewGroup viewGroup) {
        if(v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_recent_winner, viewGroup, false);
        }

        // With an empty list the view is returned unbound, which also keeps the modulo below from
        // dividing by zero.
        if(items.size() != 0) {

            // the list is endless, so wrap the position around the items
            int position = pos % items.size();
            if (position < 0)
                position += items.size();

            // The tag carries the wrapped index, since getItem and getItemId give no item data.
            // With 3 winners, position 7 is tagged 1.
            v.setTag(position);

            Winner item = items.get(position);
            String imageUrl = parseImgUrl(item.getImageUrl());

            ImageView img = (ImageView) v.findViewById(R.id.winner_photo);
            if (img != null) {
                if (!TextUtils.isEmpty(imageUrl)) {
                    // "stub" shows the local profile drawable without any network load.
                    // A load still pending for the reused view is cancelled first.
                    if(imageUrl.equalsIgnoreCase("stub")) {
                        Picasso.with(context).cancelRequest(img);
                        img.setImageResource(R.drawable.ic_profile_blue_512);
                    } else
                    Picasso.with(context).load(imageUrl)
                            .error(R.drawable.ic_profile_red_512)
                            .placeholder(R.drawable.ic_profile_blue_512)
                            .into(img);
                }
            }
        }

        return v;
    }

    /**
     * A null URL becomes empty, and the caller then skips it. A URL starting with "~" has that
     * character replaced by WebLogic.URL_SERVER, so "~img/a.jpg" becomes URL_SERVER followed by
     * "img/a.jpg".
     */
    private String parseImgUrl(String url) {
        if(url == null)
            url = "";
        else if(url.startsWith("~"))
            url = WebLogic.URL_SERVER+url.substring(1);
        return url;
    }

    @Override
    public int getCount() {
        // Reports the largest int so the list never runs out of positions. getView's modulo maps
        // each position back onto the real items.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
