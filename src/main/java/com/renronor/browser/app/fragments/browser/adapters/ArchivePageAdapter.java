/*
 * Feeds saved archive pages to an AdapterView, each row showing a screenshot, a title and the
 * creation time. The caller's list is kept by reference, and rows are recycled through a holder
 * stored in the view's tag. Screenshots load through the shared Universal Image Loader instance
 * using the options below.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.ArchivePageModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class ArchivePageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list, used as is; changes made to it show only after notifyDataSetChanged.
     */
    private ArrayList<ArchivePageModel> mArchivePageModels;

    /**
     * Caches decoded screenshots in memory and on disk and keeps the previous image until the new
     * one loads. temp_s shows while loading or for a null address, and images decode as RGB_565,
     * two bytes per pixel instead of four.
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


    public ArchivePageAdapter(Context context, ArrayList<ArchivePageModel> gridModels) {
        mContext = context;
        mArchivePageModels = gridModels;
    }

    @Override
    public int getCount() {
        return mArchivePageModels.size();
    }

    @Override
    public Object getItem(int index) {
        return mArchivePageModels.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Row ids come from the model's own id rather than from the position.
        return mArchivePageModels.get(index).getId();
    }

    @Override
    @Nullable
    public View getView(final int index, View convertView, ViewGroup container) {
        final ViewHolder holder;
        // A fresh row is inflated and its views are looked up once; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.item_archive_page, container, false);
            holder = new ViewHolder();
            holder.ivSiteScreen = (ImageView) convertView.findViewById(R.id.ivSiteScreen);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ArchivePageModel archivePageModel = (ArchivePageModel) getItem(index);
        // A page saved before it finished loading has no screenshot; temp_s shows instead.
        final String imgPath = archivePageModel.getImgPath();
        // Local screenshot paths get the file scheme prefix so the loader reads them from storage.
        ImageLoader.getInstance().displayImage(
                imgPath == null ? null : "file:///" + Uri.parse(imgPath).toString(),
                holder.ivSiteScreen,
                mImageOptions);
        holder.tvTitle.setText(archivePageModel.getTitle());
        holder.tvDate.setText(archivePageModel.getCreationTime());
        return convertView;
    }

    private static final class ViewHolder {
        ImageView ivSiteScreen;
        TextView tvDate;
        TextView tvTitle;
    }
}
