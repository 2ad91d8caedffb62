/*
 * Holds the fixed Chinese console texts printed while a run connects to the device, installs and
 * starts the debug base, and syncs files; callers read the constants directly.
 */
package com.prirovio.launcher.core;

/**
 * Console texts of a run.
 */
public class Messages {

	public static final String HMobileDeviceLauncher_Connection_1 = "正在建立手机连接...";

	public static final String HMobileDeviceLauncher_Installing_App = "正在安装手机端调试基座...";

	public static final String HMobileDeviceLauncher_AppInstalled_Synchronizing_Resource = "正在同步手机端程序文件...";

	public static final String HMobileDeviceLauncher_Synchronizing = "正在同步";

	public static final String HMobileDeviceLauncher_File = "文件...";

	/**
	 * Shown when the scan finds neither a phone nor a simulator.
	 */
	public static final String HMobileDeviceLauncher_No_Phone = "未检测到手机或模拟器，请稍后重试";

	public static final String HMobileDeviceLauncher_Starting_App = "正在启动调试基座...";
}
