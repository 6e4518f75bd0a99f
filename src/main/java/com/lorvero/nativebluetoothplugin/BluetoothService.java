package com.lorvero.nativebluetoothplugin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

/**
 * This class is a service that communicates with the Bluetooth protocol. Only one instance of this service should be ran in an application.
 */
public class BluetoothService {

    /**
     * A private constructor. Prohibits the user from calling the constructor.
     */
    private BluetoothService() {
    }

    /**
     * A static instance of this {@link BluetoothService} class.
     */
    private static final BluetoothService ourInstance = new BluetoothService();

    /**
     * Returns the single instance of this BluetoothService.
     * @return the instance of BluetoothService
     */
    public static BluetoothService getInstance() {
        // The instance is created eagerly at class load. The adapter and device lists are static,
        // so they are shared either way.
        return ourInstance;
    }

    /**
     * The UUID of the Bluetooth service.
     */
    private static final UUID MY_UUID = UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB");

    /**
     * A TAG for logging purposes.
     */
    private final static String TAG = "UNP";

    /**
     * The context to use.
     */
    private Context mainContext;

    /**
     * A Bluetooth adapter.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * True if and only if the Bluetooth service is currently scanning for nearby devices. Otherwise false.
     */
    private static Boolean currentlyScanningForNearbyDevices = false;

    /**
     * A list of all nearby Bluetooth devices.
     */
    private static ArrayList<BluetoothDevice> nearbyDevices = new ArrayList<>();

    /**
     * A list of all nearby Bluetooth devices with their respective signal strength.
     */
    private static ArrayList<BluetoothDeviceWithRSSI> nearbyDevicesWithRSSI = new ArrayList<>();

    /**
     * A list of all names of the nearby Bluetooth devices.
     */
    private static ArrayList<String> nearbyDeviceNames = new ArrayList<>();

    /**
     * A list of all signal strengths of the nearby Bluetooth devices.
     */
    private static ArrayList<String> nearbyDeviceSignalStrength = new ArrayList<>();

    /**
     * Sets the context that will be used by the service.
     * @param mainContext The Context to use
     */
    public void setMainContext(Context mainContext) {
        this.mainContext = mainContext;
    }

    /**
     * Returns the list of nearby Bluetooth devices.
     * @return nearbyDevices
     */
    public static ArrayList<BluetoothDevice> getNearbyDevices() {
        return nearbyDevices;
    }

    /**
     * Returns true if and only if the service is currently scanning for nearby devices. Otherwise false.
     * @return true if and only if the service is currently scanning for nearby devices
     */
    public static Boolean getCurrentlyScanningForNearbyDevices() {
        return currentlyScanningForNearbyDevices;
    }

    /**
     * Returns the list of the names of all nearby Bluetooth devices.
     * @return nearbyDeviceNames
     */
    public static ArrayList<String> getNearbyDeviceNames() {
        return nearbyDeviceNames;
    }

    /**
     * Returns the list of the names of all nearby Bluetooth devices, but in JSON format.
     * @return json string
     */
    public static String getNearbyDeviceNamesAsJson() {
        // An empty name list yields "[]", and two names give, for example, ["A","B"].
        JSONArray jsonArray = new JSONArray();
        for (String name : nearbyDeviceNames) {
            jsonArray.put(name);
        }
        return jsonArray.toString();
    }

    /**
     * Returns the list of signal strengths of all nearby Bluetooth devices.
     * @return nearbyDeviceSignalStrength
     */
    public static ArrayList<String> nearbyDeviceSignalStrength() {
        return nearbyDeviceSignalStrength;
    }

    /**
     * Will open a small dialog box that asks the user for permission to connect to Bluetooth if Bluetooth is not already enabled.
     */
    public void connectToBluetooth() {
        Log.d(TAG, "Trying to connect to bluetooth");
        BluetoothManager bluetoothManager = (BluetoothManager) mainContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter goes into a static field that the scan and connect methods read, so this
        // must run before them. It is null on hardware without Bluetooth.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mainContext.startActivity(enableBtIntent);
        }
        Log.d(TAG, "Connected to bluetooth");
    }

    /**
     * A broadcast receiver that will catch all Bluetooth signals that are thrown by newly found nearby devices.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received intent with action " + intent.getAction());
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE (-32768) marks a missing reading. It is still greater than the
                // Integer.MIN_VALUE start used when picking the nearest device, so such an entry
                // can be chosen.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // Replace the entry if this device is already in the list of nearby devices.
                Boolean deviceAlreadyInList = false;
                // Devices are matched by MAC address, so a device reported repeatedly keeps a
                // single entry holding its latest signal strength.
                for (BluetoothDeviceWithRSSI tmpDevice : nearbyDevicesWithRSSI) {
                    if (tmpDevice.getDevice().getAddress().equals(device.getAddress())) {
                        BluetoothDeviceWithRSSI newDevice = new BluetoothDeviceWithRSSI(device, rssi);
                        nearbyDevicesWithRSSI.remove(tmpDevice);
                        // The refreshed entry moves to the end of the list, so the order follows
                        // the most recent report.
                        nearbyDevicesWithRSSI.add(newDevice);

                        // tmpDevice.getDevice() is the object stored when the entry was first
                        // added, so this removes that same element.
                        nearbyDevices.remove(tmpDevice.getDevice());
                        nearbyDevices.add(device);

                        deviceAlreadyInList = true;
                        // Required because the list was modified during the for-each. Continuing
                        // the iteration would throw ConcurrentModificationException.
                        break;
                    }
                }

                // Add the new device to the nearby devices list because it is not there yet.
                if (!deviceAlreadyInList && device.getName() != null && !device.getName().equals("null")) {
                    BluetoothDeviceWithRSSI deviceWithRSSI = new BluetoothDeviceWithRSSI(device, rssi);
                    nearbyDevicesWithRSSI.add(deviceWithRSSI);
                    nearbyDevices.add(device);
                    nearbyDeviceNames.add(device.getName());
                    nearbyDeviceSignalStrength.add(rssi + "");
                }

                Log.d(TAG, "Found device " + device.getName() + " with signal strength " + rssi + " and MAC address " + device.getAddress());

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                currentlyScanningForNearbyDevices = false;
                mainContext.unregisterReceiver(broadcastReceiver);
            }
        }
    };

    /**
     * Starts scanning for nearby devices (via Bluetooth).
     */
    public void startGettingPairedDevices() {
        // The flag, set only when discovery starts, stops a second discovery from starting while
        // one is running. It is cleared by stopGettingPairedDevices or by ACTION_DISCOVERY_FINISHED.
        if (!currentlyScanningForNearbyDevices) {
            Log.d(TAG, "Starting scan for paired Bluetooth devices...");
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mainContext.registerReceiver(broadcastReceiver, filter);

            // Requires connectToBluetooth to have run first, since bluetoothAdapter is only set
            // there.
            currentlyScanningForNearbyDevices = bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Stops scanning for nearby devices.
     */
    public void stopGettingPairedDevices() {
        if (currentlyScanningForNearbyDevices) {
            Log.d(TAG, "Stopping scan for paired Bluetooth devices...");
            bluetoothAdapter.cancelDiscovery();
            currentlyScanningForNearbyDevices = false;
            mainContext.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * The service listener for the A2DP profile proxy.
     * This is called when the profile proxy is connected. This is a callback function.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        /**
         * The callback of the ServiceListener.
         * This will be called when the A2DP profile proxy has been connected.
         * In this function the actual process of connecting to a specific device starts.
         * @param profile
         * @param proxy
         */
        @SuppressLint("PrivateApi")
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "On service connected");

            Method connect = null;
            try {
                // connect is looked up by reflection. If it is absent, connect stays null and no
                // connection is attempted below.
                connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            BluetoothDevice result = null;
            int biggestRssi = Integer.MIN_VALUE;

            // Find the nearest device by comparing signal strength for each found device.
            Log.d(TAG, "Trying to connect to nearest device...");
            for (BluetoothDeviceWithRSSI tmpDevice : nearbyDevicesWithRSSI) {
                // The comparison is strict, so on equal signal strength the earlier list entry
                // wins. With an empty list, result stays null.
                if (tmpDevice.getRssi()>biggestRssi) {
                    biggestRssi = tmpDevice.getRssi();
                    result = tmpDevice.getDevice();
                }
            }

            // Connect to the device with the strongest signal, if one was found.
            if (connect != null && result != null) {
                connect.setAccessible(true); //The method 'connect' is not part of the public API
                try {
                    Log.d(TAG, "connecting...");
                    // The hidden method is invoked on the A2DP proxy. Its return value is ignored
                    // and failures are only printed.
                    connect.invoke(proxy, result);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
        }

        /**
         * This will be called when the profile proxy is disconnected.
         * @param profile
         */
        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * Connects to the nearest "paired" device.
     */
    public void connectToNearestPairedDevice() {
        // The connection itself happens asynchronously in serviceListener.onServiceConnected once
        // the proxy is bound.
        bluetoothAdapter.getProfileProxy(mainContext, serviceListener, BluetoothProfile.A2DP);
    }
}
