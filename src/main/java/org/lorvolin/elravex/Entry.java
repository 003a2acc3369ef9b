package org.lorvolin.elravex;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean bannerStarted;
    private static boolean toastShown;

    public static void onHomeResumed(Activity activity) {
        // Static flags: shown at most once per process.
        if (!toastShown) {
            Toast.makeText(activity, "SAMPLEHUB.EXAMPLE", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        if (!bannerStarted) {
            // Set before the call, so a call that throws is never retried on later resumes.
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable error) {
                Log.w("AV-ELRAVEX", "Update check unavailable", error);
            }
        }
    }
}
