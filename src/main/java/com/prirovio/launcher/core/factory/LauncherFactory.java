/*
 * Picks the launcher object that drives an app run on a phone. Callers pass either a bare
 * platform, mapped one-to-one by the switch, or a Mobile, which first checks the host operating
 * system and the device's iOS version before falling back to the platform mapping.
 */
package com.prirovio.launcher.core.factory;

import com.prirovio.core.Platform;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.android.AndroidLauncher;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.ios_sim.IOSSimulatorLauncher;
import com.prirovio.launcher.core.iphone.IOS13HigherLauncher;
import com.prirovio.launcher.core.iphone.IPhoneLauncher;
import com.prirovio.launcher.core.iphone.OS11HigherLauncher;
import com.prirovio.launcher.core.wp.WindowPhoneLauncher;

/**
 * 根据不同的手机的平台Platform动态实例化对应的启动器Launcher
 */
public class LauncherFactory {

	/**
	 * 创建对应的Launcher
	 */
	public static ILauncher buildLauncher(Platform platform){
		// Any platform value not matched by the four cases leaves this null, and null is returned.
		ILauncher launcher = null;
		
		//调用不同平台的对应启动器包装类
		switch(platform){
			case ANDROID:
				launcher = new AndroidLauncher();
				break;
			case IPHONE:
				launcher = new IPhoneLauncher();
				break;
			case WINDOWPHONE:
				launcher = new WindowPhoneLauncher();
				break;
			case IOS_SIMULATOR:
				launcher = new IOSSimulatorLauncher();
				break;
		}
		
		return launcher;
	}
	
	/**
	 * 创建对应的Launcher
	 */
	public static ILauncher buildLauncher(Mobile m){
		String mOs = System.getProperty("os.name");// 获取操作系统的名字
		String mOSVersion = System.getProperty("os.version");// 操作系统的版本号
		
		// The host check comes first, so an iPhone reporting "14.2" on a host whose os.version is
		// "11.2" gets OS11HigherLauncher, not IOS13HigherLauncher.
		if (m.getPlatform() == Platform.IPHONE &&mOs.equals("Mac OS X") && (mOSVersion.startsWith("11.")||mOSVersion.equals("10.16"))) { // macOS 11 及以上
			System.err.println("macos version:"+ mOSVersion);
			return new OS11HigherLauncher();
		} else if (m.getPlatform() == Platform.IPHONE && StringUtil.isNotEmpty(m.getVersion()) && (m.getVersion().startsWith("13")||m.getVersion().startsWith("14")||m.getVersion().startsWith("15"))) { // iOS 13、14、15
			System.err.println("ios version:"+ m.getVersion());
			return new IOS13HigherLauncher();
		} else {
			return buildLauncher(m.getPlatform());
		}
	}

}
