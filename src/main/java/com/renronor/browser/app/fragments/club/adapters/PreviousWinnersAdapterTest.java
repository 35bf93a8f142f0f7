/*
 * An ArrayAdapter over winner models that inflates each row itself and loads the winner photo with
 * Picasso. It first turns a server-relative URL into a full one, and logs each bind with Timber.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.PreviousWinnersModel;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class PreviousWinnersAdapterTest extends ArrayAdapter<PreviousWinnersModel.Winner> {

    public PreviousWinnersAdapterTest(Context context, List<PreviousWinnersModel.Winner> winners) {
        // Resource id 0 is passed because getView inflates the row layout itself and never uses
        // the ArrayAdapter default.
        super(context, 0, winners);
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        if(view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_recent_winner, viewGroup, false);

        // Here getCount is the list size, so for any position the adapter hands out, i %
        // getCount() equals i.
        PreviousWinnersModel.Winner item = getItem(i%getCount());
        String imageUrl = parseImgUrl(item.getImageUrl());

        Timber.v("position: "+i+" position % getCount(): "+(i%getCount())+" urL:"+imageUrl);

        // Rows with an empty URL skip the image load, including a null URL that parseImgUrl turned
        // into "". Both the placeholder and the error image are the blue profile drawable.
        if(!TextUtils.isEmpty(imageUrl)) {
            ImageView img = (ImageView) view.findViewById(R.id.winner_photo);
            if (img != null) {
                Picasso.with(getContext()).load(imageUrl)
                        .error(R.drawable.ic_profile_blue_512)
                        .placeholder(R.drawable.ic_profile_blue_512)
                        .into(img);
            }
        }

        return view;
    }


    /**
     * Same rule as in PreviousWinnersAdapter: null gives "", and a leading "~" is replaced by
     * WebLogic.URL_SERVER.
     */
    private String parseImgUrl(String url) {
        if (url == null)
            url = "";
        else if (url.startsWith("~"))
            url = WebLogic.URL_SERVER+url.substring(1);
        return url;
    }
}
