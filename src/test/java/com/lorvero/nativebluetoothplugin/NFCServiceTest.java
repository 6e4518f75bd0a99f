/*
 * Checks NFCService against Robolectric's NfcAdapter with ShadowBeamNfcAdapter installed, so
 * Beam's on/off state can be set and the Uris pushed to it read back. setUp reports NFC hardware
 * and grants the permission and feature before looking up the adapter, then points the shared
 * service at the new activity. The tests cover foreground dispatch, sendFileViaNfc's three cases
 * (NFC off, Beam off, both on) and a device without NFC.
 */
package com.lorvero.nativebluetoothplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBeamNfcAdapter.class)
public class NFCServiceTest {

    private Activity activity;
    private ShadowBeamNfcAdapter nfc;
    private NFCService service;

    @Before
    public void setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NFC);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = Shadow.extract(NfcAdapter.getDefaultAdapter(activity));
        service = NFCService.getInstance();
        service.setMainContext(activity);
    }

    @Test
    public void setMainContextEnablesForegroundDispatch() {
        // Nothing beyond setUp runs here, so setMainContext alone must register this activity with
        // a pending intent for foreground dispatch.
        assertSame(activity, nfc.getEnabledActivity());
        assertNotNull(nfc.getIntent());
    }

    @Test
    public void sendFileOpensTheMissingSettingOrBeamsCatJpg() {
        nfc.setEnabled(false);
        service.sendFileViaNfc();
        // Each case consumes one started activity: NFC off opens the NFC settings, and Beam off
        // opens the Beam sharing settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        nfc.setEnabled(true);
        service.sendFileViaNfc();
        assertEquals(Settings.ACTION_NFCSHARING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // While Beam is off, no Uri may reach it, so the array stays null as the shadow starts.
        assertNull(nfc.getBeamPushUris());

        nfc.setNdefPushEnabled(true);
        service.sendFileViaNfc();
        File cat = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cat.jpg");
        // The file is only named, never created, so this checks the Uri built for
        // Pictures/cat.jpg, not that the file exists.
        assertArrayEquals(new Uri[]{Uri.fromFile(cat)}, nfc.getBeamPushUris());
        // Both settings intents were taken above, so null here means the successful send opened no
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNfcHardwareSetupAndSendDoNothing() {
        // setUp has already run with hardware present. This turns it off and uses a fresh
        // activity, so neither setMainContext nor sendFileViaNfc may start any activity.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        service.setMainContext(plain);
        service.sendFileViaNfc();
        assertNull(shadowOf(plain).getNextStartedActivity());
    }
}
