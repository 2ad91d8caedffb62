package com.prirovio.language.events;

/**
 * An event the IDE sends through workbench/onevent; type names the kind.
 */
public class RPCEvent {
	public String type;
}
