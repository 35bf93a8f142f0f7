/*
 * Fills a ListView with transaction history rows, one TransactionHistoryModel per row. getView
 * inflates a row only when no recycled view is offered, and keeps the looked-up text views in a
 * holder stored in the view's tag. It then sets an alternating background and four columns: the
 * date, the retailer, the purchase amount and the total earned.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.purchaseHistory.TransactionHistoryModel;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransactionHistoryAdapter extends ArrayAdapter<TransactionHistoryModel> {

    public TransactionHistoryAdapter(Context context, List<TransactionHistoryModel> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // inflate layout
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_transaction_history, parent, false);

            // get layout widgets instances
            viewHolder.column1 = (TextView) convertView.findViewById(R.id.textView_column1);
            viewHolder.column2 = (TextView) convertView.findViewById(R.id.textView_column2);
            viewHolder.column3 = (TextView) convertView.findViewById(R.id.textView_column3);
            viewHolder.column4 = (TextView) convertView.findViewById(R.id.textView_column4);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set in its tag when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // change background color
        if (position % 2 == 1) {
            // Odd rows (1, 3, …) get the second-row colour, and even rows are reset to transparent
            // so a recycled view does not keep the colour from its last position.
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.club_listview_second_row));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }

        // get data for current view
        TransactionHistoryModel model = getItem(position);

        // Pattern gives a two-digit day, a two-digit month and a four-digit year separated by
        // slashes; a new formatter is made on every call.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // fill the view
        viewHolder.column1.setText(df.format(model.getTransactionDate()));
        viewHolder.column2.setText(model.getRetailer());
        // Numeric values are turned into strings before display.
        viewHolder.column3.setText(String.valueOf(model.getPurchaseAmount()));
        viewHolder.column4.setText(String.valueOf(model.getTotalEarned()));

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Holds the four column views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView column1;
        TextView column2;
        TextView column3;
        TextView column4;
    }
}
