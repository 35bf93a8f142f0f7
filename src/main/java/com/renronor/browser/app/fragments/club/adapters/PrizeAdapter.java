/*
 * Shows prizes in a RecyclerView, one row per item, each with an HTML-rendered title and a Picasso
 * image that shows the empty_news drawable while loading and on failure.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.Prize;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PrizeAdapter extends RecyclerView.Adapter<PrizeAdapter.ViewHolder> {

    private List<Prize> items;
    private Context context;

    public PrizeAdapter(Context context, List<Prize> dataList) {
        items = dataList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int p) {
        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(R.layout.item_prize, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int p) {
        // Positions map straight to list indices, since there is no header or ad row here.
        final Prize item = items.get(p);
        // Html.fromHtml renders tags and entities in the title, so markup in the data shows as
        // formatted text.
        holder.tvTitle.setText(Html.fromHtml(item.getTitle()));

        Picasso.with(context).load(item.getImgUrl()).
                error(R.drawable.empty_news)
                .placeholder(R.drawable.empty_news)
                .into(holder.ivImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the constructor's list itself, not a copy. Changes to it only show after the adapter
     * is notified.
     */
    public List<Prize> getAllItems() {
        return items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivImage;
        private TextView tvTitle;

        public ViewHolder(View v) {
            super(v);
            ivImage = (ImageView) v.findViewById(R.id.image);
            tvTitle = (TextView) v.findViewById(R.id.title);
        }
    }
}
