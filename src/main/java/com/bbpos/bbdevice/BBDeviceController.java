/*
 * Singleton front end for a card reader on USB. getInstance stores the UsbManager once and swaps
 * in the newest listener. startUsbWithDeviceName opens a reader as a CommandLayer. Each command
 * goes through send, which first opens the first listed reader if none is open, then makes one
 * request/reply exchange on the calling thread and passes the decoded key=value reply to the
 * listener. Every listener call, for results and errors alike, is posted to the main-looper
 * Handler, so it runs on the main thread and never inside the call that caused it. The
 * commandLayer field holds the session: null means no reader is open.
 */
package com.bbpos.bbdevice;

import android.content.Context;
import android.hardware.usb.*;
import android.os.*;

import java.util.Hashtable;
import java.util.function.Consumer;

public class BBDeviceController {
	public enum CheckCardMode { INSERT_OR_TAP }

	public enum EmvOption { START }

	public enum DisconnectReason { FORCE_DISCONNECT }

	public enum Error { USB_DEVICE_NOT_FOUND, USB_PERMISSION_DENIED, COMM_ERROR }

	public interface BBDeviceControllerListener {
		void onUsbConnected();
		void onUsbDisconnected(DisconnectReason disconnectReason, String message);
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
		void onWaitingForCard(CheckCardMode checkCardMode);
		void onError(Error errorState, String errorMessage);
	}

	private static BBDeviceController instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private UsbManager usbManager;
	private BBDeviceControllerListener listener;
	private CommandLayer commandLayer;

	public static String getApiVersion() {
		return "1.0.0";
	}

	/**
	 * Only the first call's context sets usbManager; later calls just replace the listener, so the
	 * last caller receives every callback.
	 */
	public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
		if (instance == null) {
			instance = new BBDeviceController();
			instance.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		instance.listener = listener;
		return instance;
	}

	/**
	 * The names are the keys of UsbManager's device list, which are the same keys
	 * startUsbWithDeviceName looks up.
	 */
	public String[] getUsbDeviceNames() {
		return usbManager.getDeviceList().keySet().toArray(new String[0]);
	}

	public void startUsbWithDeviceName(String deviceName) {
		// An open session is ended first: the force-disconnect handler runs, the connection
		// closes, commandLayer is cleared and FORCE_DISCONNECT is posted. This happens even when
		// the same name is opened again.
		if (commandLayer != null) {
			new BB01_CommandLayerHandlerCommandHostRequestWindowsJavaUsbForceDisconnect(commandLayer, new CommandHostRequest(commandLayer)).execute();
			commandLayer.connection.close();
			commandLayer = null;
			handler.post(() -> listener.onUsbDisconnected(DisconnectReason.FORCE_DISCONNECT, "session ended"));
		}
		// An unknown name gives USB_DEVICE_NOT_FOUND and a known device without permission gives
		// USB_PERMISSION_DENIED; in both cases commandLayer stays null.
		UsbDevice device = usbManager.getDeviceList().get(deviceName);
		if (device == null) {
			error(Error.USB_DEVICE_NOT_FOUND, "no USB device " + deviceName);
		} else if (!usbManager.hasPermission(device)) {
			error(Error.USB_PERMISSION_DENIED, "no permission for " + deviceName);
		} else {
			// Only interface 0 is used; CommandLayer claims it and picks its bulk endpoints.
			commandLayer = new CommandLayer(usbManager.openDevice(device), device.getInterface(0));
			handler.post(() -> listener.onUsbConnected());
		}
	}

	public void getDeviceInfo() {
		send(CommandCode.GET_DEVICE_INFO, 0, new byte[0], reply -> listener.onReturnDeviceInfo(reply));
	}

	public void startEmv(Hashtable<String, Object> data) {
		// The reply's checkCardMode value must name a CheckCardMode constant; otherwise valueOf
		// throws on the main thread when the callback runs (NullPointerException if the key is
		// missing).
		send(CommandCode.START_EMV, 0, CommandPacket.encode(data), reply -> listener.onWaitingForCard(CheckCardMode.valueOf(reply.get("checkCardMode"))));
	}

	/** The reader installs the firmware image after its last block. */
	public boolean writeFirmwareBlock(byte[] block, boolean last) {
		// header1 carries the last-block flag, 1 on the final block and 0 otherwise. A false
		// return means no reader could be opened or the exchange failed, and an onError has
		// already been posted in either case.
		return send(CommandCode.FIRMWARE_BLOCK, last ? 1 : 0, block, reply -> {});
	}

	/**
	 * Blocks the calling thread for the whole exchange, which has up to two 3000 ms USB timeouts;
	 * header2 is always sent as 0.
	 */
	private boolean send(CommandCode code, int header1, byte[] payload, Consumer<Hashtable<String, String>> result) {
		if (commandLayer == null) { // opens the first attached reader
			startUsbWithDeviceName(usbManager.getDeviceList().keySet().stream().findFirst().orElse(""));
			// startUsbWithDeviceName has already posted the reason, so this only returns false.
			if (commandLayer == null) {
				return false;
			}
		}
		CommandHostRequest request = new CommandHostRequest(commandLayer);
		CommandPacket reply = request.send(new CommandPacket(code, (byte) header1, (byte) 0, payload));
		// A failed transfer (-1) and a non-zero reader status both become COMM_ERROR, for example
		// "START_EMV failed, status -1".
		if (request.status != 0) {
			error(Error.COMM_ERROR, code + " failed, status " + request.status);
			return false;
		}
		// reply is non-null here, because status 0 only comes with a parsed reply of at least 3
		// bytes; decoding happens later on the main thread.
		handler.post(() -> result.accept(CommandPacket.decode(reply.payload())));
		return true;
	}

	private void error(Error errorState, String errorMessage) {
		handler.post(() -> listener.onError(errorState, errorMessage));
	}
}
