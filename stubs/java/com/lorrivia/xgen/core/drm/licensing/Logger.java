/*
 * Stand-in for com.lorrivia.xgen.core.drm.licensing.Logger of the vendor's licence library, which
 * no registry serves. Writes to android.util.Log.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Licensing";

    private Logger() {
    }

    public static void printStackTrace(Throwable t) {
        Log.w(TAG, t);
    }
}
