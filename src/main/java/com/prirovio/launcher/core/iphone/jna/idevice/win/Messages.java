package com.prirovio.launcher.core.iphone.jna.idevice.win;

/**
 * Texts of the MobileDevice library calls.
 */
public class Messages {

	public static final String WinDeviceLibrary_Start_Service_Failed = "启动iOS设备服务失败";

	/** Followed by the error code. */
	public static final String WinDeviceLibrary_Upload_Package_Failed = "上传基座失败，错误码：";

	public static final String WinDeviceLibrary_Install_failed = "安装基座失败，错误码：";

	/** Followed by the percentage done. */
	public static final String WinDeviceLibrary_Install_Schedule = "正在安装基座：";

	public static final String WinDeviceLibrary_Upload_Schedule = "正在上传基座：";
}
