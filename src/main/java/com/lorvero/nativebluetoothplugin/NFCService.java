package com.lorvero.nativebluetoothplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * A service for communicating with the NFC protocol. Only one instance of this service should be running in an application.
 */
public class NFCService {

    /**
     * A private constructor. Prohibits the user from calling the constructor.
     */
    private NFCService() {
    }

    /**
     * A static instance of this {@link NFCService} class.
     */
    private static final NFCService ourInstance = new NFCService();

    /**
     * Returns the single instance of this NFCService.
     * @return the instance of NFCService
     */
    public static NFCService getInstance() {
        return ourInstance;
    }

    /**
     * A TAG to use for logging.
     */
    private final static String TAG = "UNP";

    /**
     * A PackageManager instance.
     */
    private PackageManager packageManager;

    /**
     * A NfcAdapter instance.
     */
    private NfcAdapter nfcAdapter;

    /**
     * The Context to use.
     */
    private Context mainContext;

    /**
     * Sets the context that will be used by this service.
     * @param mainContext The Context to use
     */
    public void setMainContext(Context mainContext) {
        this.mainContext = mainContext;
        packageManager = this.mainContext.getPackageManager();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this.mainContext);

        // This check only logs. Without an adapter, foreground dispatch is skipped below.
        checkNfcCapabilities();

        // The context must be an Activity. The cast throws ClassCastException otherwise, and
        // foreground dispatch needs the activity instance.
        Activity activity = (Activity) mainContext;
        // FLAG_ACTIVITY_SINGLE_TOP delivers tag intents to the running activity instead of
        // starting a new instance of it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity, 0, new Intent(activity,
                        activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // With null filters and tech lists, every discovered tag is dispatched to this activity
        // while it is in the foreground.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * This function checks if the device has NFC hardware and logs the result.
     */
    private void checkNfcCapabilities() {
        // See if the device has NFC hardware
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            Log.d(TAG, "The device does not has NFC hardware.");
        } else {
            Log.d(TAG, "Android Beam is supported on your device.");
        }
    }

    /**
     * This function sends a test file via the NFC protocol.
     */
    @SuppressLint("SetWorldReadable") public void sendFileViaNfc() {
        // NFC must be on before Android Beam is checked. Each missing setting opens its settings
        // screen, and nothing is sent.
        if (nfcAdapter == null) {
            Log.d(TAG, "The device does not has NFC hardware.");
        } else if (!nfcAdapter.isEnabled()) {
            Log.d(TAG, "Please enable NFC.");
            mainContext.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else if (!nfcAdapter.isNdefPushEnabled()) {
            Log.d(TAG, "Please enable Android Beam.");
            mainContext.startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
        } else {
            Log.d(TAG, "Sending file via NFC.");

            String fileName = "cat.jpg";
            File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File fileToTransfer = new File(fileDirectory, fileName);
            // ownerOnly is false, so the file becomes readable by all apps, which lets the system
            // Beam service read it.
            fileToTransfer.setReadable(true, false);

            nfcAdapter.setBeamPushUris(
                    new Uri[]{Uri.fromFile(fileToTransfer)}, (Activity) mainContext);
        }
    }
}
