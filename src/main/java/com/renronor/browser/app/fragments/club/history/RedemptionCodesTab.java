/*
 * Shows redemption codes through a RedeemCodesAdapter. The tab title comes from resources, and the
 * empty-list message is fixed.
 */
package com.renronor.browser.app.fragments.club.history;

import android.support.annotation.Nullable;
import android.widget.BaseAdapter;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.club.adapters.RedeemCodesAdapter;
import com.renronor.browser.app.models.purchaseHistory.RedeemDataModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RedemptionCodesTab extends BaseTab<RedeemDataModel> {

    @NotNull
    @Override
    public String getTitleImpl() {
        // Resolved through the application instance, so the title is available even while the
        // fragment is not attached.
        return App.getInstance().getString(R.string.redemption_codes);
    }

    @NotNull
    @Override
    public BaseAdapter getAdapter(@Nullable List<RedeemDataModel> list) {
        // A null list, before data or on error, becomes an empty list, so the adapter always gets
        // one.
        return new RedeemCodesAdapter(getActivity(), list == null ? new ArrayList<RedeemDataModel>() : list);
    }

    @NotNull
    @Override
    public String getEmptyListText() {
        return "There are no redemption codes";
    }
}
