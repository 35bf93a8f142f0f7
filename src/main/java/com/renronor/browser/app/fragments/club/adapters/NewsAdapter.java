/*
 * Binds RSS news items into a RecyclerView and inserts one ad row at position 2 once there are
 * more than two items. Each news row shows an HTML-rendered title, a formatted date and a Picasso
 * image. Tapping its content posts OnNewsClicked on the app bus. getItemCount and bindNewsItem
 * share one offset: rows after 2 read the item one index lower.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.support.events.OnNewsClicked;
import com.moceanmobile.mast.MASTAdView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import nl.matshofman.saxrssreader.RssItem;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * Formats dates as a two-digit day, an abbreviated English month name and a four-digit year,
     * whatever the device locale is.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private List<RssItem> items;
    private Context context;

    public NewsAdapter(Context context, List<RssItem> dataList) {
        items = dataList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int p) {
        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int p) {
        // the third row shows an ad when the layout provides one
        if(p != 2)
            bindNewsItem(holder, p);
        else {
            // If the layout has no MASTAdView at this id, row 2 shows a normal news item. The ad
            // row is counted, so the items from index 2 on move one row down.
            if(!(holder.vAd instanceof MASTAdView))
                bindNewsItem(holder, p);
            else {
                // The ad zone is parsed with Integer.parseInt, so that string resource must hold a
                // decimal integer.
                MASTAdView masta = (MASTAdView) holder.vAd;
                masta.setZone(Integer.parseInt(context.getString(R.string.pubmatic_zone_news)));
                masta.setLocationDetectionEnabled(true);
                masta.setAndroidAidEnabled(true);
                // update asks the view to load an ad with these settings. The recycled row's news
                // content is then hidden so only the ad shows.
                masta.update();

                holder.lContent.setVisibility(View.GONE);
                holder.vAd.setVisibility(View.VISIBLE);
            }
        }

        // Set after both branches, so ad rows follow the same background pattern as news rows.
        holder.lParent.setBackgroundResource(getBackgroundColor(p));
    }

    private void bindNewsItem(ViewHolder holder, int p) {
        // Rows above 2 map one index lower to skip the ad row. With five items there are six rows:
        // row 3 shows item 2 and row 5 shows item 4.
        final RssItem item = items.get(p > 2 ? p - 1 : p);
        holder.tvTitle.setText(Html.fromHtml(item.getTitle()));

        // A missing date clears the field, so a recycled row does not keep the previous item's
        // date.
        if(item.getPubDate() != null)
            holder.tvDate.setText(formatter.format(item.getPubDate()));
        else
            holder.tvDate.setText("");

        Picasso.with(context).load(item.getImageUrl())
                .error(R.drawable.empty_news)
                .placeholder(R.drawable.empty_news)
                .into(holder.ivImage);

        holder.lContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getBus().post(new OnNewsClicked(item));
            }
        });

        // Undoes what the ad branch set, because this holder may have shown the ad before it was
        // recycled.
        holder.lContent.setVisibility(View.VISIBLE);
        holder.vAd.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // The ad row is counted only when there are more than two items. With two items there is
        // no position 2, so no ad is bound.
        return items.size() > 2 ? items.size() + 1 : items.size();
    }

    public List<RssItem> getAllItems() {
        return items;
    }

    private int getBackgroundColor(int p) {
        // In portrait, even rows are dark and odd rows light. In landscape, rows 0, 3, 4, 7 and 8
        // are dark and rows 1, 2, 5 and 6 are light, so the shade changes every two rows.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return p%2 == 0 ? R.color.news_dark : R.color.news_light;
        else
            return p == 0 || p%4 == 0 || (p+1)%4 == 0 ? R.color.news_dark : R.color.news_light;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout lParent;
        private LinearLayout lContent;
        private ImageView ivImage;
        private TextView tvTitle;
        private TextView tvDate;

        private View vAd;

        public ViewHolder(View v) {
            super(v);
            lParent = (LinearLayout) v.findViewById(R.id.parent);
            lContent = (LinearLayout) v.findViewById(R.id.content);
            ivImage = (ImageView) v.findViewById(R.id.image);
            tvTitle = (TextView) v.findViewById(R.id.title);
            tvDate = (TextView) v.findViewById(R.id.date);

            vAd = v.findViewById(R.id.adNews);
        }
    }
}
