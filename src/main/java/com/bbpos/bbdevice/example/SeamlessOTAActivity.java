/*
 * Drives an unattended firmware update over USB as a chain of asynchronous callbacks. The process
 * connects to the first USB reader found, sets the OTA server URL and reads the device info. If
 * the reported firmware already equals the target, the app closes after three seconds. Otherwise
 * the code sets the target version, and a successful result starts a forced remote update. After
 * the update succeeds or reports that none is needed, the device info is read again, which returns
 * the flow to the version check. Each failure is shown in the status log and reveals the retry
 * button, which restarts the whole chain from the USB connection step.
 */
package com.bbpos.bbdevice.example;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.util.Hashtable;
import java.util.Locale;

public class SeamlessOTAActivity extends BaseActivity {

    private static final String VENDOR_ID = "YOUR_VENDOR_ID";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String VENDOR_SECRET = "YOUR_VENDOR_SECRET";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Compared for exact string equality with the firmware version the device reports.
     */
    private static final String TARGET_FIRMWARE_VERSION = "0.06.35.85";
    /**
     * Handed to the OTA controller as soon as USB connects, before any target-version or update
     * request is made.
     */
    private static final String OTA_SERVER_URL = "https://ota-server.example:63357/HSMKeyWebService.svc/";

    private Button retryButton;
    private ProgressBar otaProgressBar;
    /**
     * Stops a second update from starting while one is in flight; it is cleared on a result, on an
     * exception, and at each restart.
     */
    private boolean isUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seamless_ota);

        currentActivity = this;

        TextView modelTextView = findViewById(R.id.modelTextView);
        modelTextView.setText(Build.MANUFACTURER.toUpperCase(Locale.ENGLISH) + " - " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        statusEditText = findViewById(R.id.status);
        otaProgressBar = findViewById(R.id.otaProgressBar);
        retryButton = findViewById(R.id.retryButton);

        // Retry reruns the whole chain from USB connection, not just the step that failed.
        retryButton.setOnClickListener(v -> startSeamlessProcess());
        // A linking failure is only reported, and the process still starts below.
        try {
            otaController.setBBDeviceController(bbDeviceController);
        } catch (Exception e) {
            setStatus("Error linking controllers: " + e.getMessage());
        }

        startSeamlessProcess();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    private void startSeamlessProcess() {
        retryButton.setVisibility(View.GONE);
        isUpdating = false;
        setStatus("Starting seamless OTA process...");

        // The list may be null or empty. When several readers are present, only the first name is
        // used.
        String[] usbDevices = bbDeviceController.getUsbDeviceNames();
        if (usbDevices != null && usbDevices.length > 0) {
            setStatus("Connecting to USB device: " + usbDevices[0]);
            // The outcome arrives later through onUsbConnected, onUsbDisconnected or onError.
            bbDeviceController.startUsbWithDeviceName(usbDevices[0]);
        } else {
            setStatus("No USB device detected. Please connect device.");
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    private void configureOTA() {
        setStatus("Configuring OTA settings...");
        otaController.setOTAServerURL(OTA_SERVER_URL);
    }

    private void setTargetVersion() {
        setStatus("Setting target firmware version to " + TARGET_FIRMWARE_VERSION);
        Hashtable<String, Object> requiredData = new Hashtable<>();
        requiredData.put("vendorID", VENDOR_ID);
        requiredData.put("appID", APP_ID);
        requiredData.put("vendorSecret", VENDOR_SECRET);
        requiredData.put("appSecret", APP_SECRET);
        requiredData.put("firmwareVersion", TARGET_FIRMWARE_VERSION);
        // Marks the version string as a firmware version rather than another kind of target.
        requiredData.put("targetVersionType", BBDeviceOTAController.TargetVersionType.FIRMWARE);

        try {
            // The result comes back through onReturnSetTargetVersionResult. This catch only covers
            // exceptions thrown while the call itself runs.
            otaController.setTargetVersionWithData(requiredData);
        } catch (Exception e) {
            setStatus("Error setting target version: " + e.getMessage());
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    private void startUpdate() {
        // Ignores repeated calls, for example if a success for the target version is delivered
        // twice.
        if (isUpdating) return;
        isUpdating = true;
        setStatus("Starting remote firmware update...");
        otaProgressBar.setVisibility(View.VISIBLE);
        otaProgressBar.setProgress(0);
        Hashtable<String, Object> optionalData = new Hashtable<>();
        optionalData.put("vendorID", VENDOR_ID);
        optionalData.put("appID", APP_ID);
        optionalData.put("vendorSecret", VENDOR_SECRET);
        optionalData.put("appSecret", APP_SECRET);
        // Requests the update even when the server might otherwise skip it.
        optionalData.put("forceUpdate", true);
        try {
            otaController.startRemoteFirmwareUpdate(optionalData);
        } catch (Exception e) {
            setStatus("Error starting update: " + e.getMessage());
            // Clears the guard so a retry can start a new update.
            isUpdating = false;
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both controllers get listeners defined here, so device and OTA callbacks reach the
        // overrides below.
        bbDeviceController = BBDeviceController.getInstance(getApplicationContext(), new SeamlessBBDeviceControllerListener());
        otaController = BBDeviceOTAController.getInstance(getApplicationContext(),new SeamlessOTAControllerListener());
    }

    class SeamlessBBDeviceControllerListener extends MyBBDeviceControllerListener
    {
        SeamlessBBDeviceControllerListener() {
            super();
        }

        @Override
        public void onUsbConnected() {
            super.onUsbConnected();
            setStatus("USB connected successfully.");
            configureOTA();
            // The device info reply drives the version check in onReturnDeviceInfo.
            bbDeviceController.getDeviceInfo();
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
            super.onReturnDeviceInfo(deviceInfoData);
            String currentFirmware = deviceInfoData.get("firmwareVersion");
            setStatus("Current firmware version: " + currentFirmware);

            // Calling equals on the constant also handles a missing "firmwareVersion" key: a null
            // value counts as a mismatch and leads to setting the target.
            if (TARGET_FIRMWARE_VERSION.equals(currentFirmware)) {
                setStatus("Target firmware version verified. Exiting app in 3 seconds...");
                // Waits 3000 ms so the message stays readable, then finishAffinity closes this
                // activity and the ones below it in the task.
                new Handler().postDelayed(() -> {
                    finishAffinity();
                }, 3000);
            } else {
                setTargetVersion();
            }
        }

        @Override
        public void onUsbDisconnected(BBDeviceController.DisconnectReason disconnectReason, String message) {
            super.onUsbDisconnected(disconnectReason, message);
            setStatus("USB disconnected: " + message);
            // A lost connection ends the chain, so the only way on is a retry.
            retryButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(BBDeviceController.Error errorState, String errorMessage) {
            super.onError(errorState, errorMessage);
            setStatus("Error: " + errorState + " - " + errorMessage);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    class SeamlessOTAControllerListener extends MyBBDeviceOTAControllerListener
    {
        SeamlessOTAControllerListener() {
            super();
        }

        @Override
        public void onReturnSetTargetVersionResult(BBDeviceOTAController.OTAResult result, String message) {
            super.onReturnSetTargetVersionResult(result, message);
            if (result == BBDeviceOTAController.OTAResult.SUCCESS) {
                setStatus("Target version set successfully. Preparing update...");
                // Moves to the next step only after the server has accepted the target version.
                startUpdate();
            } else {
                setStatus("Failed to set target version: " + result + " " +message );
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReturnRemoteFirmwareUpdateResult(BBDeviceOTAController.OTAResult result, String message) {
            super.onReturnRemoteFirmwareUpdateResult(result, message);
            // Cleared before the branch, so any result, good or bad, allows a new attempt.
            isUpdating = false;

            // "Already up to date" counts as success, so both outcomes lead to the same
            // verification step.
            if (result == BBDeviceOTAController.OTAResult.SUCCESS || result == BBDeviceOTAController.OTAResult.NO_UPDATE_REQUIRED) {
                if (result == BBDeviceOTAController.OTAResult.SUCCESS) {
                    setStatus("Firmware update completed successfully! Verifying...");
                } else {
                    setStatus("Device firmware is already up to date. Verifying...");
                }
                otaProgressBar.setProgress(100);
                // Reading the info again returns the flow to onReturnDeviceInfo. There a match
                // closes the app, and a mismatch starts target setting again.
                bbDeviceController.getDeviceInfo();
            } else {
                setStatus("Firmware update failed: " + result + " " + message );
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReturnOTAProgress(double percentage) {
            super.onReturnOTAProgress(percentage);
            // The cast truncates toward zero, so 42.9 percent shows as 42.
            otaProgressBar.setProgress((int) percentage);
        }
    }
}
