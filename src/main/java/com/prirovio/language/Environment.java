/*
 * A single appData string field with no behaviour.
 */
package com.prirovio.language;

public class Environment {
	public String appData;
}
