// Stand-in for play-services-gcm (not served here): the scope name InstanceID tokens are asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
