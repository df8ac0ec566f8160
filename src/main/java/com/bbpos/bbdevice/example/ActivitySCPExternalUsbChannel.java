/*
 * A screen for a USB-attached card reader that shows the phone's maker, model and Android release,
 * plus the API versions of the device and OTA controllers. One click listener serves all three
 * buttons: clear the log, request device info, or start an EMV transaction. Both device actions go
 * through the inherited bbDeviceController, so their results arrive through whatever listener that
 * controller was given. Log output goes to the inherited statusEditText.
 */
package com.bbpos.bbdevice.example;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.util.Hashtable;
import java.util.Locale;

public class ActivitySCPExternalUsbChannel extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scp_external_usb_channel);

		// Keeps the display on so the screen does not sleep while a card transaction or device
		// query is in progress.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView modelTextView = findViewById(R.id.modelTextView);
		modelTextView.setText(Build.MANUFACTURER.toUpperCase(Locale.ENGLISH) + " - " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
		clearLogButton = findViewById(R.id.clearLogButton);
		scpExternalUsbGetDeviceInfoButton = findViewById(R.id.scpExternalUsbGetDeviceInfoButton);
		scpExternalUsbStartEmvButton = findViewById(R.id.scpExternalUsbStartEmvButton);

		MyOnClickListener myOnClickListener = new MyOnClickListener();
		clearLogButton.setOnClickListener(myOnClickListener);
		scpExternalUsbGetDeviceInfoButton.setOnClickListener(myOnClickListener);
		scpExternalUsbStartEmvButton.setOnClickListener(myOnClickListener);

		statusEditText = findViewById(R.id.statusEditText);

		currentActivity = this;

		setStatus("BBDevice OTA Controller : " + BBDeviceOTAController.getApiVersion() + ", BBDevice Controller : " + BBDeviceController.getApiVersion());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Looks up the status view again on every resume, so the inherited field points at this
		// layout's view when the screen returns to the foreground.
		statusEditText = findViewById(R.id.statusEditText);
	}

	class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// One listener handles all buttons, so the clicked view is matched to each stored
			// button by reference.
			if (v == clearLogButton)
			{
				statusEditText.setText("");
			}
			else if (v == scpExternalUsbGetDeviceInfoButton)
			{
				bbDeviceController.getDeviceInfo();
			}
			else if (v == scpExternalUsbStartEmvButton)
			{
				// Clears the log first so only this transaction's output is shown.
				statusEditText.setText("");

				// Start EMV
				Hashtable<String, Object> optionsTable = new Hashtable<String, Object>();
				// The card may be inserted or tapped, and every timeout below is given as the
				// string "120" rather than as a number.
				optionsTable.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT_OR_TAP);
				optionsTable.put("checkCardTimeout", "120");
				optionsTable.put("emvOption", BBDeviceController.EmvOption.START);
				optionsTable.put("enableDisplayText", true);
				optionsTable.put("finalConfirmTimeout", "120");
				optionsTable.put("isMerchantChoiceRouting", false);
				optionsTable.put("onlineProcessTimeout", "120");
				optionsTable.put("pinEntryTimeout", "120");
				optionsTable.put("selectAccountTypeTimeout", "120");
				optionsTable.put("selectApplicationTimeout", "120");
				optionsTable.put("setAmountTimeout", "120");

				// Only starts the transaction; progress and results come back later as controller
				// callbacks.
				bbDeviceController.startEmv(optionsTable);
			}
		}
	}
}
