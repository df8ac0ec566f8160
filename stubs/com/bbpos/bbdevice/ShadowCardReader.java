// Stand-in for the card reader on USB: a UsbDeviceConnection shadow answering each packet; attach() plugs it in.
package com.bbpos.bbdevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.*;
import android.os.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.*;

@Implements(UsbDeviceConnection.class)
public class ShadowCardReader {
	public static final List<String> received = new ArrayList<>(); // "CODE header1 header2 payload"
	private static final Hashtable<String, String> deviceInfo = new Hashtable<>(Map.of("serialNumber", "RDR0042", "batteryLevel", "87"));
	private static final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	private static byte[] reply;

	/** Plugs in a reader at this version (null: none); the controller starts afresh. */
	public static void attach(String firmwareVersion, boolean permission) {
		ReflectionHelpers.setStaticField(BBDeviceController.class, "instance", null);
		received.clear();
		firmware.reset();
		if (firmwareVersion == null) {
			return;
		}
		deviceInfo.put("firmwareVersion", firmwareVersion);
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 255, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(new UsbDevice.Builder(
				"/dev/bus/usb/001/002", 0x1234, 1, 0, 0, 0, "Maker", "Card reader", "1.0", new UsbConfiguration[] {configuration}, "RDR0042",
				false, false, false, false, false).build(IUsbSerialReader.Stub.asInterface(new Binder())), permission);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// Unlike Android's bulkTransfer, which waits up to timeout ms and reads at most length
		// bytes, this stub ignores timeout, copies the whole stored reply whatever length is, and
		// reports every OUT transfer as fully sent.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			System.arraycopy(reply, 0, buffer, 0, reply.length);
			return reply.length;
		}
		CommandPacket packet = CommandPacket.parse(Arrays.copyOf(buffer, length));
		received.add(packet.code() + " " + packet.header1() + " " + packet.header2() + " " + new String(packet.payload()));
		Map<String, String> answer = packet.code() == CommandCode.GET_DEVICE_INFO ? deviceInfo : new HashMap<>();
		if (packet.code() == CommandCode.START_EMV) {
			answer.put("checkCardMode", CommandPacket.decode(packet.payload()).get("checkCardMode"));
		} else if (packet.code() == CommandCode.FIRMWARE_BLOCK) {
			firmware.writeBytes(packet.payload());
			if (packet.header1() == 1) {
				deviceInfo.put("firmwareVersion", CommandPacket.decode(firmware.toByteArray()).get("firmwareVersion"));
			}
		}
		reply = new CommandPacket(packet.code(), (byte) 0, (byte) 0, CommandPacket.encode(answer)).toBytes();
		return length;
	}
}
