// Stand-in for the Fabric SDK (not served here): the kits it is handed need no starting, as the
// Crashlytics stand-in writes straight to the Android log.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
