/*
 * Lists open tabs as rows with a title, an incognito marker, a screenshot thumbnail and a delete
 * button. The title falls back to the URL when it is empty. The thumbnail is read from a local
 * file through Universal Image Loader. Pressing delete removes that tab from the shared list,
 * refreshes the rows and then tells the OnTabDeleteListener. A list height given through
 * setListHeight decides how tall each thumbnail should be in getImageHeight.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.adapters.RefreshableArrayAdapter;
import com.renronor.browser.app.fragments.listeners.OnTabDeleteListener;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.support.helpers.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class TabAdapter extends RefreshableArrayAdapter<TabModel> {

	private OnTabDeleteListener listener;
	/**
	 * The value -1 means the height is unknown until setListHeight is called.
	 */
	private int mListHeight = -1;
	private List<TabModel> items;
	public TabAdapter(Context context, List<TabModel> items,
			OnTabDeleteListener listener, ListView parentListView) {
		super(context, items, parentListView);
		// The same list goes to the superclass and is also kept here, so the delete handler can
		// remove from it directly.
		this.items = items;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab, parent, false);
			viewHolder.imageView_tabScreen = (ImageView) convertView.findViewById(R.id.imageView_tabScreen);
			viewHolder.textView_title = (TextView) convertView.findViewById(R.id.textView_title);
			viewHolder.button_delete = (Button) convertView.findViewById(R.id.button_delete);
			viewHolder.incognito = convertView.findViewById(R.id.lay_incognito);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TabModel tabModel = getItem(position);
		viewHolder.position = position;
		// Incognito rows show the marker and others hide it with GONE, so it takes no space.
		if(tabModel.isIncognito())
			viewHolder.incognito.setVisibility(View.VISIBLE);
		else
			viewHolder.incognito.setVisibility((View.GONE));

		if (!TextUtils.isEmpty(tabModel.getTitle()))
			viewHolder.textView_title.setText(tabModel.getTitle());
		else 
			viewHolder.textView_title.setText(tabModel.getUrl());
		
		viewHolder.button_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The position is captured at bind time and can be stale after an earlier delete
				// shrinks the list. For example, with three tabs, deleting one leaves two, and an
				// old handler for position 2 fails 2 < 2 and does nothing.
				if(position < getCount()){
					TabModel tab = getItem(position);
					// Removal is by object, then the rows refresh before the listener hears about
					// the tab.
					items.remove(tab);
					notifyDataSetChanged();
					listener.onTabDelete(tab);
				}
			}
		});

 		// Both the missing-file case and the null-path case clear the image, so a recycled row
 		// does not keep another tab's screenshot.
 		if (tabModel.getImgPath() != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			File myFile = new File (tabModel.getImgPath());
			if (myFile.exists()) {
				String imagePath = myFile.getAbsolutePath();
				if (!imagePath.startsWith("file://"))
					imagePath = "file://" + imagePath;
				imageLoader.displayImage(imagePath, viewHolder.imageView_tabScreen);
			}
			else {
				viewHolder.imageView_tabScreen.setImageBitmap(null);
			}
		}
		else
			viewHolder.imageView_tabScreen.setImageBitmap(null);
		return convertView;
	}

	/**
	 * Holds the row's child views so a recycled row skips findViewById. It is stored as the view's
	 * tag.
	 */
	public static class ViewHolder {
		Button button_delete;
		TextView textView_title;
		ImageView imageView_tabScreen;
		int position;
		View incognito;
	}

    public void setListHeight(int height) {
        mListHeight = height;
    }

    // The last tab (or any tab when the list height is unknown) takes the list height minus 45dp.
    public int getImageHeight(int pos) {
        // For example, with 4 tabs and a list height of 800 px, positions 0 to 2 get the
        // tab_image_height dimension and position 3 gets 800 minus 45dp in pixels. While the
        // height is still -1, every position gets a negative value.
        return pos < getCount() - 1 && mListHeight > 0 ? (int)getContext().getResources().getDimension(R.dimen.tab_image_height) :
                mListHeight - ViewHelper.dpToPx(getContext(), 45);
    }
}
