/*
 * Claims the interface with force, which lets Android detach a kernel driver. It keeps the last
 * bulk IN and last bulk OUT endpoint found, skips other endpoint types, and leaves a field null if
 * no endpoint of that direction exists.
 */
package com.bbpos.bbdevice;

import android.hardware.usb.*;

/** The reader's claimed USB interface and its bulk endpoints. */
class CommandLayer {
	final UsbDeviceConnection connection;
	UsbEndpoint out;
	UsbEndpoint in;

	CommandLayer(UsbDeviceConnection connection, UsbInterface usbInterface) {
		this.connection = connection;
		connection.claimInterface(usbInterface, true);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					in = endpoint;
				} else {
					out = endpoint;
				}
			}
		}
	}
}
