/*
 * Robolectric tests that drive the example screens through Start's helpers. open attaches a
 * ShadowCardReader at a given firmware version (or none) with or without USB permission, and
 * starts or stops OTAServer. run taps a button and idles the main looper until the log shows a
 * text or the screen finishes. Each test then checks the log, the views, and the packets
 * ShadowCardReader recorded.
 */
package com.bbpos.bbdevice.example;

import static com.bbpos.bbdevice.example.Start.*;
import static org.junit.Assert.*;

import android.os.*;
import android.view.*;
import android.widget.*;

import com.bbpos.bbdevice.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private BaseActivity activity;

	@Test
	public void scpScreenOpensAndClearsItsLog() throws Exception {
		// No button is tapped, so this checks the log written during setup, which holds both API
		// versions.
		assertEquals("BBDevice OTA Controller : 1.0.0, BBDevice Controller : 1.0.0\n", run(activity = open(ActivitySCPExternalUsbChannel.class, null, true, true), 0, ""));
		assertTrue(((TextView) activity.findViewById(R.id.modelTextView)).getText().toString().contains(" - " + Build.MODEL + " (Android "));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("", run(activity, R.id.clearLogButton, ""));
	}

	@Test
	public void getDeviceInfo() throws Exception {
		activity = open(ActivitySCPExternalUsbChannel.class, null, true, true);
		// With no reader attached, send's fallback to startUsbWithDeviceName finds no device, so
		// the log gains USB_DEVICE_NOT_FOUND.
		assertTrue(run(activity, R.id.scpExternalUsbGetDeviceInfoButton, "Error: ").contains("\nError: USB_DEVICE_NOT_FOUND"));
		activity = open(ActivitySCPExternalUsbChannel.class, "0.06.30.00", true, true);
		// The second open resets the controller singleton and attaches a reader, which answers
		// GET_DEVICE_INFO with its table.
		String log = run(activity, R.id.scpExternalUsbGetDeviceInfoButton, "Device info");
		assertTrue(log, log.contains("firmwareVersion=0.06.30.00") && log.contains("serialNumber=RDR0042"));
	}

	@Test
	public void startEmv() throws Exception {
		activity = open(ActivitySCPExternalUsbChannel.class, "0.06.30.00", true, true);
		// "USB connected" comes first because send opened the reader before sending START_EMV.
		assertEquals("USB connected\nWaiting for card: INSERT_OR_TAP\n", run(activity, R.id.scpExternalUsbStartEmvButton, "Waiting"));
		// Because the table text ends in a newline, splitting on "\n" gives one part per entry, so
		// 11 parts means 11 entries. Eight pieces when splitting on "=120\n" means seven entries
		// have the value 120.
		String packet = ShadowCardReader.received.get(0) + "\n";
		assertTrue(packet, packet.startsWith("START_EMV 0 0 ") && packet.split("\n").length == 11 && packet.split("=120\n").length == 8
				&& packet.contains("=INSERT_OR_TAP\n") && packet.contains("=START\n") && packet.contains("=true\n") && packet.contains("=false\n"));
	}

	@Test
	public void oldFirmwareIsUpdated() throws Exception {
		String log = run(activity = open(SeamlessOTAActivity.class, "0.06.30.00", true, true), 0, "verified");
		assertTrue(log, log.contains("OTA progress: 100.0%\n") && log.contains("Current firmware version: 0.06.35.85\n"));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.otaProgressBar)).getProgress());
		// After run returns, 2900 more ms of looper time leave the screen open, and the next 100
		// ms finish it.
		ShadowLooper.idleMainLooper(2900);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firmwareAtTargetIsKeptAndRetryForceDisconnects() throws Exception {
		run(activity = open(SeamlessOTAActivity.class, "0.06.35.85", true, true), 0, "verified");
		// statusEditText is static, so clearing it empties the log that run reads.
		BaseActivity.statusEditText.setText("");
		String log = run(activity, R.id.retryButton, "verified");
		assertTrue(log, log.contains("USB disconnected: ") && log.contains("USB connected successfully.\n"));
		// Reopening while a session is open sends USB_FORCE_DISCONNECT, and a reader already at
		// the target gets no firmware blocks.
		assertTrue(ShadowCardReader.received.contains("USB_FORCE_DISCONNECT 0 0 ") && !ShadowCardReader.received.toString().contains("FIRMWARE"));
		ShadowLooper.idleMainLooper(3000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failuresShowRetry() throws Exception {
		// The three cases are: no reader, OTAServer down so setting the target fails, and no USB
		// permission; each must leave the retry button visible.
		assertRetry(null, true, true, "No USB device detected.");
		assertRetry("0.06.30.00", true, false, "Failed to set target version: FAILED ");
		assertRetry("0.06.30.00", false, true, "Error: USB_PERMISSION_DENIED");
	}

	private void assertRetry(String firmwareVersion, boolean permission, boolean serverUp, String message) throws Exception {
		assertTrue(run(activity = open(SeamlessOTAActivity.class, firmwareVersion, permission, serverUp), 0, message).contains(message));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());
	}
}
