/*
 * Stand-in for the third-party banner/update SDK's entry class, an ad/update service that is not
 * rebuilt here. g(Activity) only notes the call.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("AV-ELRAVEX", "Banner SDK stand-in started for " + activity.getLocalClassName());
    }
}
