/*
 * Renders redeemed codes as list rows from a fixed list of RedeemDataModel, one view per item,
 * reusing recycled views. The amount goes through the value_pounds pattern in Locale.US. The date
 * is wrapped in the redeem_codes_redeemed_on string, or left empty when the item has none.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.purchaseHistory.RedeemDataModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per redemption: the code, its amount and the day it was redeemed.
 */
public class RedeemCodesAdapter extends BaseAdapter {

    private final Context context;
    private final List<RedeemDataModel> items;
    /**
     * Zero-padded day/month/year with US digits; one formatter per adapter, reused for every row.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public RedeemCodesAdapter(Context context, List<RedeemDataModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RedeemDataModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_redeem_codes, parent, false);
        }
        // Locale.US gives a dot decimal separator on every device. With no redeem date the whole
        // date line is empty, so no "redeemed on" label shows at all.
        RedeemDataModel item = getItem(position);
        ((TextView) convertView.findViewById(R.id.redeem_code)).setText(item.getCode());
        ((TextView) convertView.findViewById(R.id.redeem_amount)).setText(
                String.format(Locale.US, context.getString(R.string.value_pounds), item.getAmount()));
        ((TextView) convertView.findViewById(R.id.redeem_date)).setText(item.getRedeemedOn() == null ? ""
                : context.getString(R.string.redeem_codes_redeemed_on, dateFormat.format(item.getRedeemedOn())));
        return convertView;
    }
}
