/*
 * Declares the operations the iOS launchers run on a device, obtained through
 * DeviceLibraryRegistry: connection notifications, starting services and AFC connections,
 * uploading, installing and uninstalling the base, and writing, reading and removing files in the
 * base app's container. AFCConnection values returned by the service calls are passed on to the
 * transfer, install and file methods.
 */
package com.prirovio.launcher.core.iphone.jna.idevice;

import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.iphone.jna.idevice.win.AFCConnection;

import java.util.Set;

/**
 * Access to iOS devices: notifications, sessions, services, installation, and files in the
 * base app's container.
 */
public interface IDeviceLibrary {

	public void addNotificationHandler(IDeviceNotificationHandler handler);

	public void addLookupApplicationsNotificationHandler(IDevice device, ILookupApplicationsNotificationHandler handler);

	/** Null when the service cannot be started. */
	public AFCConnection addStartServiceHandler(IDevice device, String serviceName);

	public AFCConnection addOpenAFCConnectionHandler(AFCConnection service);

	/** Opens the container of the app with the given bundle id. */
	public AFCConnection addStartHouseArrestServiceHandler(IDevice device, String bundleId);

	/**
	 * Progress texts go to the handler, and a failure is thrown as OperateException.
	 */
	public void addAMDeviceTransferApplicationHandler(AFCConnection connection, String localPath, IScheduleHandler handler) throws OperateException;

	public void addAMDeviceInstallApplicationHandler(AFCConnection connection, String localPath, IScheduleHandler handler) throws OperateException;

	public void addAMDeviceUnInstallApplicationHandler(AFCConnection connection, String bundleId, IScheduleHandler handler) throws OperateException;

	public void addAFCFileWriteHandler(AFCConnection connection, String appid, String resourcePath, String targetPath, Set<String> refrences, Apps app)
			throws OperateException;

	public void addAFCFileRefWriteHandler(AFCConnection connection, String appid, String localPath, Apps app) throws OperateException;

	public void addAFCFileReadHandler(AFCConnection connection, String logFilePath, IApplicationLogHandler handler) throws OperateException;

	public void addAFCRemovePathHandler(AFCConnection connection, String filePath, String appid, Set<String> refrences, Apps app)
			throws OperateException;

	/**
	 * Unlike the file methods, this declares no exception, so callers get no failure back.
	 */
	public void sendRestartCmd(AFCConnection connection, Apps app);

	public void addWirteRefreshFile(AFCConnection connection, String targetPath, String filePath, Set<String> refrences, Apps app)
			throws OperateException;

	/**
	 * Can throw OperateException, while handleDisconnect never does.
	 */
	public void handleConnect(IDevice device, boolean needCheck) throws OperateException;

	public void handleDisconnect(IDevice device);
}
