/*
 * Checks VAT conversions where the rate is a fraction (0.2 for 20%): withVAT multiplies by 1 +
 * rate, withoutVAT divides by it, and the Int variants round to the nearest integer.
 */
package org.quavilia.taxi42.common.vat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VATUtilsTest {

    @Test
    public void addsAndRemovesVatAsAFraction() {
        assertEquals(120.0, VATUtils.withVAT(100, 0.2), 1e-9);
        assertEquals(100.0, VATUtils.withoutVAT(120, 0.2), 1e-9);
        // 100 / 1.2 = 83.33 -> 83; 83 * 1.2 = 99.6 -> 100.
        assertEquals(83, VATUtils.withoutVATInt(100, 0.2));
        assertEquals(100, VATUtils.withVATInt(83, 0.2));
    }

    @Test
    public void aRateAtOrBelowOneHundredThousandthIsNoVat() {
        // A zero, tiny, negative or NaN rate leaves the amount unchanged, while the Int variants
        // still round 99.6 to 100.
        for (double vat : new double[]{0, 0.00001, -0.2, Double.NaN}) {
            assertEquals(99.6, VATUtils.withVAT(99.6, vat), 0);
            assertEquals(99.6, VATUtils.withoutVAT(99.6, vat), 0);
            assertEquals(100, VATUtils.withVATInt(99.6, vat));
            assertEquals(100, VATUtils.withoutVATInt(99.6, vat));
        }
        // A rate of 0.0001 is just above the cut-off and is applied.
        assertEquals(100.01, VATUtils.withVAT(100, 0.0001), 1e-9);
    }
}
