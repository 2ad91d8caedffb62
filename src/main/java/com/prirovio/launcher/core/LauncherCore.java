package com.prirovio.launcher.core;

import com.prirovio.core.Platform;
import com.prirovio.launcher.core.DefaultMobileManager.MobileStatus;
import com.prirovio.launcher.core.internal.Mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the connected devices and the known simulators. Lists handed out are copies.
 */
public class LauncherCore {

	/** Local port of the Android emulator that adb connects to. */
	public static String ANDROID_SIM_PORT = "5555";

	private static final List<Mobile> mobiles = new ArrayList<Mobile>();

	private static final List<Mobile> simulators = new ArrayList<Mobile>();

	public static void setAndroidSimPort(int port) {
		ANDROID_SIM_PORT = String.valueOf(port);
	}

	/**
	 * Devices followed by simulators.
	 */
	public static synchronized List<Mobile> getMachineList() {
		List<Mobile> list = new ArrayList<Mobile>(mobiles);
		list.addAll(simulators);
		return list;
	}

	public static synchronized List<Mobile> getMachineList(Platform platform) {
		return getMachineList(platform, null);
	}

	/**
	 * A null status matches any.
	 */
	public static synchronized List<Mobile> getMachineList(Platform platform, MobileStatus status) {
		List<Mobile> list = new ArrayList<Mobile>();
		for (Mobile mobile : getMachineList()) {
			if (mobile.getPlatform() == platform && (status == null || mobile.getStatus() == status)) {
				list.add(mobile);
			}
		}
		return list;
	}

	public static synchronized List<Mobile> getMobileList() {
		return new ArrayList<Mobile>(mobiles);
	}

	public static synchronized void addMobile(Mobile mobile) {
		if (!mobiles.contains(mobile)) {
			mobiles.add(mobile);
		}
	}

	/**
	 * uuid is also the name of an Android device.
	 */
	public static synchronized void removeMobile(String uuid, Platform platform) {
		mobiles.removeIf(m -> m.getPlatform() == platform && uuid.equals(m.getUuid()));
	}

	public static synchronized List<Mobile> getSimulatorList() {
		return new ArrayList<Mobile>(simulators);
	}

	public static synchronized void addSimulator(Mobile mobile) {
		if (!simulators.contains(mobile)) {
			simulators.add(mobile);
		}
	}

	/**
	 * An iPad is looked up among the iPhones, the platform all iOS devices are listed under.
	 */
	public static synchronized Mobile getMobile(Platform platform, String uuid) {
		for (Mobile mobile : getMachineList(platform == Platform.IPAD ? Platform.IPHONE : platform)) {
			if (mobile.getUuid().equals(uuid)) {
				return mobile;
			}
		}
		return null;
	}
}
