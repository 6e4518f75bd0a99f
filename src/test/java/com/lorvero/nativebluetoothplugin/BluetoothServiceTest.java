/*
 * Checks BluetoothService's discovery and A2DP connection under Robolectric by driving it as an
 * app would: setMainContext, connectToBluetooth, startGettingPairedDevices, then simulated
 * ACTION_FOUND broadcasts sent by found. Each test starts from setUp, which grants the Bluetooth
 * and location permissions, empties the service's static lists, clears its scanning flag and turns
 * the shadow adapter on. Results are read back through the service's static getters.
 * connectToNearest learns which device was chosen by collecting log lines tagged BluetoothA2dp
 * that begin with "connect(".
 */
package com.lorvero.nativebluetoothplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothService service;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can send broadcasts
        // and record the activities it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The service's lists and flag are static and outlive a test inside one sandbox.
        BluetoothService.getNearbyDevices().clear();
        BluetoothService.getNearbyDeviceNames().clear();
        BluetoothService.nearbyDeviceSignalStrength().clear();
        // This list is reached by reflection through its field name, so renaming that field in
        // BluetoothService breaks every test here at setUp.
        ReflectionHelpers.<List<?>>getStaticField(BluetoothService.class, "nearbyDevicesWithRSSI").clear();
        // Without this reset, a scan left running by an earlier test would make
        // startGettingPairedDevices skip starting discovery, which the second-start check below
        // relies on.
        ReflectionHelpers.setStaticField(BluetoothService.class, "currentlyScanningForNearbyDevices", false);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // connectToBluetooth asks the user to enable the adapter only while it is off, so the
        // tests start with it on.
        shadowOf(adapter).setEnabled(true);
        service = BluetoothService.getInstance();
        service.setMainContext(activity);
    }

    /**
     * Simulates the system reporting one discovered device, with the RSSI put in as a short to
     * match the EXTRA_RSSI type. Idling the main looper delivers the broadcast to registered
     * receivers before the caller reads any list.
     */
    private void found(String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectToBluetoothAsksToEnableOnlyWhenOff() {
        shadowOf(adapter).setEnabled(false);
        service.connectToBluetooth();
        // With the adapter off, the started activity must be the system's enable request; once it
        // is on, a second call must start nothing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        service.connectToBluetooth();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanListsNamedDevicesWithTheirLatestReading() {
        service.connectToBluetooth();
        service.startGettingPairedDevices();
        assertTrue(adapter.isDiscovering());
        assertTrue(BluetoothService.getCurrentlyScanningForNearbyDevices());

        // Speaker is reported at -60, then Headset at -40, then Speaker again at -30, and an
        // unnamed device at -20. The expected device order is Headset then Speaker, while names
        // and strengths keep the first-seen order Speaker, Headset with Speaker's first reading of
        // -60. The nameless device appears in none of the lists.
        found("00:11:22:33:44:01", "Speaker", -60);
        found("00:11:22:33:44:02", "Headset", -40);
        found("00:11:22:33:44:01", "Speaker", -30);
        found("00:11:22:33:44:03", null, -20);

        assertEquals(Arrays.asList("00:11:22:33:44:02", "00:11:22:33:44:01"),
                BluetoothService.getNearbyDevices().stream().map(BluetoothDevice::getAddress)
                        .collect(Collectors.toList()));
        assertEquals(Arrays.asList("Speaker", "Headset"), BluetoothService.getNearbyDeviceNames());
        // The JSON form is a plain array of the names in the same order as getNearbyDeviceNames.
        assertEquals("[\"Speaker\",\"Headset\"]", BluetoothService.getNearbyDeviceNamesAsJson());
        assertEquals(Arrays.asList("-60", "-40"), BluetoothService.nearbyDeviceSignalStrength());

        // A second start while scanning starts no new discovery.
        adapter.cancelDiscovery();
        service.startGettingPairedDevices();
        assertFalse(adapter.isDiscovering());

        // Only this broadcast is expected to clear the scanning flag once discovery ends by
        // itself.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothService.getCurrentlyScanningForNearbyDevices());
    }

    @Test
    public void stopCancelsDiscovery() {
        service.connectToBluetooth();
        service.startGettingPairedDevices();
        service.stopGettingPairedDevices();
        assertFalse(adapter.isDiscovering());
        assertFalse(BluetoothService.getCurrentlyScanningForNearbyDevices());
    }

    /**
     * Builds a BluetoothA2dp through its (Context, BluetoothAdapter) constructor and registers it
     * as the adapter's A2DP proxy, so a request for that profile is answered with it. The log is
     * cleared first so that only connect calls made by this call are returned.
     */
    private List<String> connectToNearest() {
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, activity), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ShadowLog.clear();
        service.connectToNearestPairedDevice();
        List<String> connects = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothA2dp")) {
            if (item.msg.startsWith("connect(")) {
                connects.add(item.msg);
            }
        }
        return connects;
    }

    @Test
    public void connectToNearestPicksTheStrongestLatestSignal() {
        service.connectToBluetooth();
        service.startGettingPairedDevices();
        // Speaker at -50, Headset at -70, then Speaker again at -80. By latest reading Headset
        // (-70) beats Speaker (-80), whereas by first reading Speaker (-50) would win, so exactly
        // one connect naming 44:02 proves the latest reading is used.
        found("00:11:22:33:44:01", "Speaker", -50);
        found("00:11:22:33:44:02", "Headset", -70);
        found("00:11:22:33:44:01", "Speaker", -80);

        List<String> connects = connectToNearest();
        assertEquals(1, connects.size());
        // The connect line itself is the failure message, so a wrong pick shows which address was
        // chosen.
        assertTrue(connects.get(0), connects.get(0).contains("44:02"));
    }

    @Test
    public void connectToNearestConnectsNothingWithoutDevices() {
        service.connectToBluetooth();
        // With no devices found, there must be no connect call at all.
        assertTrue(connectToNearest().isEmpty());
    }
}
