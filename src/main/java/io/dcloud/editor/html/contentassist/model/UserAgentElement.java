package io.dcloud.editor.html.contentassist.model;

/**
 * A platform of an element or attribute; "url" carries a help link as its version, and
 * "_custom_component" marks a project component with the offset of its name as version.
 */
public class UserAgentElement {

	private String platform;
	private String version;

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
