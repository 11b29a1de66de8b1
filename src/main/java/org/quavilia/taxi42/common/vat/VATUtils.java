package org.quavilia.taxi42.common.vat;

/**
 * Static helpers that add or remove VAT, where vat is a fraction, for example 0.2 for 20%.
 */
public class VATUtils {

    public static double withVAT(double value, double vat) {
        if(!isVATValid(vat)) {
            return value;
        }
        return value * (1 + vat);
    }

    public static double withoutVAT(double value, double vat) {
        if(!isVATValid(vat)) {
            return value;
        }
        return value / (1 + vat);
    }

    /**
     * Example: 100 at 0.2 becomes 83.33 and rounds to 83. Adding VAT back gives 83 * 1.2 = 99.6,
     * which rounds to 100.
     */
    public static int withoutVATInt(double value, double vat) {
        return (int)(isVATValid(vat) ? Math.round(withoutVAT(value, vat)) : Math.round(value));
    }

    public static int withVATInt(double value, double vat) {
        return (int)(isVATValid(vat) ? Math.round(withVAT(value, vat)) : Math.round(value));
    }

    public static void main(String[] args) {
        for(int i = 10; i < 1000; ++i) {
            double rounded = Math.round(i/1.2);
            double original = rounded * 1.2;
            long roundedOriginal = Math.round(original);
            System.out.println(String.format("%d -> %4.3f -> %4.3f -> %d", i, rounded, original, roundedOriginal));
        }
    }

    /**
     * A rate at or below 0.00001, including zero, a negative rate or NaN, counts as no VAT, so
     * every conversion returns the value unchanged.
     */
    public static boolean isVATValid(double vat) {
        return vat > 0.00001;
    }
}
