/*
 * Shared base for the example screens. onCreate fetches both singleton controllers with listeners
 * that turn each callback into one line of the log view. The controllers, the log EditText and the
 * current activity are static, so all screens share them, and the newest onCreate's listeners
 * replace earlier ones. setStatus needs statusEditText to be assigned before any callback runs.
 */
package com.bbpos.bbdevice.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.*;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController.*;

import java.util.Hashtable;

public class BaseActivity extends Activity
{
	protected static EditText statusEditText;
	protected static Activity currentActivity;
	protected static BBDeviceController bbDeviceController;
	protected static BBDeviceOTAController otaController;
	protected Button clearLogButton, scpExternalUsbGetDeviceInfoButton, scpExternalUsbStartEmvButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bbDeviceController = BBDeviceController.getInstance(getApplicationContext(), new MyBBDeviceControllerListener());
		otaController = BBDeviceOTAController.getInstance(getApplicationContext(), new MyBBDeviceOTAControllerListener());
	}

	public void setStatus(String message)
	{
		// Each message becomes one line, and the tests compare the whole text, for example "USB
		// connected\nWaiting for card: INSERT_OR_TAP\n".
		statusEditText.append(message + "\n");
	}

	class MyBBDeviceControllerListener implements BBDeviceControllerListener
	{
		public void onUsbConnected()
		{
			setStatus("USB connected");
		}

		public void onUsbDisconnected(DisconnectReason disconnectReason, String message)
		{
			// Only the reason is logged, not the message, for example "USB disconnected
			// (FORCE_DISCONNECT)".
			setStatus("USB disconnected (" + disconnectReason + ")");
		}

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData)
		{
			setStatus("Device info: " + deviceInfoData);
		}

		public void onWaitingForCard(CheckCardMode checkCardMode)
		{
			setStatus("Waiting for card: " + checkCardMode);
		}

		public void onError(BBDeviceController.Error errorState, String errorMessage)
		{
			setStatus("Error: " + errorState + " - " + errorMessage);
		}
	}

	class MyBBDeviceOTAControllerListener implements BBDeviceOTAControllerListener
	{
		public void onReturnSetTargetVersionResult(OTAResult result, String message)
		{
			setStatus("Set target version: " + result + " - " + message);
		}

		public void onReturnRemoteFirmwareUpdateResult(OTAResult result, String message)
		{
			setStatus("Firmware update: " + result + " - " + message);
		}

		public void onReturnOTAProgress(double percentage)
		{
			// The percentage already runs from 0 to 100, so the last block logs "OTA progress:
			// 100.0%".
			setStatus("OTA progress: " + percentage + "%");
		}
	}
}
