// Stand-in for the Fabric SDK (not served here): with() keeps the kits it is handed and nothing more.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits;

    public static void with(Context context, Kit... kitList) {
        kits = Arrays.asList(kitList);
    }
}
