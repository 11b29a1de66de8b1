/*
 * Supplies per-thread date and number formatters: SimpleDateFormat and DecimalFormat are not
 * thread-safe, so ThreadLocal.withInitial gives each thread its own instance on first get(). The
 * client date patterns put the day first, while the server pattern is year-first with a literal T.
 * The money and kilometre formats use a comma as decimal separator and the others a dot. Two
 * helpers build short hour and route-distance strings on top of these formatters.
 */
package org.quavilia.taxi42.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

public class Formatters {
    public static final ThreadLocal<SimpleDateFormat> DATE_CLIENT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));
    public static final ThreadLocal<SimpleDateFormat> DATETIME_CLIENT_DD_MM_YYYY_HH_MM_SS = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
    public static final ThreadLocal<SimpleDateFormat> DATETIME_CLIENT_DD_MM_YYYY_HH_MM = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));
    public static final ThreadLocal<SimpleDateFormat> DATETIME_SERVER_YYYY_MM_DD_HH_MM_T = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"));
    /**
     * The pattern "0.##" drops trailing zeros and keeps at most two decimals, so 12.5 prints as
     * 12,5 and 7.0 as 7.
     */
    public static final ThreadLocal<DecimalFormat> MONEY = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("0.##", symbols);
    });
    public static final ThreadLocal<DecimalFormat> DOUBLE = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        return new DecimalFormat("0.#########", symbols);
    });
    public static final ThreadLocal<DecimalFormat> FLOAT = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        return new DecimalFormat("0.####", symbols);
    });
    public static final ThreadLocal<DecimalFormat> DISTANCE_KM = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("0.##", symbols);
    });
    public static final ThreadLocal<DecimalFormat> DISTANCE_KM1 = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("0.#", symbols);
    });
    /**
     * The pattern "0.0" always shows exactly one decimal, so 60 prints as 60.0.
     */
    public static final ThreadLocal<DecimalFormat> SPEED = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        return new DecimalFormat("0.0", symbols);
    });

    public static String formatHours(int hours) {
        // Negative input yields an empty string rather than a label.
        if (hours < 0) return "";
        // Exactly 24 is not split and stays "24ч.". 50 gives 2 days plus 2 remaining hours, and 48
        // gives only the day part because zero remaining hours are dropped.
        if (hours > 24) {
            int days = hours / 24;
            int remainHours = hours - 24 * days;
            return "" + days + "дн." + (remainHours > 0 ? (" " + remainHours + "ч.") : "");
        } else {
            return "" + hours + "ч.";
        }
    }

    public static String formatRouteDistance(double distance) {
        // Uses the one-decimal comma format, so 12.34 becomes "~12,3км".
        return String.format("~%sкм", DISTANCE_KM1.get().format(distance));
    }

}
