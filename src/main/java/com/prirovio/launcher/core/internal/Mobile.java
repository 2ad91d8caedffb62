/*
 * Holds one phone or simulator as the launcher sees it: plain fields filled through setters after
 * construction, plus transient links to the project running on it and to its native IDevice
 * handle. Only uuid and platform decide equality, so the registry's contains checks treat a device
 * seen again with another name or status as the one already listed.
 */
package com.prirovio.launcher.core.internal;

import com.prirovio.core.Platform;
import com.prirovio.language.Project;
import com.prirovio.launcher.core.DefaultMobileManager.MobileStatus;
import com.prirovio.launcher.core.iphone.jna.idevice.IDevice;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A device or simulator. Its fields are the JSON the IDE gets for the device list. Two mobiles
 * are equal when they have the same uuid and platform.
 */
public class Mobile {

	private String name;

	private String icon;

	private String uuid;

	private Platform platform;

	private String model;

	private String version;

	private String OSVersion;

	private String brand;

	/**
	 * Defaults to "/sdcard" until a setter replaces it.
	 */
	private String sdcardDir = "/sdcard";

	private boolean needBindingKey;

	/** DevTools socket names of debuggable pages. */
	private Set<String> pids = new LinkedHashSet<String>();

	private MobileStatus status;

	/**
	 * Marked transient, like device, so Java serialization skips it.
	 */
	private transient Project project;

	private transient IDevice device;

	/**
	 * Uuid and platform stay null until set, and any two mobiles that both lack them are equal.
	 */
	public Mobile(String name, String icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Platform getPlatform() {
		return platform;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String oSVersion) {
		OSVersion = oSVersion;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSdcardDir() {
		return sdcardDir;
	}

	public void setSdcardDir(String sdcardDir) {
		this.sdcardDir = sdcardDir;
	}

	/**
	 * No device keeps the app cached between runs.
	 */
	public boolean isCached() {
		return false;
	}

	public void setNeedBindingKey(boolean needBindingKey) {
		this.needBindingKey = needBindingKey;
	}

	/**
	 * The set is a LinkedHashSet, so a duplicate name is ignored and the first-seen order is kept.
	 */
	public void addPid(String pid) {
		pids.add(pid);
	}

	public void clearPid() {
		pids.clear();
	}

	/**
	 * Returns the live set, not a copy, so a caller's changes reach this mobile.
	 */
	public Set<String> getPids() {
		return pids;
	}

	public MobileStatus getStatus() {
		return status;
	}

	public void setStatus(MobileStatus status) {
		this.status = status;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public IDevice getDevice() {
		return device;
	}

	public void setDevice(IDevice device) {
		this.device = device;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Mobile)) {
			return false;
		}
		Mobile other = (Mobile) obj;
		// Objects.equals lets a null uuid match another null uuid without throwing.
		return platform == other.platform && Objects.equals(uuid, other.uuid);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal mobiles always hash alike in
		// hash-based collections.
		return Objects.hash(uuid, platform);
	}
}
