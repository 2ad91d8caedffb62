package io.dcloud.editor.js.sdoc.model;

/**
 * How often a parameter is given.
 */
public enum Usage {
	REQUIRED("required"), OPTIONAL("optional"), ONE_OR_MORE("one-or-more"), ZERO_OR_MORE("zero-or-more"), UNKNOWN("unknown");

	private final String fName;

	Usage(String name) {
		fName = name;
	}

	/**
	 * @return UNKNOWN for null or an unknown name
	 */
	public static Usage fromName(String name) {
		for (Usage usage : values()) {
			if (usage.fName.equals(name)) {
				return usage;
			}
		}
		return UNKNOWN;
	}
}
