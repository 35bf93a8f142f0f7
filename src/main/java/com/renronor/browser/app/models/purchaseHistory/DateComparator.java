/*
 * Sorts dated models newest first by reversing the comparison; both dates must be non-null.
 */
package com.renronor.browser.app.models.purchaseHistory;

import java.util.Comparator;

public class DateComparator implements Comparator<IModelWithDate> {
    @Override
    public int compare(IModelWithDate lhs, IModelWithDate rhs) {
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
