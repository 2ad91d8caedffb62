/*
 * An RPC event that carries only the name of a language.
 */
package com.prirovio.language.events;

public class LanguageEvent extends RPCEvent {
	public String language;
}
