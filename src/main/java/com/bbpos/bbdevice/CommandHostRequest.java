/*
 * Performs one request/reply exchange: send writes the packet to the out endpoint, then reads up
 * to 16384 bytes from the in endpoint, each step with a 3000 ms timeout. Callers read status after
 * send returns.
 */
package com.bbpos.bbdevice;

import java.util.Arrays;

class CommandHostRequest {
	int status;
	CommandPacket command;
	private final CommandLayer commandLayer;

	CommandHostRequest(CommandLayer commandLayer) {
		this.commandLayer = commandLayer;
	}

	/** Status: the reader's, or -1 when a transfer failed. */
	CommandPacket send(CommandPacket packet) {
		byte[] data = packet.toBytes(), reply = new byte[16384];
		int length = commandLayer.connection.bulkTransfer(commandLayer.out, data, data.length, 3000) != data.length ? -1
				: commandLayer.connection.bulkTransfer(commandLayer.in, reply, reply.length, 3000);
		// A short write skips the read. Any reply under 3 bytes counts as failure; otherwise the
		// status is the reply's header1 byte.
		status = length < 3 ? -1 : reply[1];
		return length < 3 ? null : CommandPacket.parse(Arrays.copyOf(reply, length));
	}
}
