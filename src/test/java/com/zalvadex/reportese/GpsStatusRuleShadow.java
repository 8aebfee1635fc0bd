package com.zalvadex.reportese;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

// The host's rule for GpsStatus listeners: Android refuses them only to apps that target 31 or more
// (LocationManager.BLOCK_GPS_STATUS_USAGE), where Robolectric refuses them at every API level over 30.
@Implements(LocationManager.class)
public class GpsStatusRuleShadow extends ShadowLocationManager {
    private static void checkAllowed() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkAllowed();
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkAllowed();
    }
}
