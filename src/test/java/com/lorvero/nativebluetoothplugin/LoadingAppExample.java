/*
 * Acts as an app that loads the plugin, end to end, with Robolectric standing in for the device;
 * it prints results instead of asserting them. It reports NFC hardware and grants permissions,
 * scans and feeds four device reports, then prints the collected names and signal strengths. Next
 * it hands over an A2DP proxy, connects to the nearest device and stops scanning. Finally it sends
 * a file through NFCService and prints what reached Beam, which ShadowBeamNfcAdapter, installed
 * through Config, records.
 */
package com.lorvero.nativebluetoothplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the app that loads the plugin, while Robolectric plays the device.
 * Run it with: mvn test -Dtest=LoadingAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBeamNfcAdapter.class)
public class LoadingAppExample {

    @Test
    public void run() {
        // Must be set before the NFC adapter is looked up further down, and before setMainContext,
        // which reaches for it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NFC);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Sends Robolectric's captured log, including the A2DP proxy's connect line, to the
        // console so the run can be followed.
        ShadowLog.stream = System.out;

        BluetoothService bluetooth = BluetoothService.getInstance();
        bluetooth.setMainContext(activity);
        bluetooth.connectToBluetooth();
        bluetooth.startGettingPairedDevices();

        // The system reports nearby devices; the speaker is found twice.
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Speaker is reported at -70 and later at -40, Headset at -55 and Car kit at -80, so by
        // latest reading Speaker (-40) is nearest, ahead of Headset (-55).
        String[][] reports = {{"00:11:22:33:44:01", "Speaker", "-70"}, {"00:11:22:33:44:02", "Headset", "-55"},
                {"00:11:22:33:44:03", "Car kit", "-80"}, {"00:11:22:33:44:01", "Speaker", "-40"}};
        for (String[] report : reports) {
            BluetoothDevice device = adapter.getRemoteDevice(report[0]);
            shadowOf(device).setName(report[1]);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(report[2])));
        }
        // Unlike in the tests, all four broadcasts are queued before a single idle, which then
        // delivers them in the order sent.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Nearby device names: " + BluetoothService.getNearbyDeviceNamesAsJson());
        System.out.println("Signal strengths: " + BluetoothService.nearbyDeviceSignalStrength());

        // The system hands over its A2DP proxy when the plugin asks for it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, activity), ClassParameter.from(BluetoothAdapter.class, adapter)));
        // Relies on the proxy registered just above; without scan results it would connect
        // nothing.
        bluetooth.connectToNearestPairedDevice();
        bluetooth.stopGettingPairedDevices();

        NFCService nfc = NFCService.getInstance();
        nfc.setMainContext(activity);
        // Shadow.extract yields ShadowBeamNfcAdapter because the Config annotation registers it
        // for NfcAdapter.
        ShadowBeamNfcAdapter beam = Shadow.extract(NfcAdapter.getDefaultAdapter(activity));
        beam.setEnabled(true);
        // Both switches are needed: with NFC off or Beam off, sendFileViaNfc opens a settings
        // screen instead of handing over a file, as NFCServiceTest checks.
        beam.setNdefPushEnabled(true);
        nfc.sendFileViaNfc();
        System.out.println("Handed to Beam: " + Arrays.toString(beam.getBeamPushUris()));
    }
}
