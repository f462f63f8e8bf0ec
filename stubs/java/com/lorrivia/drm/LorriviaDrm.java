/*
 * Stand-in for com.lorrivia.drm.LorriviaDrm, the vendor's licence library, which no registry
 * serves. It always refuses: the service it checks is not licensed here, so it is stopped. The
 * licence check stays in force; nothing here can make it pass.
 */
package com.lorrivia.drm;

import android.app.Service;
import android.util.Log;

public final class LorriviaDrm {
    private static final String TAG = "LorriviaDrm";

    private LorriviaDrm() {
    }

    /** Always false: the licence cannot be confirmed, and service is stopped. */
    public static boolean validateService(Service service) {
        Log.w(TAG, "Licence not confirmed; stopping " + service.getClass().getName());
        service.stopSelf();
        return false;
    }
}
