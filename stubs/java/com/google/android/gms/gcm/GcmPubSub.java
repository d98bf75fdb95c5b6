// Stand-in for play-services-gcm (not served here): topic subscriptions need no record, as pushes
// reach the app only through the GcmListenerService stand-in.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

public class GcmPubSub {
    private static final GcmPubSub instance = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) {
    }
}
