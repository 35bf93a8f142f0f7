/*
 * Lists partner retailers in a RecyclerView. Each row has a logo, a cashback description built
 * from its commission, and a button that posts OnRetailerClicked on the app bus. When a search
 * string is given, the part of each name that matches it is coloured orange. Row backgrounds
 * alternate in a pattern that depends on the orientation.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.support.events.OnRetailerClicked;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RetailersAdapter extends RecyclerView.Adapter<RetailersAdapter.ViewHolder> {

    private List<PartnerModel> items;
    private Context context;
    /**
     * Search text is fixed at construction. An empty or null value turns highlighting off.
     */
    private String search;

    public RetailersAdapter(Context context, List<PartnerModel> dataList, String search) {
        items = dataList;
        this.context = context;
        this.search = search;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int p) {
        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(R.layout.item_retailer, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int p) {
        final PartnerModel item = items.get(p);

        holder.tvDescription.setText(getDescription(item));

        Picasso.with(context).load(item.getPartnerLogoUrl()).
                error(R.drawable.empty_news)
                .placeholder(R.drawable.empty_news)
                .into(holder.ivImage);

        holder.lParent.setBackgroundResource(getBackgroundColor(p));

        // Set on every bind, so a recycled row posts the retailer it shows now.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getBus().post(new OnRetailerClicked(item));
            }
        });

        // Matching ignores case by lowercasing both strings. Names that don't contain the search,
        // and null names, are set as they are.
        if(!TextUtils.isEmpty(search)) {
            if(item.getName() != null && item.getName().toLowerCase().contains(search.toLowerCase())) {

                // highlight the matched part of the name
                SpannableString text = new SpannableString(item.getName());
                // The span covers only the first match, from its index to that index plus the
                // search length. For example, the name "SuperShop" with the search "shop" colours
                // characters 5 to 9.
                text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.TextOrange)),
                        item.getName().toLowerCase().indexOf(search.toLowerCase()),
                        item.getName().toLowerCase().indexOf(search.toLowerCase())+search.length(), 0);

                holder.tvTitle.setText(text, TextView.BufferType.SPANNABLE);
            }
            else
                holder.tvTitle.setText(item.getName());
        } else {
            // With no search, a null or empty name is shown as empty text.
            holder.tvTitle.setText(!TextUtils.isEmpty(item.getName()) ? item.getName() : "");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<PartnerModel> getAllItems() {
        return items;
    }

    private int getBackgroundColor(int p) {
        // In portrait, even rows are dark and so is the last row, so with 4 items rows 0, 2 and 3
        // are dark. In landscape, rows 0, 3, 4, 7 and 8 are dark and rows 1, 2, 5 and 6 are light.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return p%2 == 0 || p == items.size()-1 ? R.color.news_dark : R.color.news_light;
        else
            return p == 0 || p%4 == 0 || (p+1)%4 == 0 ? R.color.news_dark : R.color.news_light;
    }

    /**
     * Commission type 1 means a percentage, giving "Get 5% back on anything you spend!" for a
     * value of 5. Any other type puts a pound sign before the value, as in "Get £5 back on
     * anything you spend!".
     */
    private String getDescription(PartnerModel item) {
        final StringBuilder builder = new StringBuilder();

        builder.append("Get ");
        if(item.getCommissionType() == 1)
            builder.append(item.getCommissionValue()).append("%");
        else
            builder.append("\u00a3").append(item.getCommissionValue());

        builder.append(" back on anything you spend!");

        return builder.toString();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivImage;
        private TextView tvTitle;

        private TextView tvDescription;

        private Button button;

        private LinearLayout lParent;

        public ViewHolder(View v) {
            super(v);
            ivImage = (ImageView) v.findViewById(R.id.image);
            tvTitle = (TextView) v.findViewById(R.id.title);
            tvDescription = (TextView) v.findViewById(R.id.description);
            button = (Button) v.findViewById(R.id.retailers_button);
            lParent = (LinearLayout) v.findViewById(R.id.parent);
        }
    }
}
