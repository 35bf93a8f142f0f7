/*
 * Renders purchase rows for a ListView from a fixed list of PurchaseModel, filling four text
 * fields of one row per item. A missing partner or date shows as a blank and a missing amount as
 * 0. Amounts go through the value_pounds pattern first and are then placed into the amount and
 * earned string resources.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.purchaseHistory.PurchaseModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per purchase: retailer, date, amount spent and amount earned.
 */
public class PaymentAdapter extends BaseAdapter {

    private final Context context;
    private final List<PurchaseModel> items;
    /**
     * Day and month are zero-padded with US digits, so the fifth of March shows as "05/03/"
     * followed by the year.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public PaymentAdapter(Context context, List<PurchaseModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PurchaseModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent for its layout params but not attached, because the
            // ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_payment, parent, false);
        }
        // Each null check blanks only its own field, so a row with no partner still shows its date
        // and amounts.
        PurchaseModel item = getItem(position);
        ((TextView) convertView.findViewById(R.id.payment_retailer)).setText(
                item.getPartner() == null ? "" : item.getPartner().getName());
        ((TextView) convertView.findViewById(R.id.payment_date)).setText(
                item.getPurchaseDate() == null ? "" : dateFormat.format(item.getPurchaseDate()));
        ((TextView) convertView.findViewById(R.id.payment_amount)).setText(
                context.getString(R.string.payment_purchase_amount, formatPounds(item.getPurchaseAmount())));
        ((TextView) convertView.findViewById(R.id.payment_earned)).setText(
                context.getString(R.string.payment_earned_amount, formatPounds(item.getEarnedAmount())));
        return convertView;
    }

    private String formatPounds(Float value) {
        // value_pounds is used as a String.format pattern, and Locale.US keeps a dot as the
        // decimal separator whatever the device locale.
        return String.format(Locale.US, context.getString(R.string.value_pounds), value == null ? 0f : value);
    }
}
