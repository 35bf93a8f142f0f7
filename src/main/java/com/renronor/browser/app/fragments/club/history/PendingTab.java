/*
 * Shows pending purchases through a PaymentAdapter. The tab title comes from resources, and the
 * empty-list message is fixed.
 */
package com.renronor.browser.app.fragments.club.history;

import android.support.annotation.Nullable;
import android.widget.BaseAdapter;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.club.adapters.PaymentAdapter;
import com.renronor.browser.app.models.purchaseHistory.PurchaseModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PendingTab extends BaseTab<PurchaseModel> {

    @NotNull
    @Override
    public String getTitleImpl() {
        // Resolved through the application instance, so the title is available even while the
        // fragment is not attached.
        return App.getInstance().getString(R.string.pending);
    }

    @NotNull
    @Override
    public BaseAdapter getAdapter(@Nullable List<PurchaseModel> list) {
        // A null list, before data or on error, becomes an empty list, so the adapter always gets
        // one.
        return new PaymentAdapter(getActivity(), list == null ? new ArrayList<PurchaseModel>() : list);
    }

    @NotNull
    @Override
    public String getEmptyListText() {
        return "There are no pending purchases";
    }

}
