package com.prirovio.language.events;

/**
 * operator is 1 when the plugin was installed and -1 when it was removed.
 */
public class PluginEvent extends RPCEvent {
	public String plugin;
	public int operator;
}
