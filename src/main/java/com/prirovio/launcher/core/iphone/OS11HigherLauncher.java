/*
 * Watches and drives iOS devices by building small JSON request strings with buildItem/buildKey
 * and passing them to the inherited executeMDB. listeningDeviceList runs a background job that
 * polls getDeviceList every two seconds and reconciles the result with LauncherCore's mobile list,
 * firing listener callbacks and status-line messages. isAppExists compares the installed version
 * reported by getAppInfo with the base version and uninstalls when no info comes back.
 * installApplication may first copy the package into a working folder, then sends installApp with
 * one retry. ExecuteCMD runs the mdb executable asynchronously with a request file and
 * cancelToken.
 */
package com.prirovio.launcher.core.iphone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.core.Platform;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/*********************************************************************
*  @description : macOS 11及以上版本 使用mdb和手机通信
*****************************************************************************/
public class OS11HigherLauncher extends IOS13HigherLauncher {
	
	@Override
	public void listeningDeviceList() {
		// The job reschedules itself 2000 ms after each run, including runs that threw, so polling
		// continues until the job is cancelled; a cancelled run returns before rescheduling.
		Job mJob = new Job("iPhone device") {
			 @Override
			  protected IStatus run(IProgressMonitor AMonitor) {
                if (AMonitor.isCanceled()) return Status.CANCEL_STATUS;
                try {

                    List<Mobile> mMachineList = new ArrayList<Mobile>();
                    // Each getDeviceList call issues its own mdb request, so this check and the
                    // add below query the device twice; a null result leaves the list empty, and
                    // every tracked iPhone/iPad is then treated as disconnected.
                    if (getDeviceList() != null) {
                        mMachineList.addAll(getDeviceList());
                    }

                    //检测被删除的设备
                    List<Mobile> mCurrentList = LauncherCore.getMobileList();
                    // Removal pass: a tracked IPHONE or IPAD entry missing from the fresh list
                    // (matched by Mobile's equals) is removed, clears mobileTarget if it has the
                    // same uuid, and is reported as disconnected.
                    for (Mobile m : mCurrentList) {
                        if (m.getPlatform() != Platform.IPHONE && m.getPlatform() != Platform.IPAD) {
                            continue;
                        }
                        if (!mMachineList.contains(m)) {
                            LauncherCore.removeMobile(m.getUuid(), m.getPlatform());
                            if (mobileTarget != null) {
                                if (m.getUuid().equals(mobileTarget.getUuid())) {
                                    mobileTarget = null;
                                }
                            }

                            if (listener != null) {
                                listener.disConnected(m);
                            }

                            String mMessage = m.getName() + Messages.IPhoneLauncher_Existed_PC;
                            LauncherTools.showStatusLine(mMessage);
                        }
                    }


                    //检测在线的设备
                    mCurrentList = LauncherCore.getMobileList();
                    // The list is re-read after removals so that only devices still absent from
                    // LauncherCore are added and announced as connected.
                    for (Mobile m : mMachineList) {
                        // Entries built by getDeviceList always carry Platform.IPHONE, so an iPad
                        // reported by mdb is added as an iPhone.
                        if (m.getPlatform() != Platform.IPHONE && m.getPlatform() != Platform.IPAD) {
                            continue;
                        }
                        if (!mCurrentList.contains(m)) {
                            LauncherCore.addMobile(m);
                            String mMessage = m.getName() + Messages.IPhoneLauncher_Connected_PC;
                            LauncherTools.showStatusLine(mMessage);
                            if (listener != null) {
                                listener.connected(m);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a malformed mdb reply, is only printed; the job still
                    // reschedules below.
                    e.printStackTrace();
                }
                this.schedule(2000);
                return Status.OK_STATUS;
		    }
		};
		mJob.setUser(false);
		// A system job runs in the background without appearing in the progress UI.
		mJob.setSystem(true);
		mJob.schedule();
	}
	
	
	
	@Override
	public boolean isAppExists(Apps app) throws OperateException {
		isDelete = false;
		isExist = false;
        String mAppInfo = getAppInfo(app.getId());
        // Line breaks are stripped first, so a reply made only of newlines counts as empty and
        // leads to the uninstall branch.
        mAppInfo = mAppInfo.replaceAll("\r|\n", "");
        if (!mAppInfo.equals("")) {
            JsonParser mParser = new JsonParser();
            // The reply must be a JSON object with a "version" member; if that member is missing,
            // getAsString is called on null and throws.
            JsonObject mObject = mParser.parse(mAppInfo).getAsJsonObject();
            String mVersion = mObject.get("version").getAsString();
            // Exact string comparison: "1.0" against a base version of "1.0.0" returns false, and
            // nothing is uninstalled in that case.
            if (mVersion.equals(app.getBaseVersion())) {  // 如果更新版本号相同，则不删除
                if (app.isForceInstall()) {
                } else {
                }
                isExist = true;
            }
        }else{
            // An empty reply is taken to mean the app is not installed; the uninstall is still
            // attempted, its failure is only logged, and the method returns false.
            try {
                unInstallPackage(app.getId());
            }catch(OperateException e){
                printlnToConsole(e.getMessage(), e);
            }
        }
        return isExist;
	}
	
	/**
     * 通过BundleId获取基座信息
     */
    public String getAppInfo(String ABundleIdentifier) throws OperateException{
        // The request is a method object whose params hold appBundleId; the raw mdb output is
        // returned unparsed for isAppExists to read.
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "getAppInfo") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("appBundleId", ABundleIdentifier));
        mStr.append("}");
        mStr.append("}");
        return executeMDB(mStr.toString());
    }
	
	/**
     * 获取手机列表
     */
    public List<Mobile> getDeviceList() throws OperateException {
        List<Mobile> mDeviceList = new ArrayList<Mobile>();
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "getDeviceList"));
        mStr.append("}");

        String mContent = executeMDB(mStr.toString());

        // The reply must be a JSON array of objects with udid, deviceName and version members; an
        // empty reply yields no devices.
        if (!"".equals(mContent)) {
            JsonParser mParse = new JsonParser();
            JsonArray mArray = mParse.parse(mContent).getAsJsonArray();
            for (int i = 0; i < mArray.size(); i++) {
                JsonObject mObject = mArray.get(i).getAsJsonObject();
                String mUdid = mObject.get("udid").getAsString();
                String mDeviceName = mObject.get("deviceName").getAsString();
                String mVersion = mObject.get("version").getAsString();
                Mobile mMobile = new Mobile(mDeviceName, "");
                mMobile.setUuid(mUdid);
                mMobile.setVersion(mVersion);
                mMobile.setPlatform(Platform.IPHONE);
                mDeviceList.add(mMobile);
            }
        }
        // An empty list is returned as null, so callers must null-check, as listeningDeviceList
        // does.
        if (mDeviceList.size() > 0) {
            return mDeviceList;
        } else {
            return null;
        }

    }
	
	
	/**
	 * 安装package
	 */
	@Override
	public void installApplication(Apps app) throws OperateException {
		File tmpFile = null;
		String mPath = app.getBasePath();
		File ipaPath = new File(mPath);
		// A blank or missing package path fails at once, with the message chosen by whether a
		// custom base is in use.
		if (StringUtil.isBlank(mPath) || !ipaPath.exists()) {
			if (DefaultMobileManager.isCustom()) {
				throw new OperateException("安装自定义基座App失败，失败原因：基座App丢失，请重新制作自定义基座");
			} else {
				throw new OperateException("安装HBuilder基座App失败，失败原因：基座App丢失，请重新从官网下载新的HBuilder");
			}
		}

		// When the path matches pattern, the package is copied to a substitute folder: on Windows
		// XP the folder of the ComSpec executable, on other Windows versions ProgramData\HBuilder,
		// elsewhere a .HBuilderX folder under the temp directory that is wiped and recreated on
		// each install.
		if (pattern.matcher(mPath).find()) {
			String newPath = "";
			if (PlatformUtil.isWindows()) {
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
						newPath += File.separator + "HBuilder";
					}
				}
			} else {
				File tempDir = new File(System.getProperty("java.io.tmpdir") + "/.HBuilderX");
				if (tempDir.exists()) {
					FileUtils.deleteQuietly(tempDir);
				}
				tempDir.mkdirs();
				newPath = tempDir.getAbsolutePath();
			}

			// If no folder could be determined, for example because the environment variable is
			// blank, the original path is kept.
			if (StringUtil.isNotBlank(newPath)) {
				tmpFile = new File(newPath);
				if (!tmpFile.exists() || !tmpFile.isDirectory()) {
					tmpFile.mkdirs();
				}

				tmpFile = new File(tmpFile, ipaPath.getName());
				if (tmpFile.exists()) {
					// Any earlier copy with the same name is removed before copying over it.
					tmpFile.delete();
				}

				FileUtil.copyFile(ipaPath, tmpFile);

				mPath = tmpFile.getAbsolutePath();
			}
		}

		// Backslashes become forward slashes, e.g. C:\pkg\app.ipa becomes C:/pkg/app.ipa.
		mPath = mPath.replace("\\", "/");

		// 执行安装命令
		System.err.println(mPath);
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "installApp") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("file", mPath));
        mStr.append("}");
        mStr.append("}");

        // One retry. The first failure sets isReRun and calls this method again; the flag is cleared
        // when that retry ends, and a failure in it is rethrown.
        try {
            executeMDB(mStr.toString());
        }catch (OperateException e){
            if(isReRun){
                isReRun = false;
                throw e;
            }else{
                isReRun = true;
                // The retry repeats the whole method, including the path checks and any copy to
                // the working folder.
                installApplication(app);
                isReRun = false;
            }
        }
	}
	
	/**
     * 从iOS设备卸载应用
     */
    private void unInstallPackage(String ABundleIdentifier)throws OperateException {
        // Same request shape as getAppInfo with method uninstallApp; the reply is ignored and only
        // a thrown OperateException signals failure.
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "uninstallApp") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("appBundleId", ABundleIdentifier));
        mStr.append("}");
        mStr.append("}");

        executeMDB(mStr.toString());
    }
    
    /**
     * 执行命令
     * @param CMD 命令
     */
    public void ExecuteCMD(String CMD){
		// Each call replaces m_OS11Job with a new job and returns before mdb runs, so callers get
		// no result or error back.
		m_OS11Job = new Job("执行命令") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				try {
					File reqFile = getRequestFile(CMD);
					String reqFilePath = reqFile.getAbsolutePath();
					reqFilePath = reqFilePath.replace('\\', '/');
					System.err.println(reqFilePath);
					// Passing an argument array keeps paths with spaces as single arguments; the
					// request file path goes with -req and cancelToken with -cancelToken.
					Process mProcess = Runtime.getRuntime().exec(
							new String[] { getMdbFile(), "-req",
									reqFilePath, "-cancelToken", cancelToken });
					FutureTask<String> mError = readError(mProcess);
					BufferedReader mReader = new BufferedReader(
							new InputStreamReader(mProcess.getInputStream()));
					String mLine = null;
					try {
						// Stdout, and stderr on its own thread, are drained before waitFor so mdb
						// cannot block on a full pipe.
						while ((mLine = mReader.readLine()) != null) {
						}
						int mResult = mProcess.waitFor();
						// A non-zero exit code is printed with stderr but not raised; the job
						// reports OK either way, and the request file is deleted in finally.
						if (mResult != 0) {
							// Stderr is only printed, after a non-zero exit.
							String mErrorString = mError.get();
							System.err.println("[MDB]" + mErrorString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						reqFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		m_OS11Job.setUser(false);
		m_OS11Job.setSystem(true);
		m_OS11Job.schedule();
    }
	
}
