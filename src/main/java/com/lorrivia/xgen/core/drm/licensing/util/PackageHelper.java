/*
 * Reads facts about this app and one other package through the Android PackageManager: whether the
 * store package is installed, a digest of this app's signing certificate, its display name, and
 * its version name and code. The store package name comes from an assets entry named
 * LORRIVIA_PACKAGE_NAME when that entry is present and non-blank, otherwise from a fixed constant.
 * isStorePackageInstalled chains that lookup into isPackageInstalled. Every method is static and
 * keeps no state, so calls can come in any order. A missing package is turned into an empty
 * string, null, false or -1, except in getThisPackageInfo, which passes NameNotFoundException on.
 */
package com.lorrivia.xgen.core.drm.licensing.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageHelper {
    /**
     * Fallback store package name, used whenever the assets lookup yields nothing usable.
     */
    private static final String LORRIVIA_APP_STORE_PKG_NAME = "com.lorrivia.xgen";

    public static boolean isStorePackageInstalled(Context applicationContext) {
        String packageName = getStorePackageName(applicationContext);
        return isPackageInstalled(applicationContext, packageName);
    }



    /**
     * Installation is inferred from getPackageInfo throwing NameNotFoundException for an unknown
     * name; the returned info itself is discarded.
     */
    public static boolean isPackageInstalled(Context applicationContext, String packageName) {
        final PackageManager packageManager = applicationContext.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public static String getStorePackageName(Context applicationContext) {

        String storePkgName = null;

        // Any exception from the assets lookup is swallowed, which leaves storePkgName null so the
        // constant below is returned.
        try {
            // first try to get the package name from assets file
            storePkgName = AssetsHelper.get(applicationContext, "LORRIVIA_PACKAGE_NAME");

        } catch (Exception e) {
            // nothing
        }

        // A whitespace-only value counts as missing: for example "  " trims to length 0 and yields
        // the constant. A non-blank value is returned untrimmed.
        if (storePkgName == null || storePkgName.trim().length() == 0) {

            return LORRIVIA_APP_STORE_PKG_NAME;

        }

        return storePkgName;
    }

    /**
     * Hashes the first signing certificate with the "SHA" (SHA-1) digest and Base64-encodes it;
     * DEFAULT flags append a newline, so the 20-byte digest becomes 28 characters plus a line
     * break. The result is "" when there are no signatures or any step throws, so callers cannot
     * tell a failure apart from an absent certificate.
     */
    public static String getSHAKey(Context applicationContext) {
        StringBuilder sb = new StringBuilder();

        try {
            PackageManager pm = applicationContext.getPackageManager();
            String packageName = applicationContext.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = null;
            packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            // Only signatures[0] is hashed; any further certificates are ignored.
            if (signatures.length > 0) {
                byte[] cert = signatures[0].toByteArray();
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(cert);
                sb.append(android.util.Base64.encodeToString(messageDigest.digest(), android.util.Base64.DEFAULT));
            }
        } catch (NameNotFoundException e1) {
            // ignored
        } catch (NoSuchAlgorithmException e) {
            // ignored
        } catch (Exception e2) {
            // ignored
        }
        return sb.toString();
    }

    public static String getAppName(Context applicationContext) {
        String appName = "";
        try {
            PackageInfo packageInfo = getThisPackageInfo(applicationContext);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return "";
            }
            // A non-empty name field takes priority over the label loaded from the package
            // manager. The inner null check cannot fail once the outer test has passed.
            if (packageInfo.applicationInfo.name != null && packageInfo.applicationInfo.name.length() != 0) {
                appName = packageInfo.applicationInfo.name != null ? packageInfo.applicationInfo.name : "";
            } else {
                CharSequence cs = packageInfo.applicationInfo.loadLabel(applicationContext.getPackageManager());
                appName = cs != null ? cs.toString() : "";
            }
        } catch (NameNotFoundException e) {
            Logger.printStackTrace(e);
        }
        return appName;
    }

    /**
     * Flags 0 asks only for the basic PackageInfo fields, which is enough for applicationInfo and
     * version data.
     */
    public static PackageInfo getThisPackageInfo(Context applicationContext) throws NameNotFoundException {
        return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
    }

    public static String getVersionName(Context applicationContext) {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Returns -1 when the package is not found, so getStringVersionCode then yields "-1".
     */
    public static int getVersionCode(Context applicationContext) {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            Logger.printStackTrace(e);
            return -1;
        }
    }

    public static String getStringVersionCode(Context applicationContext) {
        return Integer.toString(getVersionCode(applicationContext));
    }
}
