package com.prirovio.launcher.core.android;

/**
 * Texts of the Android launcher.
 */
public class Messages {

	public static final String AndroidLauncher_Start_Andriod_Lisener = "开始监听Android设备";

	/** Put before the device name; the connected and disconnected texts follow it. */
	public static final String AndroidLauncher_Phone = "Android设备[";

	public static final String AndroidLauncher_Connected = "]已连接";

	public static final String AndroidLauncher_Connected_Existed = "]已断开连接";

	public static final String AndroidLauncher_Delecting_Resource = "正在删除手机端资源...";

	public static final String AndroidLauncher_Synchronizing_Resource = "正在同步手机端资源...";
}
