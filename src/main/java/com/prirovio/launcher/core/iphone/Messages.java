/*
 * Holds the fixed Chinese console texts of the iOS launchers; the six failure texts each ask the
 * user to reconnect or replug the device before running again, and each names the step that
 * failed.
 */
package com.prirovio.launcher.core.iphone;

/**
 * Texts of the iOS launchers.
 */
public class Messages {

	public static final String IPhoneLauncher_Select_Phone = "未选择iOS设备，请重新连接设备后再运行";

	public static final String IPhoneLauncher_Open_Install_Service_Failed = "打开iOS设备安装服务失败，请重新插拔设备后再运行";

	public static final String IPhoneLauncher_Open_Service_Failed = "打开iOS设备服务失败，请重新插拔设备后再运行";

	public static final String IPhoneLauncher_Open_Connection_Failed = "连接iOS设备失败，请重新插拔设备后再运行";

	public static final String IPhoneLauncher_Open_Phone_Service_Failed = "启动iOS设备服务失败，请重新插拔设备后再运行";

	public static final String IPhoneLauncher_Open_Write_File_Service_Failed = "打开iOS设备文件服务失败，请重新插拔设备后再运行";

	/** Put after the device name. */
	public static final String IPhoneLauncher_Connected_PC = "已连接";

	/**
	 * Put after the device name, like the connected text.
	 */
	public static final String IPhoneLauncher_Existed_PC = "已断开连接";

	public static final String IPhoneLauncher_Initiative_Start_App = "请在手机上手动启动调试基座";
}
