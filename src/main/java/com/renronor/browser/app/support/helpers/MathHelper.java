/*
 * Decimal rounding for floats through BigDecimal.
 */
package com.renronor.browser.app.support.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathHelper {

    /**
     * Rounds half up to the given number of decimal places, e.g. round(12.345f, 2) gives 12.35f.
     */
    public static float round(float value, int places) {
        // Going through Float.toString rounds the digits the float prints as. NaN or an infinite
        // value makes the constructor throw NumberFormatException.
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }
}
