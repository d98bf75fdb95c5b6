// Stand-in for play-services-gcm (not served here): keeps the topics a token subscribed to.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private static GcmPubSub instance;
    private final Set<String> subscriptions = new HashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) instance = new GcmPubSub();
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) {
        subscriptions.add(registrationToken + topic);
    }
}
