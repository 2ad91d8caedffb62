package com.prirovio.launcher.core.internal;

import org.dom4j.Document;

/**
 * An app installed on an iOS device: its bundle id and its info as an XML document.
 */
public class ApplicationsInfo {

	private String CFBundleIdentifier;

	private Document appDoc;

	public String getCFBundleIdentifier() {
		return CFBundleIdentifier;
	}

	public void setCFBundleIdentifier(String cFBundleIdentifier) {
		CFBundleIdentifier = cFBundleIdentifier;
	}

	public void setAppDoc(Document appDoc) {
		this.appDoc = appDoc;
	}
}
