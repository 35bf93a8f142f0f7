/*
 * Exposes one date so DateComparator can sort models by it.
 */
package com.renronor.browser.app.models.purchaseHistory;

import java.util.Date;

public interface IModelWithDate{
    Date getDate();
}
