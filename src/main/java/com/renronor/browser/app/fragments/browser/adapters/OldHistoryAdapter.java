/*
 * Backs an ExpandableListView where each HistoryGroup is a header showing its name and each
 * PageModel under it is a child row showing its title and URL. Group and child views are recycled.
 * Child rows keep their TextViews in a holder stored as the view's tag. Observer registration is
 * overridden to store nothing, so changing the groups list is not pushed to the view. It also
 * holds an AsyncTask that downloads a site's favicon over HTTP on a background thread and sets it
 * on an ImageView, plus a helper that turns a page URL into the favicon URL.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PageModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OldHistoryAdapter extends BaseExpandableListAdapter {
    private List<HistoryGroup> groups;
    private Context context;

    public OldHistoryAdapter(Context context, List<HistoryGroup> groups) {
        super();
        this.groups = groups;
        this.context = context;
    }

    /**
     * No observer is stored, so notifyDataSetChanged and notifyDataSetInvalidated reach no view.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts come straight from the group's model list, so a group with a null list throws
        // here.
        return getGroup(groupPosition).getModels().size();
    }

    @Override
    public HistoryGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public PageModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getModels().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_history_group, viewGroup, false);
        }
        // The header is drawn disabled.
        view.setEnabled(false);
        ((TextView)view).setText(getGroup(groupPosition).getGroupName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewHolder viewHolder;
        // The holder is built only when a view is inflated. A recycled view brings its holder back
        // through the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_history_child, viewGroup, false);
            viewHolder = new ChildViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.textView_title);
            viewHolder.url = (TextView) view.findViewById(R.id.textView_url);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ChildViewHolder) view.getTag();
        }

        PageModel item = getChild(groupPosition, childPosition);
        viewHolder.title.setText(item.getTitle());
        viewHolder.url.setText(item.getUrl());

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Unlike getGroupCount, this also handles a null groups list.
        return groups == null || groups.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    private static class ChildViewHolder {
        TextView title;
        TextView url;
    }

    /**
     * doInBackground runs off the main thread. onPostExecute runs on the UI thread and sets the
     * result, so a null bitmap clears the image.
     */
    class FaviconDownloadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView mFavicon;

        FaviconDownloadTask(ImageView favicon) {
            super();
            mFavicon = favicon;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first argument is used. It is a page URL, which is rewritten to its site's
            // favicon address.
            String url = getFaviconString(strings[0]);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = null;
            try {
                httpResponse = client.execute(httpGet);
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            }
            // A failed or interrupted request yields null, and the image ends up cleared.
            if (httpResponse == null) {
                return null;
            }
            Bitmap bmp = null;
            try {
                InputStream is = httpResponse.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                // decodeStream returns null when the response body is not a decodable image.
                bmp = BitmapFactory.decodeStream(bis);
                bis.reset();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            mFavicon.setImageBitmap(bmp);
        }
    }

    private String getFaviconString(String url) {
        String trimmedUrl = null;
        if(url.startsWith("http"))
            trimmedUrl = url.replace("http://", "");
        if(url.startsWith("https"))
            trimmedUrl = url.replace("https://", "");
        String[] array = trimmedUrl.split("/");
        String result;
        if (array[0].charAt(array[0].length()-1) == '/') {
            result =  "http://" + array[0] + "favicon.ico";
        }
        else {
            result =  "http://" + array[0] + File.separator + "favicon.ico";
        }
        return result;
    }

    /**
     * Pairs a header label with the pages listed under it. Both are kept as given, not copied.
     */
    public static class HistoryGroup {
        private String groupName;
        private List<PageModel> models;

        public HistoryGroup(String groupName, List<PageModel> models) {
            this.groupName = groupName;
            this.models = models;
        }

        public String getGroupName() {
            return groupName;
        }

        public List<PageModel> getModels() {
            return models;
        }
    }
}
