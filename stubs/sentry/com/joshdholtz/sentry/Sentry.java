// Stand-in for the Sentry crash-reporting client, which no registry serves: it logs each
// captured exception instead of sending it.
package com.joshdholtz.sentry;

import android.util.Log;

public class Sentry {

    public static void captureException(Throwable t) {
        Log.e("Sentry", "captured exception", t);
    }
}
