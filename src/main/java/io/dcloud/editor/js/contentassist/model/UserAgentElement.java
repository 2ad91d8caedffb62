package io.dcloud.editor.js.contentassist.model;

/**
 * A platform that has a type or member. The platform "url" carries a help link as its version,
 * "lib" the library file name as its description.
 */
public class UserAgentElement {

	private String platform;
	private String version;
	private String os;
	private String osVersion;
	private String description;

	public static UserAgentElement createUserAgentElement(String platform, String version, String os, String osVersion,
			String description) {
		UserAgentElement element = new UserAgentElement();
		element.platform = platform;
		element.version = version;
		element.os = os;
		element.osVersion = osVersion;
		element.description = description;
		return element;
	}

	public String getPlatform() {
		return platform;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}
}
