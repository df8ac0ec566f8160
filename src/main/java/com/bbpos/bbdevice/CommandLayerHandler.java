/*
 * Base for commands run against an open session: a subclass receives the CommandLayer and a
 * CommandHostRequest and does its work in execute().
 */
package com.bbpos.bbdevice;

abstract class CommandLayerHandler {
	final CommandLayer commandLayer;
	final CommandHostRequest request;

	CommandLayerHandler(CommandLayer commandLayer, CommandHostRequest request) {
		this.commandLayer = commandLayer;
		this.request = request;
	}

	abstract void execute();
}
