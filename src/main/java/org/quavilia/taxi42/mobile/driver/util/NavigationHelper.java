/*
 * Launches an external navigation app for a trip. init stores a shared list of navigation methods,
 * which hasNavigationMethods and listNavigationMethods expose. startNavigation fills a method's
 * URI template with driver, pickup and destination coordinates and sends an ACTION_VIEW intent to
 * that method's package. It launches only if isPackageAvailable finds the package installed.
 * canApplyNavigationMethod lets callers drop methods whose template needs a coordinate they only
 * have as a negative value.
 */
package org.quavilia.taxi42.mobile.driver.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.quavilia.taxi42.common.AndroidNavigationMethod;

public class NavigationHelper {

    /**
     * Placeholders are matched literally in a method's URI template and replaced by formatted
     * coordinates; placeholders a template lacks are simply unused.
     */
    private static final String FROM_LAT_PARAM = "[{From-Lat}]";

    private static final String FROM_LON_PARAM = "[{From-Lon}]";

    private static final String TO_LAT_PARAM = "[{To-Lat}]";

    private static final String TO_LON_PARAM = "[{To-Lon}]";

    private static final String DRIVER_LAT_PARAM = "[{Driver-Lat}]";

    private static final String DRIVER_LON_PARAM = "[{Driver-Lon}]";

    /**
     * Shared by all callers and null until init runs; init keeps the given list reference rather
     * than copying it.
     */
    private static List<AndroidNavigationMethod> navigationMethods;

    /**
     * There is one formatter per thread because DecimalFormat is not thread-safe. The pattern
     * writes at most five fraction digits with no trailing zeros and always uses '.', whatever the
     * locale, so 55.7558261 becomes 55.75583 and 37.0 becomes 37.
     */
    private static final ThreadLocal<DecimalFormat> FLOAT_5_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            return new DecimalFormat("0.#####", symbols);
        }
    };

    public static void init(List<AndroidNavigationMethod> navigationMethods){
        NavigationHelper.navigationMethods = navigationMethods;
    }

    public static boolean isPackageAvailable(AndroidNavigationMethod navigationMethod, PackageManager packageManager){
        if (packageManager == null)
            return false;
        if (navigationMethod == null)
            return false;
        try {
            // An unknown package throws NameNotFoundException, which falls through to false.
            PackageInfo packageInfo = packageManager.getPackageInfo(navigationMethod.getPackageName(), 0);
            if (packageInfo != null)
                return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public static void startNavigation(AndroidNavigationMethod navigationMethod, Context ctx, double driverLat, double driverLon, double fromLat, double fromLon, double toLat, double toLon){
        // Returns silently when the method is null, its package is missing or its template is
        // empty; ctx itself must not be null.
        if (!isPackageAvailable(navigationMethod, ctx.getPackageManager()))
            return;
        String uriPattern = navigationMethod.getUriPattern();
        if (uriPattern == null || uriPattern.isEmpty())
            return;
        DecimalFormat format = FLOAT_5_FORMAT.get();
        String sDriverLat = format.format(driverLat);
        String sDriverLon = format.format(driverLon);
        String sFromLat = format.format(fromLat);
        String sFromLon = format.format(fromLon);
        String sToLat = format.format(toLat);
        String sToLon = format.format(toLon);
        // Pattern.quote is required because the placeholders contain the regex metacharacters [
        // and {. The replacements hold only digits, '.' and '-', so nothing in them needs
        // escaping.
        String uri = uriPattern.replaceAll(Pattern.quote(DRIVER_LAT_PARAM),sDriverLat)
                .replaceAll(Pattern.quote(DRIVER_LON_PARAM), sDriverLon)
                .replaceAll(Pattern.quote(FROM_LAT_PARAM),sFromLat)
                .replaceAll(Pattern.quote(FROM_LON_PARAM), sFromLon)
                .replaceAll(Pattern.quote(TO_LAT_PARAM), sToLat)
                .replaceAll(Pattern.quote(TO_LON_PARAM), sToLon);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(navigationMethod.getPackageName());
        intent.setData(Uri.parse(uri));
        ctx.startActivity(intent);
    }

    public static boolean hasNavigationMethods(){
        return navigationMethods != null && !navigationMethods.isEmpty();
    }

    public static List<AndroidNavigationMethod> listNavigationMethods(){
        // Returns null, not an empty list, before init; otherwise a read-only view that still
        // reflects later changes to the list given to init.
        if (navigationMethods == null)
            return null;
        return Collections.unmodifiableList(navigationMethods);
    }

    public static boolean canApplyNavigationMethod(AndroidNavigationMethod navigationMethod, double driverLat, double driverLon, double fromLat, double fromLon, double toLat, double toLon){
        // A negative coordinate disqualifies the method only when the template contains that
        // coordinate's placeholder; a null or empty template is never applicable.
        String uriPattern = navigationMethod.getUriPattern();
        if (uriPattern == null || uriPattern.isEmpty())
            return false;
        if (driverLat < 0 && uriPattern.contains(DRIVER_LAT_PARAM))
            return false;
        if (driverLon < 0 && uriPattern.contains(DRIVER_LON_PARAM))
            return false;
        if (fromLat < 0 && uriPattern.contains(FROM_LAT_PARAM))
            return false;
        if (fromLon < 0 && uriPattern.contains(FROM_LON_PARAM))
            return false;
        if (toLat < 0 && uriPattern.contains(TO_LAT_PARAM))
            return false;
        if (toLon < 0 && uriPattern.contains(TO_LON_PARAM))
            return false;
        return true;
    }

}
