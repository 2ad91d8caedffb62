/*
 * Drives an iOS device for the launcher. It installs the base app package, copies project files
 * into the app's sandbox over a file-service connection, polls the app's log file on the device
 * and prints its lines to the console, and asks a local remote-debug endpoint for inspectable
 * pages. All device work goes through one static IDeviceLibrary, and most operations first call
 * connect, which stores mobileTarget and resets the native connection. The afcConnection field is
 * opened lazily by deletePackage, pushPackage or wirteRefreshFile and then reused by the push,
 * restart and log-reading paths, which skip their work while it is absent. Device arrival and
 * removal are reported to LauncherCore and the listener from a background job.
 */
package com.prirovio.launcher.core.iphone;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.Platform;
import com.prirovio.core.plist.PListParserFactory;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;
import com.prirovio.language.Workbench;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.IMobileListener;
import com.prirovio.launcher.core.IPrintlnable;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.ApplicationsInfo;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;
import com.prirovio.launcher.core.iphone.jna.LibraryFinder;
import com.prirovio.launcher.core.iphone.jna.idevice.DeviceLibraryRegistry;
import com.prirovio.launcher.core.iphone.jna.idevice.IApplicationLogHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.IDevice;
import com.prirovio.launcher.core.iphone.jna.idevice.IDeviceLibrary;
import com.prirovio.launcher.core.iphone.jna.idevice.IDeviceNotificationHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.ILookupApplicationsNotificationHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.IScheduleHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.win.AFCConnection;
import com.prirovio.launcher.core.iphone.jna.idevice.win.WinDevice;
import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;
import com.prirovio.launcher.core.iphone.util.plist.DictionaryElement;
import com.prirovio.launcher.core.iphone.util.plist.PElement;
import com.prirovio.launcher.core.iphone.util.plist.PElementType;
import com.prirovio.launcher.core.iphone.util.plist.PList;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Connections, the target device and the flags belong to each instance, while deviceLibrary is
 * shared by all instances.
 */
public class IPhoneLauncher implements ILauncher {

	/**
	 * Set by connect and cleared by the disconnect handler when the removed device has the same
	 * uuid. startService, isAppExists and the house-arrest start all read its device.
	 */
	protected Mobile mobileTarget;

	/**
	 * Filled by the lookup handler in isAppExists and keyed by whatever mobileTarget was when that
	 * handler ran. The fast path of isAppExists reads it back.
	 */
	protected HashMap<Mobile, List<ApplicationsInfo>> appMap = new HashMap<Mobile, List<ApplicationsInfo>>();

	/**
	 * Written to true only by the lookup handler in isAppExists; each call of isAppExists resets
	 * it first.
	 */
	protected boolean isExist = false;

	protected IMobileListener listener = null;

	/**
	 * Replaced on every installApplication by a fresh start of the SERVICE_NAME_START service;
	 * upLoadPackage throws while it is null.
	 */
	private AFCConnection uploadServiceConnection = null;

	// 文件操作连接
	private AFCConnection afcConnection = null;
	// 文件操作连接
	private AFCConnection houseArrestService = null;

	/**
	 * Started on first need by installPackage or unInstallPackage and then kept, so install and
	 * uninstall share one service connection.
	 */
	private AFCConnection installServiceConnection;

	/**
	 * Service name passed to startService to get the upload connection.
	 */
	public final static String SERVICE_NAME_START = "com.apple.afc";

	/**
	 * Service name passed to startService for the connection used to install and uninstall apps.
	 */
	public final static String SERVICE_NAME_install = "com.apple.mobile.installation_proxy";
	
	/**
	 * Static, so the first constructor fetches it from DeviceLibraryRegistry and later instances
	 * keep that same library.
	 */
	private static IDeviceLibrary deviceLibrary;

	/**
	 * When the remote-debug tool file exists, its folder is put in front of both library search
	 * properties. If the file is missing, only deviceLibrary is set.
	 */
	public IPhoneLauncher() {
		deviceLibrary = deviceLibrary == null ? DeviceLibraryRegistry
				.getDeviceLibrary() : deviceLibrary;
		File file = new File(LauncherTools.IOS_REMOTE_DEBUG_PATH);
		if(!file.exists()){
			return;
		}
		// Prepending means the tool's folder is searched before the earlier entries; a parent
		// "/opt/t" and a previous value "/usr/lib" give "/opt/t:/usr/lib" on Unix.
		System.setProperty(
				"LD_LIBRARY_PATH",
				file.getParent() + File.pathSeparator
						+ System.getProperty("LD_LIBRARY_PATH"));
		System.setProperty(
				"java.library.path",
				file.getParent() + File.pathSeparator
						+ System.getProperty("java.library.path"));
	}

	@Override
	public boolean checkDriver() throws OperateException {
		// Answered by LibraryFinder alone; no device or connection is needed.
		return LibraryFinder.foundMobileLibrary();
	}

	@Override
	public void connect(Mobile machine) throws OperateException {
		// machine must be non-null, because handleDeviceConnect reads its device. Each retrying
		// method reaches this again before its second attempt, so a retry always starts from a
		// reset native connection.
		mobileTarget = machine;
		handleDeviceConnect(mobileTarget);
	}

	@Override
	public List<Mobile> getMachineList() {
		// Always null here; devices reach LauncherCore through the notification handler registered
		// in listeningDeviceList.
		return null;
	}

	/**
	 * Returns true at once if the cached app list for the target device has this bundle id.
	 * Otherwise it registers a lookup handler and returns isExist, which each call starts as
	 * false. The handler is the only code that sets isExist, only to true, and whether it has run
	 * by then depends on deviceLibrary.
	 */
	@Override
	public boolean isAppExists(final Apps app) throws OperateException {
		// Clearing isDelete here makes the upload and install handlers report false until an
		// uninstall sets it again.
		isDelete = false;
		isExist = false;
		// With no target device there is nothing to ask, so the answer is false.
		if (mobileTarget == null || mobileTarget.getDevice() == null)
			return isExist;
		// The fast path matches by bundle identifier only and skips null entries; a match returns
		// true whatever version is installed.
		if (appMap.containsKey(mobileTarget)
				&& appMap.get(mobileTarget) != null) {
			List<ApplicationsInfo> applist = appMap.get(mobileTarget);
			for (ApplicationsInfo applicationsInfo : applist) {
				if (applicationsInfo == null)
					continue;
				if (applicationsInfo.getCFBundleIdentifier()
						.equals(app.getId())) {
					return true;
				}
			}
		}
		// The handler rebuilds the device's whole app list from the returned dictionary, which
		// maps bundle ids to app-info dictionaries.
		deviceLibrary.addLookupApplicationsNotificationHandler(
				mobileTarget.getDevice(),
				new ILookupApplicationsNotificationHandler() {

					@Override
					public void LookupApplicationsNotificationHandler(
							IDevice device, PList applications) {
						// A null result leaves appMap and isExist unchanged.
						if (applications == null)
							return;
						DictionaryElement de = applications.getValue();
						Set<String> keySet = de.keySet();
						List<ApplicationsInfo> list = new ArrayList<ApplicationsInfo>();
						for (String key : keySet) {
							if (StringUtil.isBlank(key)) {
								continue;
							}
							// Each app gets its own document rooted at "appinfo". getCFTypeValue
							// flattens nested dictionaries into that root, so the XPath below
							// finds a key at any depth.
							Document document = DocumentHelper.createDocument();
							Element element = document.addElement("appinfo");

							// A flattening failure is only printed; the app is still listed with
							// whatever elements were added before it.
							try {
								getCFTypeValue(element, de.get(key), key);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}

							ApplicationsInfo applicationsInfo = new ApplicationsInfo();
							applicationsInfo.setCFBundleIdentifier(key);
							applicationsInfo.setAppDoc(document);

							// Version rule for the wanted app: same short version and not forced
							// sets isExist; a different version or a forced install uninstalls it
							// so a later install can replace it; a blank or missing version does
							// neither. With base "1.0", device "1.0" and no force the result is
							// true, while device "0.9" triggers the uninstall.
							if (key.equals(app.getId())) {
								Node node = document
										.selectSingleNode("//CFBundleShortVersionString");
								if (node != null) {
									String version = node.getText();
									if (StringUtil.isNotBlank(version)) {
										if (version.equals(app
												.getBaseVersion())
												&& !app.isForceInstall()) {
											isExist = true;
										} else {
											try {
												unInstallPackage(app.getId());
											} catch (OperateException e) {
												printlnToConsole(e.getMessage(), e);
											}
										}
									}
								}
							}
							// Any app with this fixed bundle id found on the device is uninstalled
							// while listing, whatever its version.
							if (key.equals("com.dheaven.h5builder")) {
								try {
									unInstallPackage("com.dheaven.h5builder");
								} catch (OperateException e1) {
									printlnToConsole(e1.getMessage(), e1);
								}
							}
							list.add(applicationsInfo);

						}
						// Replaces the previous list for the device rather than merging into it.
						appMap.put(mobileTarget, list);
					}
				});
		return isExist;
	}

	/**
	 * Retry flag shared by every method with a catch-and-retry block; see the rule in
	 * unInstallPackage.
	 */
	protected boolean isReRun = false;

	/**
	 * Returned by the isDelete callback of the upload and install handlers. It is set by
	 * unInstallPackage and reset by isAppExists.
	 */
	protected boolean isDelete = false;

	/**
	 * Reconnects, makes sure the install service is running, then asks the library to uninstall
	 * the bundle. This handler's isDelete answers false, and its progress messages are ignored.
	 */
	private void unInstallPackage(final String bundleId) throws OperateException {
		try {
			// Stays true after the uninstall, so following uploads and installs see true until the
			// next isAppExists.
			isDelete = true;
			connect(mobileTarget);
			if (installServiceConnection == null) {
				installServiceConnection = this
						.startService(SERVICE_NAME_install);
			}
			// The connection object may exist while its inner handle is null; both cases count as
			// failure.
			if (installServiceConnection == null
					|| installServiceConnection.getAfc_connection() == null) {
				throw new OperateException(
						Messages.IPhoneLauncher_Open_Install_Service_Failed, true);
			}
			deviceLibrary.addAMDeviceUnInstallApplicationHandler(
					installServiceConnection, bundleId, new IScheduleHandler() {

						@Override
						public void scheduleHandlerHandler(String message) {

						}

						@Override
						public boolean isDelete() {
							return false;
						}
					});
		} catch (OperateException e) {
			// Shared retry rule: the first OperateException sets isReRun and the method calls
			// itself once, and a second one clears the flag and is rethrown. The flag is shared by
			// every method using this pattern and is also cleared when a retry succeeds, so the
			// next failure in any of them is retried again.
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			unInstallPackage(bundleId);
			isReRun = false;
		}
	}

	/**
	 * Steps in order: reconnect, start a fresh upload service, check the package path, copy it
	 * when the path needs it, upload, install, then report success to the app.
	 */
	@Override
	public void installApplication(final Apps app) throws OperateException {
		File tmpFile = null;
		try {
			connect(mobileTarget);
			uploadServiceConnection = startService(SERVICE_NAME_START);
			String path = app.getBasePath();
			File ipaPath = new File(path);
			// A blank or missing package path throws, with a message that depends on whether a
			// custom base is in use. The catch below retries the whole install once, so this error
			// reaches the caller only after a second attempt.
			if (StringUtil.isBlank(path) || !ipaPath.exists()) {
				if (DefaultMobileManager.isCustom()) {
					throw new OperateException(
							"安装自定义基座App失败，失败原因：基座App丢失，请重新制作自定义基座");
				} else {
					throw new OperateException(
							"安装HBuilder基座App失败，失败原因：基座App丢失，请重新从官网下载新的HBuilder");
				}
			}
			// A path containing any character from the range in regEx is copied to a
			// platform-chosen folder, and the copy's path is uploaded and installed instead of the
			// original.
			if (pattern.matcher(path).find()) {
				String newPath = "";
				if (PlatformUtil.isWindows()) {
					// On Windows XP the copy goes into the folder of the program named by ComSpec;
					// other Windows versions use a fixed subfolder of ProgramData.
					if (PlatformUtil.isWindowsXP()) {
						newPath = System.getenv("ComSpec");
						if (StringUtil.isNotBlank(newPath)) {
							File tmp = new File(newPath);
							if (tmp.exists() && tmp.isFile()) {
								newPath = tmp.getParent();
							}
						}
					} else {
						newPath = System.getenv("ProgramData");
						if (StringUtil.isNotBlank(newPath)) {
							newPath = newPath + File.separator + "HBuilder";
						}
					}
				} else {
					// On other systems a hidden folder under java.io.tmpdir is deleted and
					// recreated, so it holds only the new copy.
					File tempDir = new File(System.getProperty("java.io.tmpdir") + "/.HBuilderX");
					if(tempDir.exists()) {
						FileUtils.deleteQuietly(tempDir);
					}
					tempDir.mkdirs();
					newPath = tempDir.getAbsolutePath();
				}
				// If no folder could be derived, for example because the environment variable is
				// blank, the original path is used unchanged.
				if (StringUtil.isNotBlank(newPath)) {
					tmpFile = new File(newPath);
					if (!tmpFile.exists() || !tmpFile.isDirectory()) {
						tmpFile.mkdirs();
					}
					// The copy keeps the package's file name, and an older copy is deleted first.
					tmpFile = new File(tmpFile, ipaPath.getName());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					FileUtil.copyFile(ipaPath, tmpFile);
					path = tmpFile.getAbsolutePath();
				}
			}
			upLoadPackage(path);
			installPackage(path);
			// Reached only when both upload and install returned without an exception.
			app.onInstallSuccess(true);
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			installApplication(app);
			isReRun = false;
		}
	}

	/**
	 * Matches a single character in the given Unicode range; find() is used, so one such character
	 * anywhere in the path is enough.
	 */
	private static String regEx = "[\u4e00-\u9fa5]"; // unicode编码，判断是否为汉字
	protected static Pattern pattern = Pattern.compile(regEx);

	/**
	 * Reuses installServiceConnection, starting it when absent, and throws when the service or its
	 * handle is missing. The handler reports the current isDelete value.
	 */
	private void installPackage(final String path) throws OperateException {
		if (installServiceConnection == null) {
			installServiceConnection = this
					.startService(SERVICE_NAME_install);
		}
		if (installServiceConnection == null
				|| installServiceConnection.getAfc_connection() == null) {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Install_Service_Failed, true);
		}
		deviceLibrary.addAMDeviceInstallApplicationHandler(
				installServiceConnection, path, new IScheduleHandler() {

					@Override
					public void scheduleHandlerHandler(String scheduleMessage) {

					}

					@Override
					public boolean isDelete() {
						return isDelete;
					}
				});
	}

	/**
	 * Once houseArrestService is non-null, it is returned for any later serviceName. The start is
	 * made with mobileTarget's device.
	 */
	private AFCConnection startHouseArrestService(IDevice device, String serviceName) {
		if (houseArrestService == null) {
			houseArrestService = deviceLibrary
					.addStartHouseArrestServiceHandler(
							mobileTarget.getDevice(), serviceName);
		}
		// Retry loop: after the first call fails it tries again, sleeping 1 s after each attempt,
		// and stops after the sixth retry (t reaches 6). That gives at most seven calls and about
		// six seconds; null is returned if all fail, and interrupts are ignored.
		int t = 0;
		while (houseArrestService == null) {
			t++;
			houseArrestService = deviceLibrary
					.addStartHouseArrestServiceHandler(
							mobileTarget.getDevice(), serviceName);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (t > 5) {
				break;
			}
		}
		return houseArrestService;
	}

	/**
	 * Needs uploadServiceConnection from installApplication; without it the user is asked to pick
	 * a phone.
	 */
	private void upLoadPackage(final String path) throws OperateException {
		if (uploadServiceConnection != null) {
			deviceLibrary.addAMDeviceTransferApplicationHandler(
					uploadServiceConnection, path, new IScheduleHandler() {

						@Override
						public void scheduleHandlerHandler(String scheduleMessage) {
						}

						@Override
						public boolean isDelete() {
							return isDelete;
						}
					});
		} else {
			throw new OperateException(Messages.IPhoneLauncher_Select_Phone,
					true);
		}
	}

	/**
	 * connection must be open. If afcConnection is already open it is kept and the given
	 * connection is not used; otherwise up to seven open attempts are made as in
	 * startHouseArrestService, and a final null throws.
	 */
	private void openAFCConnection(AFCConnection connection) throws OperateException {
		if (connection == null || connection.getAfc_connection() == null) {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Service_Failed, true);
		}

		if (afcConnection != null
				&& afcConnection.getAfc_connection() != null) {
			return;
		}
		afcConnection = deviceLibrary.addOpenAFCConnectionHandler(connection);
		int t = 0;
		while (afcConnection == null) {
			t++;
			afcConnection = deviceLibrary
					.addOpenAFCConnectionHandler(connection);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (t > 5) {
				break;
			}
		}
		if (afcConnection == null) {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Connection_Failed, true);
		}
	}

	/**
	 * 启动服务
	 */
	private AFCConnection startService(String serviceName) throws OperateException {
		AFCConnection connection = null;
		if (mobileTarget == null || mobileTarget.getDevice() == null) {
			throw new OperateException(Messages.IPhoneLauncher_Select_Phone,
					true);
		}
		connection = deviceLibrary.addStartServiceHandler(
				mobileTarget.getDevice(), serviceName);
		int t = 0;
		while (connection == null) {
			t++;
			connection = deviceLibrary.addStartServiceHandler(
					mobileTarget.getDevice(), serviceName);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (t > 5) {
				break;
			}
		}
		if (connection == null) {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Phone_Service_Failed, true);
		}
		return connection;
	}

	/**
	 * Flattens one plist value into element: scalars become a child named by key with their text
	 * form, and a dictionary's entries are added directly to the same element without a wrapper.
	 * For example, {"CFBundleShortVersionString":"1.2"} under key "X" adds only
	 * <CFBundleShortVersionString>1.2</CFBundleShortVersionString>. Types without a case, such as
	 * arrays, add nothing.
	 */
	protected void getCFTypeValue(Element element, PElement pElement,
			String key) {
		PElementType type = pElement.getType();
		switch (type) {
		case STRING:
			element.addElement(key).setText(pElement.asString());
			break;
		case INTEGER:
			element.addElement(key).setText(Long.toString(pElement.asLong()));
			break;
		case DATE:
			element.addElement(key).setText(pElement.asDate());
			break;
		case BOOLEAN:
			element.addElement(key).setText(Boolean.toString(pElement.asBoolean()));
			break;
		case DATA:
			element.addElement(key).setText(pElement.asData());
			break;
		case DICTIONARY:
			Map<String, PElement> map = pElement.asDict();
			Set<String> keySet = map.keySet();
			for (String mapKey : keySet) {
				PElement pe = map.get(mapKey);
				getCFTypeValue(element, pe, mapKey);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the file connection through the app's house-arrest service if needed, then removes
	 * three paths for the app. It returns quietly when no connection can be had. Both
	 * OperateException and any other exception are retried once; a second failure is printed and
	 * not rethrown.
	 */
	@Override
	public void deletePackage(final Apps app) throws OperateException {
		try {
			connect(mobileTarget);
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null) {
				AFCConnection connection = startHouseArrestService(mobileTarget.getDevice(), app.getId());
				if (connection != null
						&& connection.getAfc_connection() != null) {
					openAFCConnection(connection);
				}
			}
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null)
				return;
			// Removal order: the path "/" of the opened connection, then the app's log folder,
			// then the shared debug folder.
			deviceLibrary.addAFCRemovePathHandler(afcConnection, "/",
					app.getAppid(), null, app);
			deviceLibrary
					.addAFCRemovePathHandler(afcConnection,
							getLogFileDir(app), app.getAppid(), null, app);
			deviceLibrary.addAFCRemovePathHandler(afcConnection,
					getDebugPath(), app.getAppid(), null, app);
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				printlnToConsole(e.getMessage(), e);
				return;
			}
			isReRun = true;
			deletePackage(app);
			isReRun = false;
		} catch (Exception e) {
			if (isReRun) {
				isReRun = false;
				e.printStackTrace();
				return;
			}
			isReRun = true;
			deletePackage(app);
			isReRun = false;
		}
	}

	/**
	 * File references are computed before the connection check, and nothing is written while
	 * afcConnection is absent. The retry reconnects the device but does not reopen afcConnection.
	 */
	@Override
	public void pushResource(Apps app, String resourcePath,
			String resourceRefPath, String targetPath) throws OperateException {
		try {
			Set<String> fs = HMobileDeviceLauncher.getFileReference(app.getProject(),
					resourceRefPath);
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null)
				return;
			deviceLibrary.addAFCFileWriteHandler(afcConnection,
					app.getAppid(), resourcePath, targetPath, fs, app);
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			connect(mobileTarget);
			pushResource(app, resourcePath, resourceRefPath, targetPath);
			isReRun = false;
		}
	}

	/**
	 * Catches any exception. A second failure is rethrown as an OperateException with an empty
	 * message.
	 */
	@Override
	public void sendRestartCmd(Apps app) throws OperateException {
		try {
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null)
				return;
			deviceLibrary.sendRestartCmd(afcConnection, app);
		} catch (Exception e) {
			if (isReRun) {
				isReRun = false;
				throw new OperateException("");
			}
			isReRun = true;
			connect(mobileTarget);
			sendRestartCmd(app);
			isReRun = false;
		}
	}

	/**
	 * Each changed path is appended to the output folder as plain text, so "/out/www" plus
	 * "/index.html" gives "/out/www/index.html". The same relative string is used as the target
	 * path, so entries need their own leading separator.
	 */
	@Override
	public void pushResources(Apps targetApp, String[] changeFiles)
			throws OperateException {
		try {
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null)
				return;
			String projectOutputDir = targetApp.getProjectOutputDir();
			for (String targetPath : changeFiles) {
				String resourcePath = projectOutputDir + targetPath;
				deviceLibrary.addAFCFileWriteHandler(afcConnection,
						targetApp.getAppid(), resourcePath, targetPath, null,
						targetApp);
			}
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			connect(mobileTarget);
			pushResources(targetApp, changeFiles);
			isReRun = false;
		}
	}

	/**
	 * Reconnects and writes the project's output folder to the device through createDirAndFile,
	 * retrying once on OperateException.
	 */
	@Override
	public void pushPackage(Apps app) throws OperateException {
		try {
			connect(mobileTarget);
			String appid = app.getAppid();
			String localPath = app.getProjectOutputDir();

			createDirAndFile(localPath, app.getId(), appid, app);
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			pushPackage(app);
			isReRun = false;
		}
	}

	/**
	 * serviceName is the app's id and selects the app's house-arrest service. It throws when no
	 * open file connection can be obtained.
	 */
	private void createDirAndFile(String localPath, String serviceName,
			String appid, Apps app) throws OperateException {

		if (afcConnection == null
				|| afcConnection.getAfc_connection() == null) {

			AFCConnection connection = startHouseArrestService(mobileTarget.getDevice(), serviceName);

			if (connection != null && connection.getAfc_connection() != null) {
				openAFCConnection(connection);
			}
		}

		if (afcConnection != null
				&& afcConnection.getAfc_connection() != null) {
			deviceLibrary.addAFCFileRefWriteHandler(afcConnection,
					appid, localPath, app);
		} else {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Write_File_Service_Failed,
					true);
		}

	}

	/**
	 * Like createDirAndFile but without a retry; it needs mobileTarget set whenever the file
	 * connection has to be opened.
	 */
	@Override
	public void wirteRefreshFile(Apps app, String targetPath,
			Set<String> refrences) throws OperateException {
		if (afcConnection == null
				|| afcConnection.getAfc_connection() == null) {
			AFCConnection connection = startHouseArrestService(mobileTarget.getDevice(),app.getId());
			if (connection != null
					&& connection.getAfc_connection() != null) {
				openAFCConnection(connection);
			}
		}

		if (afcConnection != null
				&& afcConnection.getAfc_connection() != null) {
			deviceLibrary.addWirteRefreshFile(afcConnection, targetPath,
					"", refrences, app);
		} else {
			throw new OperateException(
					Messages.IPhoneLauncher_Open_Write_File_Service_Failed,
					true);
		}

	}

	/**
	 * Sends the restart command first, then prints hints to the console. isFirstRunIphoe is false
	 * here, so the first hint shows whenever the base is not custom.
	 */
	@Override
	public void startApplication(Apps app) throws OperateException {
		sendRestartCmd(app);
		boolean isFirstRunIphoe = false;
		try {
			if (!isFirstRunIphoe && !DefaultMobileManager.isCustom()) {
				// Passing an OperateException makes printlnToConsole use the listener's
				// two-argument overload for these hints.
				printlnToConsole(
						"联机调试并非打包，调试基座 HBuilder "
								+ "是默认的测试包，权限、图标都不可自定义。"
								+ "只有在点菜单\"发行-发行为原生安装包\"时才能自定义这些设置",
						new OperateException(null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (DefaultMobileManager.isCustom()) {
			printlnToConsole("请手动重启手机上的自定义基座App...",
					new OperateException(null));
		} else {
			printlnToConsole(
					"iOS9.0及以上系统需要在\"设置\"-\"通用\"-\"设备管理\"(或\"描述文件\")中信任ExampleCorp企业证书(Sample Vendor开头的证书)才可以正常使用",
					new OperateException(null));
			printlnToConsole(Messages.IPhoneLauncher_Initiative_Start_App,
					new OperateException(null));
		}
		HMobileDeviceLauncher.openPerspective();
	}

	/**
	 * Prints only when the listener implements IPrintlnable; a null exception selects the
	 * one-argument overload.
	 */
	public void printlnToConsole(String message, OperateException exception) {
		if (listener instanceof IPrintlnable) {
			IPrintlnable print = (IPrintlnable) listener;
			if (exception == null) {
				print.printlnToConsole(message);
			} else {
				print.printlnToConsole(message, exception);
			}
		}
	}

	@Override
	public void stopApplication(Apps app) throws OperateException {
	}

	@Override
	public void addLauncherListener(IMobileListener listener) {
		this.listener = listener;
	}

	/**
	 * Compares by uuid. A null mobile gives false, and mobileList must be non-null.
	 */
	private boolean isExistMobile(Mobile mobile, List<Mobile> mobileList) {
		boolean isExist = false;
		if (mobile == null)
			return isExist;
		for (Mobile mobi : mobileList) {
			if (mobi.getUuid().equals(mobile.getUuid())) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * convert PList to Mobile
	 */
	private Mobile coverPListToMobile(PList deviceInfo) {
		if (deviceInfo == null) {
			return null;
		}
		DictionaryElement dictionaryElement = deviceInfo
				.getValue();
		Mobile mobile = new Mobile(dictionaryElement.get(
				"DeviceName").asString(), getIcon());
		mobile.setUuid(dictionaryElement.get(
				"UniqueDeviceID").asString());
		mobile.setVersion(dictionaryElement.get("ProductVersion") == null ? ""
				: dictionaryElement.get("ProductVersion").asString());
		return mobile;
	}

	private String getIcon() {
		return "/icons/ipad.png";
	}

	@Override
	public Apps getTestApp(Project project) {
		if (DefaultMobileManager.isCustom()) {
			try {
				File packageFile = DefaultMobileManager.getCustomPackageFile();
				ZipFile zipfile = new ZipFile(packageFile);
				try {
					String packageName = null, appid = null, version = null;
					File file = LauncherTools.getFileByZipEntry(
							zipfile,
							LauncherTools.getZipEntry(zipfile, "Payload/",
									".app/Info.plist"));
					if (file != null && file.exists()) {
						packageName = getPackageName(file);
					}
					ZipEntry entry = LauncherTools.getZipEntry(zipfile, "",
							"/www/manifest.json");
					// A package without the manifest throws, and the catch below turns that into
					// the console hint and null.
					if(entry == null) {
						throw new OperateException("无法识别的自定义基座包，可从菜单：运行-真机运行-设置自定义调试基座 进行制作", true, true);
					}
					InputStream input = zipfile.getInputStream(entry);
					String content = IOUtil.read(input);
					JsonElement jsonElement = new JsonParser().parse(content);
					JsonObject jsonObiect = jsonElement.getAsJsonObject();
					appid = jsonObiect.get("id").getAsString();
					version = jsonObiect.get("version").getAsJsonObject()
							.get("name").getAsString();
					
					String innerVer = LauncherTools.getBaseInnerVersionByZipEntry(zipfile, LauncherTools.getZipEntry(zipfile,
							"Payload/", ".app/control.xml"));
					Apps app = new Apps(packageName, "", appid, project,
							packageFile.getAbsolutePath(), version, innerVer);
					// A marker file next to the package sets force install only when its whole
					// content is exactly "forceInstall". An unreadable file leaves "installed",
					// and a trailing newline also stops the match.
					File ins = new File(packageFile.getParentFile(), ".ios.ins");
					String status = "installed";
					try {
						status = FileUtils.readFileToString(ins);
					} catch (Exception e) {
						e.printStackTrace();
					}
					app.setForceInstall("forceInstall".equals(status));
					// 标记为自定义基座安装包
					app.setCustomPackage(true);
					return app;
				} catch (Exception e) {
					printlnToConsole("无法识别的自定义基座包，可从菜单：运行-真机运行-设置自定义调试基座 进行制作",
							new OperateException(null));
					e.printStackTrace();
					return null;
				} finally {
					// The zip is closed in finally, on both the success path and the failure path.
					zipfile.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
		return new Apps("io.dcloud.HBuilder", "", "HBuilder", project,
				LauncherTools.IPHONE_BASE, LauncherTools.IPHONE_BASE_VERSION,
				LauncherTools.IPHONE_BASE_INNER_VERSION);
	}

	/**
	 * Returns null when the plist has no CFBundleIdentifier or cannot be read.
	 */
	private String getPackageName(File file) {
		try {
			Map<String, Object> map = PListParserFactory.parse(file);
			Object object = map.get("CFBundleIdentifier");
			if (object == null) {
				return null;
			}
			return object.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void listeningDeviceList() {
		// Runs once as a hidden system job that only registers the notification handler; the
		// callbacks then run whenever the library reports devices. Without a library the job
		// cancels.
		Job job = new Job("iPhone device") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (deviceLibrary == null)
					return Status.CANCEL_STATUS;
				deviceLibrary
						.addNotificationHandler(new IDeviceNotificationHandler() {

							/**
							 * 设备已连接
							 */
							@Override
							public void onDeviceConnected(IDevice device,
									PList deviceInfo) {

								if (deviceInfo == null) {
									return;
								}
								// Windows devices count only when connected over USB; others are
								// dropped with a message.
								if (device instanceof WinDevice) {
									WinDevice winDevice = (WinDevice) device;
									MDLibrary.am_device.ByReference ref = winDevice
											.getDev();
									if (ref == null || !ref.isUSBConnection()) {
										System.err.println("设备未通过USB连接");
										return;
									}
								}

								// deviceInfo was checked above, so mobile is non-null here.
								Mobile mobile = coverPListToMobile(deviceInfo);
								mobile.setDevice(device);
								mobile.setPlatform(Platform.IPHONE);
								// The listener hears about every connect notification, but
								// LauncherCore gets only devices not already listed by equals or
								// uuid.
								if (listener != null) {
									listener.connected(mobile);
								}
								List<Mobile> mobileList = LauncherCore
										.getMobileList();
								if (!mobileList.contains(mobile)
										&& !isExistMobile(mobile, mobileList)) {
									LauncherCore.addMobile(mobile);
									String message = mobile.getName()
											+ Messages.IPhoneLauncher_Connected_PC;
									LauncherTools.showStatusLine(message);
								}
							}

							@Override
							public void onDeviceDisconnected(IDevice device,
									PList deviceInfo) {

								// mobile is null when deviceInfo is null; isExistMobile then
								// returns false and the handler ends.
								Mobile mobile = coverPListToMobile(deviceInfo);

								List<Mobile> list = LauncherCore
										.getMachineList(Platform.IPHONE);

								if (!isExistMobile(mobile, list))
									return;

								if (mobile != null) {
									System.out.println(mobile.getName()
											+ "已断开连接");
									LauncherCore.removeMobile(mobile.getUuid(),
											Platform.IPHONE);
									
									// Clears the target when the removed device is the current
									// target, so later startService calls throw until connect runs
									// again.
									if (mobileTarget != null
											&& mobile.getUuid().equals(
													mobileTarget.getUuid())) {
										mobileTarget = null;
									}

									if (listener != null) {
										listener.disConnected(mobile);
									}
									String message = mobile.getName()
											+ Messages.IPhoneLauncher_Existed_PC;
									LauncherTools.showStatusLine(message);
								}
							}
						});
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Disconnecting first makes every connect start from a fresh native session even when the
	 * device was already connected.
	 */
	private void handleDeviceConnect(Mobile mobile) throws OperateException {
		deviceDisconnected(mobile);
		deviceConnected(mobile);
	}

	private void deviceDisconnected(Mobile mobile) {
		deviceLibrary.handleDisconnect(mobile.getDevice());
	}

	private void deviceConnected(Mobile mobile) throws OperateException {
		deviceLibrary.handleConnect(mobile.getDevice(), true);
	}

	/**
	 * Set by clearApplicationLog and only ever set to true, so log reads on this instance stop at
	 * their first check afterwards.
	 */
	protected boolean isStoped = false;

	/**
	 * index[0] is shared with the polling job and holds how many bytes of the device log file are
	 * already handled. level[0] remembers the last tag seen, and readBytes treats each buffer as
	 * the file from its start.
	 */
	protected IApplicationLogHandler getLogHandler(final int[] index,
			final Apps app, final IProgressMonitor monitor) {
		final String fp = "file:///";
		final String wp = "/Documents/Pandora/apps/" + app.getAppid()
				+ "/www/";
		final int wpLength = wp.length();
		final String[] level = new String[] { null };
		return new IApplicationLogHandler() {
			@Override
			public void readBytes(byte[] logBytes) {
				if (logBytes == null)
					return;
				byte[] pbyte = null;
				boolean isCompleted = false;
				int length = logBytes.length;
				int pl = 0;
				boolean needDelete = false;
				String newFileName = "";
				// Only buffers longer than 9216 bytes are checked for a rename marker. The tail
				// after the last CRLF is collected in reverse and its length kept in pl.
				if (logBytes.length > 9216) {
					List<Byte> fnameByteList = new ArrayList<Byte>();
					for (int i = logBytes.length - 1; i > 0; i--) {
						if (i > 0 && logBytes[i] == '\n'
								&& logBytes[i - 1] == '\r')
							break;
						pl++;
						fnameByteList.add(logBytes[i]);
					}
					if (monitor.isCanceled() || isStoped) {
						return;
					}
					int size = fnameByteList.size();
					// The reversed tail must start and end with four bytes equal to -1. The bytes
					// between them, put back in file order, become the next log file name.
					if (size > 8 && fnameByteList.get(0) == -1
							&& fnameByteList.get(1) == -1
							&& fnameByteList.get(2) == -1
							&& fnameByteList.get(3) == -1
							&& fnameByteList.get(size - 1) == -1
							&& fnameByteList.get(size - 2) == -1
							&& fnameByteList.get(size - 3) == -1
							&& fnameByteList.get(size - 4) == -1) {
						byte[] fnameByte = new byte[fnameByteList.size() - 8];
						int i = 0;
						for (int j = fnameByteList.size() - 5; j > 3; j--) {
							fnameByte[i] = fnameByteList.get(j);
							i++;
						}
						if (fnameByte.length > 0) {
							newFileName = new String(fnameByte);
							needDelete = true;
							isCompleted = true;
						}
					}
					if (monitor.isCanceled() || isStoped) {
						return;
					}
				}
				// Unread bytes run from index[0]. The whole buffer is used when nothing was read
				// yet and there is no tail, or when the file shrank below index[0]. Example: index
				// 100, buffer 150 and pl 0 give bytes 100 to 149.
				int unReadLen = logBytes.length - index[0];
				if ((index[0] == 0 && pl < 1) || unReadLen < 0) {
					System.out.println("1111111111111111");
					pbyte = logBytes;
				} else {
					pbyte = new byte[unReadLen];
					for (int i = index[0]; i < length - pl; i++) {
						pbyte[i - index[0]] = logBytes[i];
					}
				}
				// After a rename marker the next file starts fresh, so index goes back to 0;
				// otherwise it moves to the end of this buffer.
				if (isCompleted) {
					index[0] = 0;
				} else {
					index[0] = logBytes.length;
				}
				if (monitor.isCanceled() || isStoped) {
					return;
				}
				String logContent = new String(pbyte);
				String[] logs = logContent.split("\r\n");
				// A last line without a trailing CRLF is held back: its bytes are removed from
				// index and it is blanked, so it is read whole next time. Example: buffer
				// "a\r\nbc" gives index 5 − 2 = 3, and only "a" is printed.
				int l = logs.length - 1;
				if (l > -1 && !logContent.endsWith("\r\n")
						&& StringUtil.isNotBlank(logs[l])) {
					int bl = logs[l].getBytes().length;
					if (index[0] > bl) {
						index[0] = index[0] - bl;
						logs[l] = "";
					}
				}
				if (monitor.isCanceled() || isStoped) {
					return;
				}
				for (String log : logs) {
					readLine(log);
				}
				// After a marker, the current log file on the device is removed and logFileName
				// switches, so the next poll reads the new file.
				if (needDelete) {
					try {
						deviceLibrary.addAFCRemovePathHandler(afcConnection,
								getLogFilePath(app), app.getAppid(), null, app);
						if (StringUtil.isNotBlank(newFileName)) {
							setLogFileName(newFileName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (monitor.isCanceled() || isStoped) {
					return;
				}
			}

			// Skips blank lines, lines with replacement characters and lines containing both "Vue"
			// and "weex", then maps source positions through sourceMap.
			@Override
			public void readLine(String log) {
				if (StringUtil.isBlank(log) || log.contains("\ufffd\ufffd\ufffd\ufffd")
						|| (log.contains("Vue") && log.contains("weex")))
					return;
				log = HMobileDeviceLauncher.transSourceMapLog(log, sourceMap);
				int yun_offset_begin = -1, yun_offset_end = -1, yun_offset_start = 0;
				String yun_type = "";
				// A line holding one of the two request tag pairs is not printed. The JSON between
				// the tags gives spaceId, functionName and requestId (a missing key becomes the
				// text "null") for a request log task. Both the opening and the closing tag must
				// be found.
				if (log.contains("[aliyun-request")) {
					yun_offset_begin = log.indexOf("[aliyun-request]");
					yun_offset_end = log.indexOf("[/aliyun-request]");
					yun_offset_start = yun_offset_begin +"[aliyun-request]".length();
					yun_type = "aliyun";
				} else if (log.contains("[tcb-request")) {
					yun_offset_begin = log.indexOf("[tcb-request]");
					yun_offset_end = log.indexOf("[/tcb-request]");
					yun_offset_start = yun_offset_begin +"[tcb-request]".length();
					yun_type = "tcb";
				}
				
				if (yun_offset_begin != -1 && yun_offset_end != -1) {
					String mRequest = log.substring(yun_offset_start, yun_offset_end);
					try {
						Map<?, ?> mParam = new Gson().fromJson(mRequest, Map.class);
						String mSpaceID = String.valueOf(mParam.get("spaceId"));
						String mFunctionName = String.valueOf(mParam.get("functionName"));
						String mRequestID = String.valueOf(mParam.get("requestId"));
						Workbench.addRequestLogTask(yun_type, mRequestID, mFunctionName, mSpaceID, (IPrintlnable)listener);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
					
				}
				
				// uni-app:///
				String prefix = "at uni-app:///";
				int pindex = log.indexOf(prefix);
				if (pindex > 0) {
					String startSrt = log.substring(0, pindex + 3);
					String endStr = log.substring(pindex + prefix.length());
					String qpstr = "?", cpstr = ":";
					int qpindex = endStr.indexOf(qpstr), cpindex = endStr.indexOf(cpstr);
					if (qpindex > 0 && cpindex > 0) {
						endStr = endStr.substring(0, qpindex) + endStr.substring(cpindex);
						log = startSrt + endStr;
					}
				}

				// The first bracketed token becomes the level, and it plus up to two characters
				// after it are cut. For example, "[LOG]: hi" gives level "[LOG]" and text "hi". A
				// line with no tag keeps the previous line's level.
				if (log.startsWith("[") && !log.startsWith("[云函数:")) {
					String regStr = "\\[.*?\\]"; //匹配"["和"]"及其之间的字符 
					Pattern pattern = Pattern.compile(regStr);
					Matcher matcher = pattern.matcher(log);
					while (matcher.find()) {
						level[0] = matcher.group(0);
						if (log.indexOf(level[0]) != -1) {
							log = log.substring(Math.min(log.indexOf(level[0])
									+ level[0].length() + 2, log.length()));
							break;
						}
					}
				}
				if (level[0] != null && level[0].toLowerCase().equals("[error]")) {
					int findex = log.indexOf(fp), windex = log.indexOf(wp);
					if (findex > 0 && windex > 0) {
						String tmp = log.substring(findex,
								windex + wpLength);
						log = log.replace(tmp, "");
						log = log.replace("filename:",
								"file name:");
						log = log.replace("lineno:",
								"line no:");
					}
					printlnToConsole(log, new OperateException(null));
				} else {
					printlnToConsole(log, null);
				}
			}
		};
	}

	protected Job logJob;

	/**
	 * Polls the current log file about once a second. The finally block reschedules the job after
	 * every run, including runs that throw, and index is shared across all runs.
	 */
	@Override
	public void getApplicationLog(final Apps app) throws OperateException {
		final int[] index = new int[] { 0 };
		logJob = new Job("获取日志") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (monitor.isCanceled() || isStoped) {
						return Status.CANCEL_STATUS;
					}
					if (afcConnection != null
							&& afcConnection.getAfc_connection() != null) {
						deviceLibrary.addAFCFileReadHandler(afcConnection,
								getLogFilePath(app),
								getLogHandler(index, app, monitor));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					this.schedule(1000);
				}
				return Status.OK_STATUS;
			}

		};
		logJob.setUser(false);
		logJob.setSystem(true);
		logJob.schedule();
	}

	/**
	 * Starts at "hb.log" and is replaced by the log handler when a rename marker arrives.
	 */
	private String logFileName = "hb.log";

	private boolean isNeedWarnCache;

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	/**
	 * All app paths are built under /Documents/Pandora/apps/ with the app's appid.
	 */
	protected String getLogFileDir(Apps app) {
		return "/Documents/Pandora/apps/" + app.getAppid() + "/log/";
	}
	
	protected String getLogFilePath(Apps app) {
		return getLogFileDir(app) + getLogFileName();
	}

	protected String getDebugPath() {
		return "/Documents/Pandora/apps/.debug/";
	}

	protected Job m_OS11Job;

	/**
	 * Stops log reading by cancelling the job and setting isStoped; no files are touched.
	 */
	@Override
	public void clearApplicationLog(Apps app) throws OperateException {
		if(logJob != null){
			logJob.cancel();
		}
		isStoped = true;
	}

	/**
	 * Reconnects after computing file references, then removes the target path for the app,
	 * retrying once on OperateException.
	 */
	@Override
	public void deleteResource(Apps app, String resourceRefPath,
			String targetPath) throws OperateException {
		try {
			Set<String> fs = HMobileDeviceLauncher.getFileReference(app.getProject(),
					resourceRefPath);
			connect(mobileTarget);
			if (afcConnection == null
					|| afcConnection.getAfc_connection() == null)
				return;
			deviceLibrary.addAFCRemovePathHandler(afcConnection, targetPath,
					app.getAppid(), fs, app);
		} catch (OperateException e) {
			if (isReRun) {
				isReRun = false;
				throw e;
			}
			isReRun = true;
			deleteResource(app, resourceRefPath, targetPath);
			isReRun = false;
		}
	}

	public boolean isNeedWarnCache() {
		return isNeedWarnCache;
	}
	
	@Override
	public void setNeedWarnCache(boolean b) {
		isNeedWarnCache = b;
	}
	
	ProcessBuilder pb = new ProcessBuilder();
	/**
	 * Makes sure the remote-debug tool exists and is running, asks the local endpoint for devices,
	 * then asks each device endpoint for pages. It returns null without the tool, an empty map
	 * when no device answers, and otherwise maps device uuid to its sorted pages.
	 */
	@Override
	public Map<String, List<RemoteDebugObject>> getRemoteDebugUrls(Mobile mobile)
			throws OperateException {
		String exePath = LauncherTools.IOS_REMOTE_DEBUG_PATH;
		if (StringUtil.isBlank(exePath)) {
			LauncherTools.initTools();
			exePath = LauncherTools.IOS_REMOTE_DEBUG_PATH;
		}
		if (StringUtil.isBlank(exePath)) {
			System.out.println("IOS_REMOTE_DEBUG_PATH 为空，确认是否存在！");
			return null;
		}
		File file = new File(exePath);
		if (!file.exists()) {
			return null;
		}
		if(LauncherTools.REMOTE_DEBUG_PROCESS == null){
			LauncherTools.restartRemoteDebug();
		}
		Map<String, List<RemoteDebugObject>> remoteDebugObjectMap = new HashMap<String, List<RemoteDebugObject>>();
		String url = "http://localhost:9221/json";
		try {
			Map<String, String> uuidMap = getUUIDs(url);
			if (uuidMap == null || uuidMap.size() < 1) {
				return remoteDebugObjectMap;
			}
			Set<String> uuidSet = uuidMap.keySet();
			for (String uuid : uuidSet) {
				String uri = uuidMap.get(uuid);
				if(StringUtil.isBlank(uri)){
					continue;
				}
				if (!uri.startsWith("http://")) {
					uri = "http://" + uri;
				}
				uri = uri + "/json";
				remoteDebugObjectMap.put(uuid, getAppLinks(uri, uuid));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remoteDebugObjectMap;
	}

	/**
	 * Entries that fail to convert are dropped. A page on the fixed view file titled "View" is
	 * skipped, while other pages on that file get an empty path.
	 */
	private List<RemoteDebugObject> getAppLinks(String url, String pid) {
		List<RemoteDebugObject> list = new ArrayList<RemoteDebugObject>();
		JSONArtifact jsonArtifact = getJSONArtifact(url);
		if (jsonArtifact instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonArtifact;
			for (int i = 0; i < jsonArray.size(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					RemoteDebugObject obj = transferRemoteDebugObject(jsonObject, pid);
					if("__uniappview.html".equalsIgnoreCase(obj.getFilePath())){
						if("View".equals(obj.getTitle())){
							continue;
						} else {
							obj.setFilePath("");
						}
					}
					list.add(obj);
				} catch (Exception jsone) {
				}
			}
		} else if(jsonArtifact instanceof JSONObject){
			try {
				JSONObject jsonObject = (JSONObject)jsonArtifact;
				list.add(transferRemoteDebugObject(jsonObject, pid));
			} catch (Exception jsone) {
			}
		}
		RemoteDebugObject[] remoteDebugObjects = list.toArray(new RemoteDebugObject[list.size()]);
		Arrays.sort(remoteDebugObjects, new Comparator<RemoteDebugObject>(){
			@Override
			public int compare(RemoteDebugObject o, RemoteDebugObject o1) {
				// Groups the pages by app name, pages without one last; the sort keeps their order
				// within an app.
				return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(o.getAppName(), o1.getAppName());
			}
		});
		return Arrays.asList(remoteDebugObjects);
	}

	private RemoteDebugObject transferRemoteDebugObject(JSONObject jsonObject, String pid)
			throws JSONException, OperateException,
			JsonSyntaxException, FileNotFoundException, IOException {
		RemoteDebugObject remoteDebugObject = new RemoteDebugObject();
		remoteDebugObject.setUri(getValue(jsonObject, "devtoolsFrontendUrl"));
		String url = getValue(jsonObject, "url");
		if(StringUtil.isNotBlank(url)){
			String prefix = "file://";
			if(url.startsWith(prefix)){
				url = url.substring(prefix.length());
			}
			//保存原生的远程调试路径
			remoteDebugObject.setRemoteFilePath(url);
			prefix = "/Pandora/apps/";
			int index = url.indexOf(prefix);
			if(index >0){
				String appid  = url.substring(index + prefix.length());
				prefix = "/www/";
				index = appid.indexOf(prefix);
				if(index > -1){
					remoteDebugObject.setFilePath(appid.substring(index + prefix.length()));
				}
				// An appid part without a "/" makes substring throw, which drops the entry.
				appid = appid.substring(0,appid.indexOf("/"));		
				remoteDebugObject.setAppName(appid);
			}

			remoteDebugObject.setId(getValue(jsonObject, "appId"));
			remoteDebugObject.setTitle(getValue(jsonObject, "title"));
			remoteDebugObject
					.setWebSocketDebuggerUrl(getValue(jsonObject, "webSocketDebuggerUrl"));
			remoteDebugObject.setPid(pid);
		} else {
			throw new NullPointerException("url is null");
		}
		return remoteDebugObject;
	}

	/**
	 * Keeps endpoint order. Entries without deviceId or url are skipped, and a repeated deviceId
	 * overwrites the url but keeps its first position.
	 */
	public Map<String, String> getUUIDs(String url) {
		Map<String, String> uuidMap = new LinkedHashMap<String, String>();
		try {
			JSONArtifact jsonArtifact = getJSONArtifact(url);
			if (jsonArtifact instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) jsonArtifact;
				for (int i = 0; i < jsonArray.size(); i++) {
					try {
						processMobileJsonObiect(uuidMap, jsonArray.getJSONObject(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(jsonArtifact instanceof JSONObject){
				try {
					processMobileJsonObiect(uuidMap, (JSONObject)jsonArtifact);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uuidMap;
	}

	/**
	 * Uses 30-second connect and read timeouts and a new client per call, shut down afterwards. A
	 * non-2xx reply or bad JSON is printed and gives null; otherwise the result is a JSONArray or
	 * JSONObject, depending on the top-level value.
	 */
	public JSONArtifact getJSONArtifact(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		// 设置连接超时和 Socket 超时
		httpParams.setParameter("http.connection.timeout", 30000);
		httpParams.setParameter("http.socket.timeout", 30000);
		httpParams.setParameter("http.protocol.content-charset", "UTF-8");
		httpParams.setParameter("http.protocol.element-charset", "UTF-8");
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String httpResponse = httpclient.execute(new HttpGet(url),
					responseHandler);
			return JSON.parse(httpResponse);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	public void processMobileJsonObiect(Map<String, String> uuidMap,
			JSONObject jsonObject) throws JSONException {
		String uuid = getValue(jsonObject, "deviceId");
		if (StringUtil.isNotBlank(uuid)) {
			String uri = getValue(jsonObject, "url");
			if (StringUtil.isNotBlank(uri)) {
				uuidMap.put(uuid, uri);
			}
		}
	}

	/**
	 * Returns null when the key is absent, and getString's result otherwise.
	 */
	public String getValue(JSONObject jsonObject, String key)
			throws JSONException {
		String value = null;
		if (jsonObject.containsKey(key)) {
			value = jsonObject.getString(key);
		}
		return value;
	}

	@Override
	public void debugApplication(Apps app, String proxyip) throws OperateException {
	}

	@Override
	public String testIp(List<String> ips) throws OperateException {
		return null;
	}
}
