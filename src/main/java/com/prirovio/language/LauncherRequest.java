package com.prirovio.language;

import java.util.List;

/**
 * Body of the launcher/ requests.
 */
public class LauncherRequest {

	/** Last IP address the device answered from. */
	public static String NATIVE_IP = "";

	/** Device uuid; also the id of the launch and its console. */
	public String uuid;

	/** android, iphone, ipad or simulator. */
	public String platform;

	public String adbPath;

	public String androidSimulatorPort;

	public String nodePath;

	/** Custom base packages. */
	public String androidBasePath;

	public String iOSBasePath;

	public String projectPath;

	public String projectNatureId;

	public String appid;

	public String appName;

	public String compilePath;

	/** Page the app opens at, and its query. */
	public String pagePath;

	public String pageQuery;

	/** nvue debug server. */
	public String proxyIp;

	public String proxyPort;

	public String proxyChannelId;

	/** Addresses of this machine the device may reach. */
	public List<String> ips;

	/** host:port of the remote debug proxy. */
	public String proxyinfo;

	/** Changed files, relative to the compile output. */
	public String[] changeFiles;

	/** 1 when the change needs no page refresh. */
	public int changeType;
}
