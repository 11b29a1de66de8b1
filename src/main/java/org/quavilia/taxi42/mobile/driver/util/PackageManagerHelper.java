/*
 * Reports whether a package is installed by asking the context's PackageManager for its info. A
 * NameNotFoundException means false; GET_META_DATA only shapes the unused result.
 */
package org.quavilia.taxi42.mobile.driver.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    public static boolean testPackageInstalled(String packageName, Context ctx) {

        PackageManager pm = ctx.getPackageManager();

        try {
            pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);

            return true;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }
}
