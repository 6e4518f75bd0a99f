/*
 * Stand-in for the Android Beam service of a device that has it, for the tests and the example.
 * On Android 15, which Robolectric runs, NfcAdapter.isNdefPushEnabled is always false and
 * setBeamPushUris does nothing. This Robolectric shadow of NfcAdapter keeps the rest of
 * ShadowNfcAdapter, answers isNdefPushEnabled with what was set, and keeps the Uris handed to Beam.
 */
package com.lorvero.nativebluetoothplugin;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class ShadowBeamNfcAdapter extends ShadowNfcAdapter {

    private boolean ndefPushEnabled;

    private Uri[] beamPushUris;

    /**
     * Switches Android Beam on or off, as the user would in the device's settings.
     * @param enabled true for on
     */
    public void setNdefPushEnabled(boolean enabled) {
        ndefPushEnabled = enabled;
    }

    @Implementation
    protected boolean isNdefPushEnabled() {
        return ndefPushEnabled;
    }

    @Implementation
    protected void setBeamPushUris(Uri[] uris, Activity activity) {
        // Only stores the array. The real method, where Beam is supported, throws on a null
        // activity or on a Uri that is null or whose scheme is neither file nor content.
        beamPushUris = uris;
    }

    /**
     * Returns the Uris that were last handed to Beam.
     * @return the Uris, or null if none were handed over
     */
    public Uri[] getBeamPushUris() {
        return beamPushUris;
    }
}
