/*
 * Checks the store-package lookup against Robolectric's package manager. That manager starts with
 * no such package, so the install check flips only after the test installs a PackageInfo under the
 * same name.
 */
package com.lorrivia.xgen.core.drm.licensing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    // With no assets value the store package is the built-in one, and it counts only once installed.
    @Test
    public void storePackageIsTheBuiltInOneAndCountsOnlyWhenInstalled() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.lorrivia.xgen", PackageHelper.getStorePackageName(context));
        assertFalse(PackageHelper.isStorePackageInstalled(context));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.lorrivia.xgen";
        // The shadow's installPackage registers the package on this context's package manager,
        // which the helper then queries.
        shadowOf(context.getPackageManager()).installPackage(store);
        assertTrue(PackageHelper.isStorePackageInstalled(context));
    }
}
