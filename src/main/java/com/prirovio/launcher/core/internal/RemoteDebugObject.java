package com.prirovio.launcher.core.internal;

/**
 * A debuggable page on a device, as the DevTools /json list gives it. Its fields are the JSON
 * the IDE gets.
 */
public class RemoteDebugObject {

	private String devtoolsFrontendUrl;

	/** DevTools front end to open for this page. */
	private String uri;

	/** Page url on the device. */
	private String remoteFilePath;

	/** Page path under the app's www. */
	private String filePath;

	private String id;

	private String title;

	private String webSocketDebuggerUrl;

	/** DevTools socket name or device id. */
	private String pid;

	private String appName;

	public void setDevtoolsFrontendUrl(String devtoolsFrontendUrl) {
		this.devtoolsFrontendUrl = devtoolsFrontendUrl;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWebSocketDebuggerUrl(String webSocketDebuggerUrl) {
		this.webSocketDebuggerUrl = webSocketDebuggerUrl;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
