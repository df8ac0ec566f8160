/*
 * Builds a USB force-disconnect command packet with both parameter bytes zero and an empty
 * payload, clears the request status, then sends it.
 */
package com.bbpos.bbdevice;

public class BB01_CommandLayerHandlerCommandHostRequestWindowsJavaUsbForceDisconnect extends CommandLayerHandler {
	BB01_CommandLayerHandlerCommandHostRequestWindowsJavaUsbForceDisconnect(CommandLayer commandLayer, CommandHostRequest request) {
		super(commandLayer, request);
	}

	void execute() {
		// form command packet
		request.status = 0;
		request.command = new CommandPacket(CommandCode.USB_FORCE_DISCONNECT, (byte) 0, (byte) 0, new byte[0]);
		request.send(request.command);
	}
}
