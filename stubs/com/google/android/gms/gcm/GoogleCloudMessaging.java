// Stand-in for Google Cloud Messaging (Google Play services' push registration), not the real library:
// register gives this install a new registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        return senderId + ":" + UUID.randomUUID();
    }
}
