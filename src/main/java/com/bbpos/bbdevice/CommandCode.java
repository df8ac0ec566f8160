/*
 * Reader command identifiers; each is sent as its ordinal, so the order of the constants is the
 * wire encoding.
 */
package com.bbpos.bbdevice;

enum CommandCode {
	GET_DEVICE_INFO, START_EMV, FIRMWARE_BLOCK, USB_FORCE_DISCONNECT
}
