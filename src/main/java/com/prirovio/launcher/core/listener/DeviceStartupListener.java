/*
 * Starts device monitoring at startup: it creates the Android launcher and the iPhone launcher
 * (OS11HigherLauncher or IPhoneLauncher depending on the macOS version), registers
 * DefaultMobileManager as their listener and starts their polling, then starts the simulator
 * launcher on macOS and the console listener. The launchers are kept in static fields that the
 * static getters expose and that the start methods reuse. A shutdown hook stops the Android jobs
 * and kills the ADB server when the JVM exits.
 */
package com.prirovio.launcher.core.listener;

import com.prirovio.console.core.ConsoleThreadStartup;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.android.AndroidLauncher;
import com.prirovio.launcher.core.ios_sim.IOSSimulatorLauncher;
import com.prirovio.launcher.core.iphone.IPhoneLauncher;
import com.prirovio.launcher.core.iphone.OS11HigherLauncher;
import com.prirovio.launcher.tools.LauncherTools;

/*********************************************************************
*  @description : 设备启动监听
*****************************************************************************/
public class DeviceStartupListener {

	private static AndroidLauncher androidLauncher = null;

	private static IPhoneLauncher iPhoneLauncher = null;

	private static IOSSimulatorLauncher iOSSimulatorLauncher = null;
	
	
	/**
	 * Order matters: ADB is started before Android polling, and any Throwable ends the remaining
	 * steps; for example, a failure in startADBServer means iOS and simulator monitoring never
	 * start.
	 */
	public void earlyStartup() {
		try {
			LauncherTools.initTools();
			
			/**设备监听*/
			androidLauncher = new AndroidLauncher();
			androidLauncher.addLauncherListener(DefaultMobileManager.getInstance());
			
			// mac版本为11.x 或者 10.16 时, 使用 OS11HigherLauncher
			String mOs = System.getProperty("os.name");
			String mOSVersion = System.getProperty("os.version");
	        // os.name must equal "Mac OS X" exactly, and only an "11." prefix or exactly "10.16"
	        // selects OS11HigherLauncher; "12.6" falls back to IPhoneLauncher.
	        if(mOs.equals("Mac OS X") && (mOSVersion.startsWith("11.") || mOSVersion.equals("10.16"))){
	        	iPhoneLauncher = new OS11HigherLauncher();
	        }else{
	        	iPhoneLauncher = new IPhoneLauncher();
	        }
			
	        /**启动ADB服务*/
			androidLauncher.startADBServer(true);
			
			/**启动 android 设备监听*/
			startAndroidLauncher();
			
			/**添加关闭钩子*/
			addShutdownHook(androidLauncher);
			
			/**启动 ios 设备监听*/
			startIPhoneLauncher();
			
			/**启动 ios 模拟器 监听*/
			startIOSSimulatorLauncher();
			
			
			/**启动console监听*/
			ConsoleThreadStartup consoleThreadStartup = new ConsoleThreadStartup();
			consoleThreadStartup.earlyStartup();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 启动iPhone设备监听器并添加监听器
	 */
	public static void startIPhoneLauncher() {
		// The static field is null until earlyStartup has assigned it, in which case nothing is
		// started.
		IPhoneLauncher iPhoneLauncher = getIPhoneLauncher();
		if (iPhoneLauncher != null) {
			iPhoneLauncher.addLauncherListener(DefaultMobileManager.getInstance());
			iPhoneLauncher.listeningDeviceList();
		}
	}

	public static void startAndroidLauncher() {
		// If this is called before earlyStartup, the launcher is created lazily, and it gets its
		// shutdown hook here.
		if (androidLauncher == null) {
			androidLauncher = new AndroidLauncher();
			addShutdownHook(androidLauncher);
		}
		androidLauncher.addLauncherListener(DefaultMobileManager.getInstance());
		androidLauncher.listeningDeviceList();
	}

	public static void startIOSSimulatorLauncher() {
		// Off macOS the simulator launcher is never created, so getIOSSimulatorLauncher keeps
		// returning null.
		if (!PlatformUtil.isMac()) {
			return;
		}
		if (iOSSimulatorLauncher == null) {
			iOSSimulatorLauncher = new IOSSimulatorLauncher();
		}
		iOSSimulatorLauncher.addLauncherListener(DefaultMobileManager.getInstance());
		iOSSimulatorLauncher.listeningDeviceList();
	}
	
	/**
	 * 添加关闭钩子
	 */
	private static void addShutdownHook(final AndroidLauncher androidLauncher) {
		// The hook uses the launcher passed in rather than the static field, so it acts on that
		// instance even if the field is later reassigned.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				androidLauncher.stopJobs();
				androidLauncher.killADBServer(true);
			}
		}));
	}
	
	public static AndroidLauncher getAndroidLauncher() {
		return androidLauncher;
	}

	public static IPhoneLauncher getIPhoneLauncher() {
		return iPhoneLauncher;
	}

	public static IOSSimulatorLauncher getIOSSimulatorLauncher() {
		return iOSSimulatorLauncher;
	}
	
}
