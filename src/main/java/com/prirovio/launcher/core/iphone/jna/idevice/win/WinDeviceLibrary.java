/*
 * Connects the launcher's device interface to a native mobile-device library through JNA. It
 * subscribes to attach and detach notifications, connects and pairs devices, starts services,
 * opens AFC connections, installs and uninstalls packages, and mirrors a local project into the
 * device's app directories. Info plists of connected devices are kept in the devices map, filled
 * on connect and drained on disconnect. File work shares one pattern: paths become NUL-terminated
 * UTF-8 bytes, directories are opened to test that they exist and are then closed or created, and
 * each file is replaced by remove, directory check, open, write and close. After files change, a
 * marker file under the debug directory lists what the app should reload: an XML .debug file, a
 * timestamped JSON file in update/ when isUniAppVue holds, or a .reset file holding the appid.
 */
package com.prirovio.launcher.core.iphone.jna.idevice.win;

import com.google.gson.JsonArray;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.iphone.jna.LibraryFinder;
import com.prirovio.launcher.core.iphone.jna.cf.CFDictionary;
import com.prirovio.launcher.core.iphone.jna.cf.CFString;
import com.prirovio.launcher.core.iphone.jna.cf.CFType;
import com.prirovio.launcher.core.iphone.jna.idevice.IApplicationLogHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.IDevice;
import com.prirovio.launcher.core.iphone.jna.idevice.IDeviceLibrary;
import com.prirovio.launcher.core.iphone.jna.idevice.IDeviceNotificationHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.ILookupApplicationsNotificationHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.IScheduleHandler;
import com.prirovio.launcher.core.iphone.jna.md.LibraryInstance;
import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;
import com.prirovio.launcher.core.iphone.util.plist.DictionaryElement;
import com.prirovio.launcher.core.iphone.util.plist.PList;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class WinDeviceLibrary implements IDeviceLibrary, MDLibrary.am_device_notification_callback {
	protected Logger log = Logger.getLogger("WinDeviceLibrary");
	/**
	 * Set by addNotificationHandler before subscribing, because invoke reports every connect and
	 * disconnect to it.
	 */
	protected IDeviceNotificationHandler handler;
	/**
	 * Device info plists keyed by the native device_id as a decimal string, added in invoke on a
	 * successful connect and removed there on disconnect.
	 */
	protected Map<String, PList> devices = new HashMap<String, PList>();
	/**
	 * Restore-mode callbacks whose invoke bodies are empty; this class gives them no work.
	 */
	protected WinDfuDeviceConnectedCallback dfuConnect = new WinDfuDeviceConnectedCallback();
	protected WinRecoveryDeviceConnectedCallback recoveryConnect = new WinRecoveryDeviceConnectedCallback();
	protected WinDfuDeviceDisconnectedCallback dfuDisconnect = new WinDfuDeviceDisconnectedCallback();
	protected WinRecoveryDeviceDisconnectedCallback recoveryDisconnect = new WinRecoveryDeviceDisconnectedCallback();
	/**
	 * Shared by all instances; addNotificationHandler fetches it again if it was null at class
	 * load, and every other method uses it without a null check.
	 */
	private static MDLibrary library = LibraryInstance.getMDLibrary();
	/**
	 * Upper bound checked by getFileBytes: 100 * 1024 * 1024 = 104857600 bytes, so a file reported
	 * as larger is never sent.
	 */
	private static int MAX_SIZE = 100 * 1024 * 1024;

	@Override
	public void addNotificationHandler(final IDeviceNotificationHandler callback) {
		if (library == null) {
			library = LibraryInstance.getMDLibrary();

		}
		// The second check covers a library that still cannot be loaded; the handler is then not
		// stored and no subscription is made.
		if (library == null) {
			System.out.println("library is null!!!!!");
			return;
		}
		// The handler is stored before subscribing so that a callback arriving right away finds it
		// set.
		this.handler = callback;
		MDLibrary.am_device_notification.ByReference[] notif = new MDLibrary.am_device_notification.ByReference[1];
		notif[0] = new MDLibrary.am_device_notification.ByReference();
		// Registers this object as the native callback, so device events arrive in invoke below;
		// the notification holder is local and is not kept.
		library.AMDeviceNotificationSubscribe(this, 0, 0, 0, notif);
	}

	@Override
	public void addLookupApplicationsNotificationHandler(final IDevice device,
			final ILookupApplicationsNotificationHandler callback) {
		// Devices of other types are ignored and the callback is never called; when the lookup
		// code is non-zero the callback is also skipped, so callers get no result in either case.
		if (device instanceof WinDevice) {
			WinDevice winDevice = (WinDevice) device;
			MDLibrary.am_device dev = winDevice.getDev();
			MDLibrary.CFDictionaryRef.ByReference dict = new MDLibrary.CFDictionaryRef.ByReference();
			int code = library.AMDeviceLookupApplications(dev, 0, dict);
			System.out.println("AMDeviceLookupApplications code========:" + code);
			if (code == 0) {
				// Wraps the returned dictionary with the device so the callback receives converted
				// application info rather than the raw native reference.
				ApplicationInfo appInfo = new ApplicationInfo(dev, dict.key);
				callback.LookupApplicationsNotificationHandler(winDevice, appInfo.getApplicationInfo());
			}
		}
	}

	@Override
	public AFCConnection addStartServiceHandler(final IDevice device, final String serviceName) {
		// Returns null if the device is not a WinDevice or if the start code is non-zero, so
		// callers must check for null before opening an AFC connection on the result.
		if (device instanceof WinDevice) {
			WinDevice winDevice = (WinDevice) device;
			MDLibrary.am_device.ByReference am_device = winDevice.getDev();
			CFString service_name = CFString.buildString(serviceName);
			MDLibrary.afc_connection.ByReference afc_service = new MDLibrary.afc_connection.ByReference();
			int code = library.AMDeviceStartService(am_device, service_name, afc_service, 0);
			System.out.println("AMDeviceStartService code========:" + code);
			if (code == 0) {
				AFCConnection amdServiceConn = new AFCConnection();
				amdServiceConn.setAfc_connection(afc_service);
				return amdServiceConn;
			}
		}
		return null;
	}

	@Override
	public AFCConnection addOpenAFCConnectionHandler(AFCConnection afc_service) {
		// Opens an AFC session over the handle of a started service; a null argument or a non-zero
		// open code yields null.
		if (afc_service != null) {
			MDLibrary.afc_connection afcConn = afc_service.getAfc_connection();
			MDLibrary.afc_connection.ByReference[] afc_connections = new MDLibrary.afc_connection.ByReference[1];
			afc_connections[0] = new MDLibrary.afc_connection.ByReference();
			int code = library.AFCConnectionOpen(afcConn.handle, 0, afc_connections);
			System.out.println("AFCConnectionOpen code========:" + code);
			if (code == 0) {
				AFCConnection conn = new AFCConnection();
				conn.setAfc_connection(afc_connections[0]);
				return conn;
			}
		}
		return null;
	}

	@Override
	public void addAMDeviceTransferApplicationHandler(final AFCConnection afcConnection, final String localPath, final IScheduleHandler iScheduleHandler)
			throws OperateException {
		// A null connection here means the service could not be started, hence the start-failure
		// message.
		if (afcConnection == null || afcConnection.getAfc_connection() == null) {
			throw new OperateException(Messages.WinDeviceLibrary_Start_Service_Failed, true);
		} else {
			CFString path = CFString.buildString(localPath);
			TransferCallback transfer_callback = new TransferCallback(iScheduleHandler);
			// Progress arrives through TransferCallback while this call runs; only the final code
			// decides success.
			int code = library.AMDeviceTransferApplication(afcConnection.getAfc_connection().handle, path, 0, transfer_callback, 0);
			System.out.println("AMDeviceTransferApplication code========:" + code);
			if (code != 0) {
				// isDelete only changes the wording of the message; both branches throw with the
				// numeric code and the local package path.
				if (iScheduleHandler.isDelete()) {
					throw new OperateException(Messages.WinDeviceLibrary_Upload_Package_Failed + code + "，由于HBuilder基座App升级，所以请重新手动安装" + localPath + "到手机上（可使用iTools安装），并重新运行真机调试。", true);
				} else {
					throw new OperateException(Messages.WinDeviceLibrary_Upload_Package_Failed + code + "，请手动安装" + localPath + "到手机上（可使用iTools安装），并重新运行真机调试。", true);
				}
			}
		}
	}

	@Override
	public void addAMDeviceInstallApplicationHandler(final AFCConnection afcConnection, final String localPath, final IScheduleHandler iScheduleHandler)
			throws OperateException {
		// The connection is used without a null check, unlike the transfer method, so callers must
		// pass a started service.
		MDLibrary.afc_connection install_service = afcConnection.getAfc_connection();
		// 安装选项
		CFString[] keys = new CFString[1];
		keys[0] = CFString.buildString("PackageType"); //$NON-NLS-1$
		CFType[] values = new CFType[1];
		values[0] = CFString.buildString("Developer"); //$NON-NLS-1$
		// One-entry options dictionary mapping PackageType to Developer, built the same way for
		// install and uninstall.
		CFDictionary options = CFDictionary.createCFDictionary(keys, values, 1);
		CFString path = CFString.buildString(localPath);
		InstallCallback install_callback = new InstallCallback(iScheduleHandler);
		int code = library.AMDeviceInstallApplication(install_service.handle, path, options, install_callback, 0);
		System.out.println("AMDeviceInstallApplication code========:" + code);
		if (code != 0) {
			if (iScheduleHandler.isDelete()) {
				throw new OperateException(Messages.WinDeviceLibrary_Install_failed + code + "，由于HBuilder基座App升级，所以请重新手动安装" + localPath + "到手机上（可使用iTools安装），并重新运行真机调试。", true);
			} else {
				throw new OperateException(Messages.WinDeviceLibrary_Install_failed + code + "，请手动安装" + localPath + "到手机上（可使用iTools安装），并重新运行真机调试。", true);
			}
		}
	}

	/**
	 * Turns each native progress dictionary into a text line for the schedule handler; the
	 * uninstall method reuses it as well.
	 */
	private class InstallCallback implements MDLibrary.install_callback {
		IScheduleHandler iScheduleHandler;

		public InstallCallback(IScheduleHandler iScheduleHandler) {
			this.iScheduleHandler = iScheduleHandler;
		}

		@Override
		public void invoke(CFDictionary info, int arg) {
			System.out.println("**************install******************");
			PList plist = info.toPlist();
			DictionaryElement dic = plist.getValue();
			String key = "PercentComplete";
			System.out.println(Messages.WinDeviceLibrary_Install_Schedule + getValue(dic, key) + "%");
			iScheduleHandler.scheduleHandlerHandler(Messages.WinDeviceLibrary_Install_Schedule + getValue(dic, key) + "%");
		}
	}

	@Override
	public void addAMDeviceUnInstallApplicationHandler(final AFCConnection afcConnection, final String bundleId, final IScheduleHandler iScheduleHandler)
			throws OperateException {
		MDLibrary.afc_connection install_service = afcConnection.getAfc_connection();
		// 卸载选项
		CFString[] keys = new CFString[1];
		keys[0] = CFString.buildString("PackageType");
		CFType[] values = new CFType[1];
		values[0] = CFString.buildString("Developer");
		CFDictionary options = CFDictionary.createCFDictionary(keys, values, 1);
		CFString cfBundleId = CFString.buildString(bundleId);
		InstallCallback install_callback = new InstallCallback(iScheduleHandler);
		// The handle of the given connection is passed as the install service, and the options
		// match the install call.
		int code = library.AMDeviceUninstallApplication(install_service.handle, cfBundleId, options, install_callback, 0);
		System.out.println("AMDeviceUninstallApplication code========:" + code);
		if (code != 0) {
			// Failure always throws and reuses the install-failed message followed by the code,
			// without the manual-install hint.
			throw new OperateException(Messages.WinDeviceLibrary_Install_failed + code, true);
		}
	}

	/**
	 * am_service 上传资源时的进度回调
	 */
	private class TransferCallback implements MDLibrary.transfer_callback {
		/**
		 * Receives the upload progress text built in invoke below.
		 */
		IScheduleHandler iScheduleHandler;

		public TransferCallback(IScheduleHandler iScheduleHandler) {
			this.iScheduleHandler = iScheduleHandler;
		}

		@Override
		public void invoke(CFDictionary info, int arg) {
			System.out.println("*************upload*******************");
			PList plist = info.toPlist();
			DictionaryElement dic = plist.getValue();
			String key = "PercentComplete";
			System.out.println(Messages.WinDeviceLibrary_Upload_Schedule + getValue(dic, key));
			iScheduleHandler.scheduleHandlerHandler(Messages.WinDeviceLibrary_Upload_Schedule + getValue(dic, key) + "%");
		}
	}

	/**
	 * Converts the entry for key into text by its plist type: an INTEGER 40 gives "40", a BOOLEAN
	 * true gives "true"; DICTIONARY and any type not listed leave the result as the empty string.
	 */
	private String getValue(DictionaryElement dictionaryElement, String key) {
		String value = "";
		switch (dictionaryElement.get(key).getType()) {
		case STRING:
			value = dictionaryElement.get(key).asString();
			break;
		case INTEGER:
			value = Long.toString(dictionaryElement.get(key).asLong());
			break;
		case DATE:
			value = dictionaryElement.get(key).asDate();
			break;
		case BOOLEAN:
			value = Boolean.toString(dictionaryElement.get(key).asBoolean());
			break;
		case DATA:
			value = dictionaryElement.get(key).asData();
			break;
		case DICTIONARY:
			dictionaryElement.get(key).asDict();
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Encodes the content to UTF-8 bytes, decodes them with the platform default charset, then
	 * URL-encodes with UTF-8; for ASCII input "a b&c" the result is "a+b%26c". An encoding
	 * exception is printed and the empty string is returned.
	 */
	public static String getUTF8XMLString(String content) {
		StringBuffer sb = new StringBuffer();
		sb.append(content);
		String contentString = "";
		String contentUTF8 = "";
		try {
			contentString = new String(sb.toString().getBytes("UTF-8"));
			contentUTF8 = URLEncoder.encode(contentString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return contentUTF8;
	}

	/**
	 * 向设备上传本地资源
	 */
	@Override
	public void addAFCFileWriteHandler(final AFCConnection connection, final String appid, final String resourcePath, final String targetPath, Set<String> refrences,
			Apps app) throws OperateException {
		// A null connection does nothing; a local file that does not exist returns silently
		// without writing any marker file.
		if (connection != null) {
			File file = new File(resourcePath);
			if (!file.exists()) {
				return;
			}
			MDLibrary.afc_connection.ByReference afc_c = connection.getAfc_connection();
			String libraryPath = getWWWDir(appid);
			// Chooses the device root: the debug www/ folder when isNeedSendFlush and isUniAppVue
			// both hold, the debug folder itself for files isNVueDebugFile accepts, otherwise the
			// app's www/ folder.
			if (app.isNeedSendFlush() && app.getProject().isUniAppVue()) {
				libraryPath = getDebugDir() + "www/";
				if (app.isNVueDebugFile(targetPath)) {
					libraryPath = getDebugDir();
				}
			} else {
				libraryPath = getWWWDir(appid);
			}
			String fpathStr = targetPath;
			// Normalises the target to a relative device path, so "\pages\index.html" becomes
			// "pages/index.html" before it is joined to the root.
			fpathStr = fpathStr.replace("\\", "/");
			if (fpathStr.startsWith("/")) {
				fpathStr = fpathStr.substring(1);
			}

			// needFresh is true, so after the copy a reload marker naming this file or the given
			// references is written.
			createFile(afc_c, libraryPath, file, fpathStr, true, refrences, app);
		}
	}

	@Override
	public void addAFCFileRefWriteHandler(final AFCConnection afc_connection, final String appid, final String localPath, Apps app)
			throws OperateException {
		if (afc_connection != null) {
			MDLibrary.afc_connection.ByReference afc_c = afc_connection.getAfc_connection();
			String libraryPath;
			// Full sync of a local project: root and debug directories are created first, then the
			// tree is copied, then one marker file is written.
			if (app.isNeedSendFlush() && app.getProject().isUniAppVue()) {
				libraryPath = getDebugDir() + "www/";
			} else {
				libraryPath = getWWWDir(appid);
			}
			System.err.println("device dir:" + libraryPath);

			byte[] filePByte = libraryPath.getBytes(Charset.forName("utf-8"));
			// copyToByte adds the NUL terminator the native path calls expect.
			byte[] fpathByte = copyToByte(filePByte);
			MDLibrary.afc_directory.ByReference afcd = readDirectoryRef(afc_c, fpathByte);
			if (afcd == null) {
				// readDirectoryRef returns null both when the path is missing and when opening
				// fails for another reason, so either case leads to a create attempt whose code is
				// only printed.
				int code = library.AFCDirectoryCreate(afc_c, fpathByte);
				System.out.println("AFCDirectoryCreate code========:" + code);
			} else {
				library.AFCDirectoryClose(afc_c, afcd);
			}
			String debugPath = getDebugDir();
			// The debug folder must exist before its .debug/ child, so the order of these
			// createPath calls matters.
			createPath(afc_c, debugPath);
			createPath(afc_c, debugPath + ".debug/");
			if (app.getProject().isUniAppVue()) {
				createPath(afc_c, debugPath + "www/");
				createPath(afc_c, debugPath + "update/");
			} else {
				// Projects for which isUniAppVue is false keep their .debug folder inside the
				// app's www/ root, which is where wirteRefreshFile writes for them.
				debugPath = libraryPath + ".debug/";
				createPath(afc_c, debugPath);
			}

			File file = new File(localPath);
			// The absolute local path is passed as the root so that createFileAndDir can strip it
			// from every child path.
			createFileAndDir(file.getAbsolutePath(), afc_c, libraryPath, file, file, app);
			if (app.isNeedSendFlush()) {
				String[] files = app.getProject().getCompileFiles();
				// When the project reports compiled files, the marker lists exactly those;
				// duplicates collapse in the set.
				if (files != null && files.length > 0) {
					Set<String> sets = new HashSet<String>();
					for (String f : files) {
						sets.add(f);
					}
					if (app.getProject().isUniAppVue()) {
						wirteUniappUpdateFile(afc_c, "/", null, sets, app);
					} else {
						wirteRefreshFile(afc_c, null, libraryPath, sets, app);
					}
				} else {
					if (app.getProject().isUniAppVue()) {
						// With no compiled files, the update file lists only "/".
						wirteUniappUpdateFile(afc_c, "/", null, null, app);
					}
				}
			} else {
				// Without isNeedSendFlush, the sync ends with a .reset file in place of a reload
				// list.
				wirteReSetFile(afc_c, app);
			}
		}
	}

	/**
	 * Creates a single directory level when it is missing; the parent must already exist, since
	 * only one create call is made.
	 */
	private void createPath(MDLibrary.afc_connection.ByReference afc_c, String debugPath) {
		byte[] filePByte = debugPath.getBytes(Charset.forName("utf-8"));
		byte[] fpathByte = copyToByte(filePByte);
		MDLibrary.afc_directory.ByReference afcd = readDirectoryRef(afc_c, fpathByte);
		if (afcd == null) {
			int code = library.AFCDirectoryCreate(afc_c, fpathByte);
			System.out.println("AFCDirectoryCreate code========:" + code);
		} else {
			library.AFCDirectoryClose(afc_c, afcd);
		}
	}

	/**
	 * Walks the local tree depth first and mirrors it under libraryPath, creating each directory
	 * on the device before recursing into it, so its files have a parent. Entries for which
	 * HMobileDeviceLauncher.isSpecName returns true are skipped. Relative paths come from removing
	 * localPath from the child path, for example root C:\proj and child C:\proj\css give
	 * libraryPath + "css/". When file is not a directory nothing is done.
	 */
	private void createFileAndDir(String localPath, MDLibrary.afc_connection.ByReference afc_c, String libraryPath, File file, File project, Apps app) {
		System.err.println("source dir:" + localPath);
		String dirPath = "";
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				if (f.exists() && !HMobileDeviceLauncher.isSpecName(project, f, true)) {
					if (f.isFile()) {
						createFile(localPath, afc_c, libraryPath, f, app);
					} else {
						String path = f.getPath();
						path = path.replace(localPath, "");
						path = path.replace("\\", "/");
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						dirPath = libraryPath + path + "/";
						byte[] filePByte = dirPath.getBytes(Charset.forName("utf-8"));
						byte[] fpathByte = copyToByte(filePByte);
						MDLibrary.afc_directory.ByReference afcd = readDirectoryRef(afc_c, fpathByte);
						if (afcd == null) {
							int code = library.AFCDirectoryCreate(afc_c, fpathByte);
							System.out.println("AFCDirectoryCreate code========:" + code);
						} else {
							library.AFCDirectoryClose(afc_c, afcd);
						}
						// The same root and project are passed down so that deeper paths stay
						// relative to the top of the tree.
						createFileAndDir(localPath, afc_c, libraryPath, f, project, app);
					}
				}
			}
		}
	}

	/**
	 * Builds the relative device path like createFileAndDir does and copies the file without
	 * writing a reload marker; "." and ".." entries are ignored.
	 */
	private void createFile(String localPath, MDLibrary.afc_connection.ByReference afc_c, String libraryPath, File f, Apps app) {
		if (f.getName().equals(".") || f.getName().equals("..")) {
			return;
		}
		String path = f.getPath();
		path = path.replace(localPath, "");
		path = path.replace("\\", "/");
		if (path.startsWith("/")) {
			path = path.replaceFirst("/", "");
		}
		createFile(afc_c, libraryPath, f, path, false, null, app);
	}

	/**
	 * Returns false at the first directory level that cannot be created. Every segment but the
	 * last is treated as a directory: ".debug/update/x.json" under the apps prefix leads to checks
	 * of prefix + ".debug/" and then prefix + ".debug/update/". Levels that already exist are
	 * opened and closed again only to prove that they exist.
	 */
	private boolean ensureFileDirExists(MDLibrary.afc_connection.ByReference afc_c, String filePath) {
		// 去掉前缀（"/Documents/Pandora/apps/"）后，逐级校验文件所在目录是否存在，不存在时创建
		String appPrefix = "/Documents/Pandora/apps/";
		if (filePath.startsWith(appPrefix)) {
			filePath = filePath.substring(appPrefix.length());
		}
		String[] dirs = filePath.split("/");
		String dir = "";
		for (int i = 0; i < dirs.length - 1; i++) {
			dir += dirs[i] + "/";
			if (StringUtil.isNotBlank(dir)) {
				String path = appPrefix + dir;
				byte[] filePByte = path.getBytes(Charset.forName("UTF-8"));
				byte[] fpathByte = copyToByte(filePByte);
				MDLibrary.afc_directory.ByReference afcd = readDirectoryRef(afc_c, fpathByte);
				if (afcd == null) {
					int code = library.AFCDirectoryCreate(afc_c, fpathByte);
					if (code != 0) {
						System.err.println("AFCDirectoryCreate code========:" + code);
						return false;
					}
				} else {
					library.AFCDirectoryClose(afc_c, afcd);
				}
			}
		}
		return true;
	}

	/**
	 * Replaces the file at destPath with contents; every failure is printed rather than thrown, so
	 * callers cannot tell whether the write succeeded.
	 */
	private void syncContentsToDevice(MDLibrary.afc_connection.ByReference afc_c, byte[] contents, String destPath) {
		int code = 0;

		// 1. 删除旧文件
		byte[] filePByte = destPath.getBytes(Charset.forName("utf-8"));
		byte[] fpathByte = copyToByte(filePByte);
		// The code treats 8 as a path that did not exist, so removing a file that is not there
		// counts as success.
		code = library.AFCRemovePath(afc_c, fpathByte);
		if (code != 0 && code != 0x8) {
			System.err.println("AFCRemovePath code========:" + code);
		} else {
			System.out.println("删除文件成功或文件不存在，返回");
		}

		// 2. 确保其所在的目录已经存在，以避免创建文件时失败
		if (!this.ensureFileDirExists(afc_c, destPath)) {
			System.err.println("文件所在目录不存在，创建文件会失败。");
		}

		// 3. 重新生成文件，把内容传递给设备
		MDLibrary.afc_file_ref.ByReference afcFileRef = new MDLibrary.afc_file_ref.ByReference();
		// The mode value 3 is passed unchanged to AFCFileRefOpen, and the reader in this class
		// passes 2.
		long mode = 3;
		code = library.AFCFileRefOpen(afc_c, fpathByte, mode, afcFileRef);
		if (code != 0) {
			System.err.println("AFCFileRefOpen code========:" + code);
			return;
		}
		// The handle is read from the _cnt field filled in by the open call.
		code = library.AFCFileRefWrite(afc_c, afcFileRef._cnt, contents, contents.length);
		if (code != 0) {
			System.err.println("AFCFileRefWrite code========:" + code);
		}
		// The close is attempted even after a failed write, so the native file handle is released.
		code = library.AFCFileRefClose(afc_c, afcFileRef._cnt);
		if (code != 0) {
			System.err.println("AFCFileRefClose code========:" + code);
		}
	}

	/**
	 * A file that cannot be read, is larger than MAX_SIZE or is empty gives null bytes and is
	 * skipped, leaving any existing device copy in place.
	 */
	private void syncFileToDevice(MDLibrary.afc_connection.ByReference afc_c, File source, String destPath) {
		// 1. 把文件转换成字节流
		byte[] fileByte = getFileBytes(source);
		if (fileByte == null) {
			return;
		}

		// 2. 重新生成文件，把字节流传递到设备
		this.syncContentsToDevice(afc_c, fileByte, destPath);
	}

	private void createFile(MDLibrary.afc_connection.ByReference afc_c, String libraryPath, File f, String targetPath, boolean needFresh, Set<String> refrences,
			Apps app) {
		// libraryPath is expected to end with "/" and targetPath to be relative, as getWWWDir and
		// getDebugDir and the callers' slash stripping ensure.
		String dirPath = libraryPath + targetPath;
		syncFileToDevice(afc_c, f, dirPath);
		if (needFresh) {
			if (app.getProject().isUniAppVue()) {
				// Which marker is written depends only on isUniAppVue, matching where the app
				// reads reloads from.
				wirteUniappUpdateFile(afc_c, targetPath, libraryPath, refrences, app);
			} else {
				wirteRefreshFile(afc_c, targetPath, libraryPath, refrences, app);
			}
		}
	}

	// 通过 AFCFileInfoOpen 获取文件大小后读取文件内容
	@Override
	public void addAFCFileReadHandler(final AFCConnection afc_connection, final String logFilePath, final IApplicationLogHandler handler)
			throws OperateException {
		try {
			// Every Throwable in this method is printed and swallowed, so the handler is simply
			// not called when any step fails.
			MDLibrary.afc_connection.ByReference afc_c = afc_connection.getAfc_connection();
			byte[] filePByte = logFilePath.getBytes(Charset.forName("utf-8"));
			byte[] fpathByte = copyToByte(filePByte);
			MDLibrary.afc_file_ref.ByReference afcFileRef = new MDLibrary.afc_file_ref.ByReference();
			long mode = 2;
			CFDictionary[] cfDictionarys = new CFDictionary[1];
			cfDictionarys[0] = new CFDictionary();
			int code = library.AFCFileInfoOpen(afc_c, fpathByte, cfDictionarys);
			int length = 0;
			// The file info dictionary is walked pair by pair with AFCKeyValueRead until st_size
			// is found or the key is empty or null.
			if (cfDictionarys != null && cfDictionarys[0] != null) {
				CFDictionary cfDictionary = cfDictionarys[0];
				MDLibrary.afc_directorys.ByReference[] afcDirectorysHolder = new MDLibrary.afc_directorys.ByReference[1];
				afcDirectorysHolder[0] = new MDLibrary.afc_directorys.ByReference();
				MDLibrary.afc_directorys.ByReference[] keys = new MDLibrary.afc_directorys.ByReference[1];
				keys[0] = new MDLibrary.afc_directorys.ByReference();
				code = library.AFCKeyValueRead(cfDictionary, keys, afcDirectorysHolder);
				boolean isGeted = false;
				while (!isGeted) {
					if (keys != null && keys.length > 0) {
						if (keys[0] == null) {
							break;
						} else {
							String key = trimBytesToString(keys[0].paths);
							if (StringUtil.isBlank(key)) {
								break;
							} else {
								// Once st_size is seen, the value read in the same step is its
								// size, so the value check below runs after the flag is set.
								if (key.equals("st_size")) {
									isGeted = true;
								}
							}
						}
					}
					if (afcDirectorysHolder != null && afcDirectorysHolder.length > 0) {
						MDLibrary.afc_directorys values = afcDirectorysHolder[0];
						if (values != null) {
							String value = trimBytesToString(values.paths);
							if (isGeted) {
								// One extra byte is reserved, so a reported st_size of "120" gives
								// a buffer of 121 bytes.
								length = Integer.parseInt(value) + 1;
							}
						}
					}
					code = library.AFCKeyValueRead(cfDictionary, keys, afcDirectorysHolder);
				}
				// The info dictionary is closed before the file is opened for reading.
				library.AFCKeyValueClose(cfDictionary);
			}
			// A missing file leaves length at 0 and returns without calling the handler.
			if (length < 1) {// 文件不存在
				return;
			}
			code = library.AFCFileRefOpen(afc_c, fpathByte, mode, afcFileRef);
			if (code != 0) {
				return;
			}
			// 读取文件内容
			byte[] logContentBytes = new byte[length];
			MDLibrary.afc_file_ref.ByReference afc_file_length_ref = new MDLibrary.afc_file_ref.ByReference();
			// The requested length is sent through the _cnt field of a separate reference rather
			// than as a plain number.
			afc_file_length_ref._cnt = length;
			code = library.AFCFileRefRead(afc_c, afcFileRef._cnt, logContentBytes, afc_file_length_ref);
			code = library.AFCFileRefClose(afc_c, afcFileRef._cnt);
			// trimBytes cuts the buffer at its first zero byte, so the spare byte and anything
			// past a NUL in the log are dropped.
			handler.readBytes(trimBytes(logContentBytes));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 写重启命令文件
	@Override
	public void sendRestartCmd(AFCConnection afc_connection, Apps app) {
		// Writes a command file that the app reads from the shared debug folder, whatever the
		// project type.
		if (afc_connection == null) {
			return;
		}
		System.out.println("************写重启文件************");
		MDLibrary.afc_connection.ByReference afc_c = afc_connection.getAfc_connection();
		String filePath = getDebugDir();
		String fileName = filePath + ".debug/.debug";
		byte[] contents = null;
		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// isDebugRefresh picks the command: debugRefresh when it holds, restart otherwise.
		if (app.isDebugRefresh()) {
			content.append("<root cmd=\"debugRefresh\">\n");
		} else {
			content.append("<root cmd=\"restart\">\n");
		}
		content.append("</root>");
		contents = content.toString().getBytes(Charset.forName("utf-8"));
		syncContentsToDevice(afc_c, contents, fileName);
	}

	@Override
	public void addWirteRefreshFile(AFCConnection afc_connection, String targetPath, String filePath, Set<String> refrences, Apps app)
			throws OperateException {
		if(afc_connection == null) {
			return;
		}
		System.out.println("************写刷新文件************");
		MDLibrary.afc_connection.ByReference afc_c = afc_connection.getAfc_connection();
		// A blank filePath is replaced by the debug folder when isUniAppVue holds, otherwise by
		// the app's www/ folder, before delegating.
		if(StringUtil.isBlank(filePath)) {
			if(app.getProject().isUniAppVue()) {
				filePath = getDebugDir();
			}else {
				filePath = getWWWDir(app.getAppid());
			}
		}
		wirteRefreshFile(afc_c, targetPath, filePath, refrences, app);
	}

	/**
	 * Writes an XML list of paths to reload as .debug/.debug under the debug folder when
	 * isUniAppVue holds, otherwise under filePath. References win over targetPath: the reference
	 * set {"/pages/a.html"} gives one item with path "pages/a.html".
	 */
	private void wirteRefreshFile(MDLibrary.afc_connection.ByReference afc_c, String targetPath,String filePath,Set<String> refrences,Apps app) {
		System.out.println("************写刷新文件************");
		String fileName = null;
		if (app.getProject().isUniAppVue()) {
			fileName = getDebugDir() + ".debug/.debug";
		} else {
			fileName = filePath + ".debug/.debug";
		}
		byte[] contents = null;
		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		content.append("<root>\n");
		// targetPath is written unchanged, without the leading slash removal applied to
		// references.
		if(refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if(refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}
				content.append("\t<item path=\"" + escapeXmlAttribute(refrence) + "\"/>\n");
			}
		}else {
			content.append("\t<item path=\"" + escapeXmlAttribute(targetPath) + "\"/>\n");
		}
		content.append("</root>");
		contents = content.toString().getBytes(Charset.forName("utf-8"));
		syncContentsToDevice(afc_c, contents, fileName);
	}

	// 转义 XML 属性值中的特殊字符，null 原样返回
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first; replacing it last would turn the "&lt;" produced for
		// "<" into "&amp;lt;". Example: a"b<c becomes a&quot;b&lt;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Writes a JSON array of changed paths as a new file in the debug update/ folder; does nothing
	 * unless isUniAppVue holds.
	 */
	private void wirteUniappUpdateFile(MDLibrary.afc_connection.ByReference afc_c, String targetPath,String filePath,Set<String> refrences,Apps app) {
		System.out.println("************写刷新文件************");
		if (!app.getProject().isUniAppVue()) {
			return;
		}
		// The name is the appid followed by the current millisecond count, so each call creates a
		// new file instead of replacing the previous one.
		String fileName = getDebugDir() + "update/" + app.getAppid() + System.currentTimeMillis() + ".json";
		byte[] contents = null;
		StringBuffer content = new StringBuffer();
		JsonArray array = new JsonArray();
		// References take priority, with leading slashes stripped, so {"/a.js"} becomes ["a.js"];
		// otherwise targetPath alone is listed.
		if(refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if(refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}
				array.add(refrence);
			}
		}else {
			array.add(targetPath);
		}
		content.append(array.toString());
		contents = content.toString().getBytes(Charset.forName("utf-8"));
		syncContentsToDevice(afc_c, contents, fileName);
	}

	/**
	 * Writes the appid as plain UTF-8 text to .reset in the debug folder; the full sync uses it
	 * when isNeedSendFlush does not hold.
	 */
	private void wirteReSetFile(MDLibrary.afc_connection.ByReference afc_c, Apps app) {
		System.out.println("************写第一次运行文件************");
		String fileName = getDebugDir() + ".reset";
		byte[] contents = null;
		String content = app.getAppid();
		contents = content.getBytes(Charset.forName("utf-8"));
		syncContentsToDevice(afc_c, contents, fileName);
	}

	/**
	 * Returns a copy one byte longer that ends in 0, so "ab" encoded as 97, 98 becomes 97, 98, 0,
	 * the C string form the native calls read.
	 */
	private byte[] copyToByte(byte[] filePByte) {
		byte[] b = new byte[filePByte.length + 1];
		System.arraycopy(filePByte, 0, b, 0, filePByte.length);
		b[filePByte.length] = 0;
		return b;
	}

	/**
	 * Reads the whole file into memory, sizing the buffer from available(). Returns null for a
	 * reported size above MAX_SIZE, for a zero-byte file because the read loop is skipped, and
	 * after any IOException, which is printed.
	 */
	public static byte[] getFileBytes(File file) {
		byte[] buffer = null;
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			fis = new FileInputStream(file);
			int size = fis.available(); // 得到文件大小
			if (size > MAX_SIZE) {
				System.out.println("文件大小超过100M，同步失败！");
				return buffer;
			}
			bos = new ByteArrayOutputStream(size);
			byte[] b = new byte[size];
			int n;
			if (b.length > 0) {
				while ((n = fis.read(b)) != -1) { // -1表示当前已无字符可读。
					bos.write(b, 0, n);
				}
				buffer = bos.toByteArray();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	@Override
	public AFCConnection addStartHouseArrestServiceHandler(IDevice device, String serviceName) {
		// The cast is unchecked, unlike the other service methods, so the device must be a
		// WinDevice.
		WinDevice win = (WinDevice) device;
		MDLibrary.afc_connection.ByReference afc_service = new MDLibrary.afc_connection.ByReference();
		CFString service_name = CFString.buildString(serviceName);
		MDLibrary.am_device.ByReference amDevice = win.getDev();
		String cfDir = LibraryFinder.CORE_LIBRARY_DIR + "\\";
		String cfPath = LibraryFinder.CORE_LIBRARY_PATH;
		String mdPath = LibraryFinder.MOBILE_DEVICE_LIBRARY_PATH;
		// The library folder and paths are passed to the helper library as NUL-terminated GB2312
		// bytes, unlike the UTF-8 device paths used elsewhere.
		byte[] cfDirByte = getStringBytes(cfDir);
		byte[] cfPathByte = getStringBytes(cfPath);
		byte[] mdPathByte = getStringBytes(mdPath);
		int code = -1;
		// On Windows the Win32 entry point is called and on any other platform the MAC one; a
		// non-null return becomes the service handle, and null leaves code at -1 so the method
		// returns null.
		if (PlatformUtil.isWindows()) {
			CFType cft = LibraryInstance.getCTLibrary().DCAMDeviceStartHouseArrestServiceWin32(cfDirByte, cfPathByte, mdPathByte, amDevice, service_name, afc_service, 0);
			if (cft != null) {
				code = 0;
				afc_service.handle = cft;
			}
		} else {
			CFType cft = LibraryInstance.getCTLibrary().DCAMDeviceStartHouseArrestServiceMAC(cfDirByte, cfPathByte, mdPathByte, amDevice, service_name, afc_service, 0);
			if (cft != null) {
				code = 0;
				afc_service.handle = cft;
			}
		}
		if (code != 0) {
			System.out.println("AMDeviceStartHouseArrestService code======:" + code);
		}
		if (code == 0) {
			AFCConnection conn = new AFCConnection();
			conn.setAfc_connection(afc_service);
			return conn;
		}
		return null;
	}

	/**
	 * Encodes with GB2312 and appends the NUL terminator through copyToByte.
	 */
	public byte[] getStringBytes(String str) {
		return copyToByte(str.getBytes(Charset.forName("GB2312")));
	}

	@Override
	public void addAFCRemovePathHandler(AFCConnection afc_connection, String filePath, String appid, Set<String> refrences, Apps app) throws OperateException {
		String libraryPath = getWWWDir(appid);
		String fPath = "";
		// Paths that already start with the apps prefix are used as they are and get no reload
		// marker; other paths are taken as relative to the app's www/ folder.
		boolean isLogFile = filePath.startsWith("/Documents/Pandora/apps/");
		if(isLogFile) {
			fPath = filePath;
		}else {
			if (filePath.startsWith("/")) {
				filePath = filePath.substring(1);
			}
			fPath = libraryPath + filePath;
		}
		MDLibrary.afc_connection.ByReference afc_c = afc_connection.getAfc_connection();
		try {
			byte[] filePByte = fPath.getBytes(Charset.forName("UTF-8"));
			byte[] pathBytes = copyToByte(filePByte);
			int code = library.AFCRemovePath(afc_c, pathBytes);
			System.out.println("AFCRemovePath code======:" + code);
			// The return here still runs the finally block, so the reload marker is written after
			// a successful removal too.
			if (code == 0 || code == 0X8) {// 删除成功或路径不存在
				System.out.println("删除文件成功或者目录不存在，返回");
				return;
			} else {
				// A direct removal that fails, for example on a non-empty directory, falls back to
				// emptying the directory recursively and then removing it again.
				readDirectoryAndRemove(afc_c, fPath.endsWith("/") ? fPath : fPath + "/");
				code = library.AFCRemovePath(afc_c, pathBytes);
				System.out.println("AFCRemovePath code======:" + code);
			}
		} finally {
			// The marker is written even when removal throws, naming the relative path and the
			// given references.
			if(!isLogFile) {
				if(app.getProject().isUniAppVue()) {
					wirteUniappUpdateFile(afc_c, filePath, libraryPath, refrences, app);
				}else {
					wirteRefreshFile(afc_c, filePath, libraryPath, refrences, app);
				}
			}
		}
	}

	/**
	 * Root of the shared debug area; many paths here, such as .debug/.debug, .reset and update/,
	 * are built by appending to it.
	 */
	public static String getDebugDir() {
		return "/Documents/Pandora/apps/.debug/";
	}

	/**
	 * For appid A1 this returns the apps prefix followed by "A1/www/"; callers append relative
	 * paths straight after the trailing slash.
	 */
	public static String getWWWDir(String appid) {
		return "/Documents/Pandora/apps/" + appid + "/www/";
	}

	/**
	 * Empties a directory depth first. filePath must end with "/", because entry names are
	 * appended straight to it. The listing is read and the handle closed before any removal, so
	 * removals never run while the directory is open.
	 */
	private void readDirectoryAndRemove(MDLibrary.afc_connection afcs, String filePath) {
		byte[] filePByte = filePath.getBytes(Charset.forName("UTF-8"));
		byte[] pathBytes = copyToByte(filePByte);

		MDLibrary.afc_directory.ByReference afcd = readDirectoryRef(afcs, pathBytes);
		if (afcd == null) {
			return;
		}
		// 读取目录内容后释放 AFCDirectoryClose
		List<String> dirList = readDirectory(afcs, afcd);
		int code = library.AFCDirectoryClose(afcs, afcd);
		System.out.println("AFCDirectoryClose code======:" + code);
		if (dirList == null) {
			return;
		}
		for (String dir : dirList) {
			if (StringUtil.isBlank(dir)) {
				continue;
			}
			String path = filePath + dir;
			byte[] filePathByte = path.getBytes(Charset.forName("UTF-8"));
			byte[] fpathBytes = copyToByte(filePathByte);
			// Each entry is first removed directly; a code of 0 or 8 is counted as done.
			code = library.AFCRemovePath(afcs, fpathBytes);
			System.out.println("AFCRemovePath code======:" + code);
			if (code == 0 || code == 0X8) {// 删除成功或路径不存在
				System.out.println("删除文件成功或文件不存在，返回");
			} else {
				// A .debug entry that cannot be removed directly is left in place instead of being
				// emptied recursively.
				if (dir.equals(".debug")) {
					continue;
				}
				// For any other entry the removal failure is treated as a non-empty directory: it
				// is emptied and removed again, and a second failure only moves on to the next
				// entry.
				readDirectoryAndRemove(afcs, path + "/");
				code = library.AFCRemovePath(afcs, fpathBytes);
				System.out.println("AFCRemovePath code======:" + code);

				if (code == 0 || code == 0X8) {// 删除成功或路径不存在
					System.out.println("删除文件成功或文件不存在，返回");
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * Returns an open directory handle that the caller must release with AFCDirectoryClose, or
	 * null when the path is missing or cannot be opened, so a null does not prove that the path is
	 * absent.
	 */
	private MDLibrary.afc_directory.ByReference readDirectoryRef(MDLibrary.afc_connection afcs, byte[] filePByte) {
		// 打开 AFCDirectoryOpen
		MDLibrary.afc_directory.ByReference[] afcDirectoryHolder = new MDLibrary.afc_directory.ByReference[1];
		afcDirectoryHolder[0] = new MDLibrary.afc_directory.ByReference();
		int code = library.AFCDirectoryOpen(afcs, filePByte, afcDirectoryHolder);
		System.out.println("AFCDirectoryOpen code======:" + code);
		if (code == 0X8) {
			System.out.println("文件不存在,直接返回.");
			return null;
		} else if (code != 0) {
			System.out.println("打开目录失败.");
			return null;
		}
		return afcDirectoryHolder[0];
	}

	/**
	 * Reads entries one at a time until the native call yields a null entry, then returns the
	 * names with "." and ".." and blank names left out. Any non-zero read code returns null and
	 * drops the names gathered so far; readDirectoryAndRemove then removes nothing.
	 */
	private List<String> readDirectory(MDLibrary.afc_connection afcs, MDLibrary.afc_directory.ByReference afcd) {
		List<String> dirList = new ArrayList<String>();
		int code = 0;
		while (true) {
			// 读取 AFCDirectoryRead
			MDLibrary.afc_directorys.ByReference[] afcDirectorysHolder = new MDLibrary.afc_directorys.ByReference[1];
			afcDirectorysHolder[0] = new MDLibrary.afc_directorys.ByReference();
			code = library.AFCDirectoryRead(afcs, afcd, afcDirectorysHolder);
			if (code == 0) {
				MDLibrary.afc_directorys directorys = afcDirectorysHolder[0];
				if (directorys != null) {
					String dpath = trimBytesToString(directorys.paths);
					if (StringUtil.isNotBlank(dpath)) {
						if (!dpath.equals(".") && !dpath.equals("..")) {
							dirList.add(dpath);
						}
					}
				} else {
					return dirList;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Decodes the bytes before the first NUL as UTF-8.
	 */
	private String trimBytesToString(byte[] paths) {
		return new String(trimBytes(paths), Charset.forName("UTF-8"));
	}

	/**
	 * Copies bytes up to but not including the first 0, so 104, 105, 0, 120 becomes 104, 105; null
	 * or empty input returns null.
	 */
	public byte[] trimBytes(byte[] bytes) {
		if (bytes != null && bytes.length >= 1) {
			List<Byte> list = new ArrayList<Byte>();
			for (byte b : bytes) {
				if (b == 0) {
					break;
				} else {
					list.add(b);
				}
			}
			byte[] tmp = new byte[list.size()];
			for (int i = 0; i < list.size(); i++) {
				tmp[i] = list.get(i);
			}
			return tmp;
		}
		return null;
	}

	/**
	 * Native attach and detach callback; exceptions are printed so they do not return into the
	 * native caller.
	 */
	@Override
	public void invoke(MDLibrary.am_device_notification_callback_info info, Pointer arg) {

		try {
			WinDevice device = new WinDevice(info.dev);
			String key = info.dev.device_id + "";
			// msg 1 is handled as a connection: the device is connected, paired and given a
			// session, and is stored and reported only if handleConnect returns true.
			if (info.msg == 1) {
				if (handleConnect(info.dev, false)) {
					PList plist = device.getDeviceInfo();
					devices.put(key, plist);
					handler.onDeviceConnected(device, plist);
				}
			} else if (info.msg == 2 || info.msg == 3) {
				PList deviceInfo = null;
				Set<String> set = devices.keySet();
				// For msg 2 or 3, when exactly one device is tracked it is removed whatever its
				// id, otherwise only the entry under this id is removed; the handler gets a null
				// device with the removed plist, which is null if none matched.
				if (set.size() == 1) {
					for (String deviceId : set) {
						deviceInfo = devices.remove(deviceId);
					}
				} else {
					deviceInfo = devices.remove(key);
				}
				handler.onDeviceDisconnected(null, deviceInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the UniqueDeviceID string from a device info plist such as the ones held in devices.
	 */
	public String getUUID(PList plist) {
		DictionaryElement dictionaryElement = plist.getValue();
		return dictionaryElement.get("UniqueDeviceID").asString();
	}

	private class WinDfuDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {

		@Override
		public void invoke(MDLibrary.am_recovery_device rdev) {
		}
	}

	private class WinRecoveryDeviceConnectedCallback implements MDLibrary.am_restore_device_notification_callback {
		@Override
		public void invoke(MDLibrary.am_recovery_device rdev) {
		}
	}

	private class WinDfuDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {
		@Override
		public void invoke(MDLibrary.am_recovery_device rdev) {
		}
	}

	private class WinRecoveryDeviceDisconnectedCallback implements MDLibrary.am_restore_device_notification_callback {
		@Override
		public void invoke(MDLibrary.am_recovery_device rdev) {
		}
	}

	/**
	 * Runs connect, pairing check, pairing when needed, pairing validation and session start in
	 * that order. Only a failed connect returns false; a pairing that still fails is logged, and
	 * validation or session failures throw only when needThrow is set. Otherwise the method
	 * returns true, so a true result does not prove that the session started.
	 */
	protected boolean handleConnect(MDLibrary.am_device.ByReference dev, boolean needThrow) throws OperateException {
		int code = library.AMDeviceConnect(dev);
		System.out.println("AMDeviceConnect code======:" + code);
		if (code != 0) {
			log.severe("Unable to connect to device [" + dev.device_id + "]");
			return false;
		}
		code = library.AMDeviceIsPaired(dev);
		System.out.println("AMDeviceIsPaired code======:" + code);
		// The code treats 1 from AMDeviceIsPaired as paired and asks for pairing once before
		// checking again.
		if (code != 1) {
			code = library.AMDevicePair(dev);
			code = library.AMDeviceIsPaired(dev);
			System.out.println("AMDeviceIsPaired2 code======:" + code);
			if (code != 1) {
				log.severe("Unable to Paired device [" + dev.device_id + "]");
			}
		}
		code = library.AMDeviceValidatePairing(dev);
		System.out.println("AMDeviceValidatePairing code======:" + code);
		if (code != 0) {
			log.severe("Unable to Validate Paired device [" + dev.device_id + "]");
			if (needThrow) {
				throw new OperateException("连接设备失败:\r\n\t1、请确认设备上是否已信任此电脑，如果没信任，点击信任;\r\n\t2、重新拔插数据线并信任，然后再重新运行真机调试;\r\n\t3、将iTunes升级到最新版本，然后再重新插拔手机并信任，然后再重新运行真机调试",true);
			}
		}
		code = library.AMDeviceStartSession(dev);
		System.out.println("AMDeviceStartSession code======:" + code);
		if (code != 0) {
			log.severe("Unable to start session on device [" + dev.device_id + "]");
			if (needThrow) {
				throw new OperateException("连接设备失败:\r\n\t1、请确认设备上是否已信任此电脑，如果没信任，点击信任;\r\n\t2、重新拔插数据线并信任，然后再重新运行真机调试;\r\n\t3、将iTunes升级到最新版本，然后再重新插拔手机并信任，然后再重新运行真机调试",true);
			}
		}
		return true;
	}

	/**
	 * Exceptions pass through from the native connect sequence; its boolean result is dropped, and
	 * devices that are not WinDevice are ignored.
	 */
	@Override
	public void handleConnect(IDevice device, boolean needCheck) throws OperateException {
		WinDevice winDevice = null;
		if (device instanceof WinDevice) {
			winDevice = (WinDevice) device;
			handleConnect(winDevice.getDev(), needCheck);
		}
	}

	/**
	 * A disconnect failure is only logged; the devices map is left unchanged, since invoke updates
	 * it on native detach events.
	 */
	@Override
	public void handleDisconnect(IDevice device) {
		WinDevice winDevice = null;
		if (device instanceof WinDevice) {
			winDevice = (WinDevice) device;
			MDLibrary.am_device.ByReference dev = winDevice.getDev();
			int code = library.AMDeviceDisconnect(dev);
			System.out.println("AMDeviceDisconnect code======:" + code);
			if (code != 0) {
				log.severe("Unable to disconnect to device [" + dev.device_id + "]");
			}
		}
	}
}
