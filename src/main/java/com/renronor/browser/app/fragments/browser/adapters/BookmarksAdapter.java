/*
 * Feeds bookmarks to an AdapterView, each row showing a screenshot and the page title. The list
 * can be swapped with setData, and rows reuse a holder kept in their tag. Screenshots load through
 * the shared Universal Image Loader with memory and disk caching and temp_s as the placeholder.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PageModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BookmarksAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<PageModel> mBookmarks;

    /**
     * temp_s covers both loading and a null path; RGB_565 uses two bytes per pixel instead of
     * four.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(false)
            .showImageOnLoading(R.drawable.temp_s)
            .showImageForEmptyUri(R.drawable.temp_s)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


    public BookmarksAdapter(Context context, ArrayList<PageModel> bookmarks) {
        mContext = context;
        mBookmarks = bookmarks;
    }

    /**
     * Replaces the whole list by reference and redraws every row.
     */
    public void setData(ArrayList<PageModel> bookmarks) {
        mBookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Object getItem(int index) {
        return mBookmarks.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids come from the page model, not from the position.
        return mBookmarks.get(index).getId();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup container) {
        ViewHolder holder;
        // Views are looked up once per inflated row; recycled rows get the same holder back from
        // the tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.item_bookmark, container, false);
            holder = new ViewHolder();
            holder.siteScreen = (ImageView) convertView.findViewById(R.id.ivSiteScreen);
            holder.siteName = (TextView) convertView.findViewById(R.id.tvSiteName);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PageModel model = (PageModel) getItem(index);
        String imgUri = model.getImgPath();
        if (imgUri != null && !imgUri.startsWith("file://")) {
            imgUri = "file://" + imgUri;
        }
        ImageLoader.getInstance().displayImage(
                imgUri,
                holder.siteScreen,
                mImageOptions);
        holder.siteName.setText(model.getTitle());
        return convertView;
    }

    private static final class ViewHolder {
        ImageView siteScreen;
        TextView siteName;
    }
}
