/*
 * Feeds an endless strip of 64 repeating profile pictures, each fetched by number from a remote
 * image path through Universal Image Loader.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renronor.browser.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecentWinnersAdapter extends BaseAdapter {

    private Context mContext;
    private DisplayImageOptions mDisplayImageOpts;

    public RecentWinnersAdapter(Context context) {
        mContext = context;
        // Caches images on disk and in memory. Shows the blue profile drawable while loading, for
        // an empty URI and on failure.
        mDisplayImageOpts = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).showImageOnLoading(R.drawable.ic_profile_blue_512)
                .showImageForEmptyUri(R.drawable.ic_profile_blue_512).showImageOnFail(R.drawable.ic_profile_blue_512).build();
    }

    @Override
    public int getCount() {
        // The largest int makes the strip effectively endless, and getView folds every position
        // into 0 to 63.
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

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        if(v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_recent_winner, viewGroup, false);
        }

        // cycle through 64 sample images
        position = position%64;
        if(position < 0)
            position +=64;

        // The tag holds the folded position, since getItem and getItemId return no data.
        v.setTag(position);

        ImageView img = (ImageView) v.findViewById(R.id.winner_photo);
        if(img != null) {
            // Image numbers run from 15 to 78. For example, position 130 folds to 2 and loads
            // image 17.
            int image = 15+position;

            String imageUrl = "http://st.kp.yandex.net/images/sm_actor/"+image+".jpg";

            final ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.displayImage(imageUrl, img, mDisplayImageOpts);

        }

        return v;
    }
}
