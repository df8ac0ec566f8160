/*
 * Defines the wire format for reader packets and key=value tables. toBytes and parse turn a packet
 * into its byte form and back; encode and decode turn a table into UTF-8 text and back.
 */
package com.bbpos.bbdevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/** Code (as its ordinal), two header bytes, payload; tables go as key=value lines. */
record CommandPacket(CommandCode code, byte header1, byte header2, byte[] payload) {
	byte[] toBytes() {
		return ByteBuffer.allocate(payload.length + 3).put((byte) code.ordinal()).put(header1).put(header2).put(payload).array();
	}

	static CommandPacket parse(byte[] bytes) {
		// Needs at least 3 bytes. The first byte indexes CommandCode.values(), so a value outside
		// 0 to 3 throws.
		return new CommandPacket(CommandCode.values()[bytes[0]], bytes[1], bytes[2], Arrays.copyOfRange(bytes, 3, bytes.length));
	}

	static byte[] encode(Map<String, ?> table) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, ?> entry : table.entrySet()) {
			// Values are written with their toString and nothing is escaped, so a value that
			// contains a newline decodes as separate lines.
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	static Hashtable<String, String> decode(byte[] payload) {
		Hashtable<String, String> table = new Hashtable<>();
		for (String line : new String(payload, StandardCharsets.UTF_8).split("\n")) {
			// Splitting only at the first '=' lets values contain '='. Lines without '=' are
			// dropped, and a repeated key keeps its last value; for example "a=b=c\nx" decodes to
			// {a=b=c}.
			String[] pair = line.split("=", 2);
			if (pair.length == 2) {
				table.put(pair[0], pair[1]);
			}
		}
		return table;
	}
}
