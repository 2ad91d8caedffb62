package com.prirovio.launcher.core;

import com.prirovio.language.Project;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Device-side operations for running and debugging an app on a phone. Covers device listing,
 * installing and removing the base, pushing resources, start, stop and debug, and logs.
 */
public interface ILauncher {
	/**
	 * Source map contents by map file name, shared by all launchers for rewriting device log lines.
	 */
	public Map<String, String> sourceMap = new HashMap<String, String>();
	
	public void listeningDeviceList(); // 监听设备列表

	public boolean checkDriver() throws OperateException; // 检测安卓驱动是否安装并且可用

	public void connect(Mobile mobile) throws OperateException; // 连接手机

	public List<Mobile> getMachineList(); // 获取手机列表信息

	public boolean isAppExists(Apps app) throws OperateException; // 检测是否已安装基座

	public void installApplication(Apps app) throws OperateException; // 安装基座

	public void deletePackage(Apps app) throws OperateException; // 删除已安装的基座

	public void pushPackage(Apps app) throws OperateException; // 推送基座

	public String testIp(List<String> ips) throws OperateException; // 检测IP是否可用

	public void pushResource(Apps app, String localPath,
			String remotePath, String resourceName) throws OperateException; // 推送应用资源

	public void sendRestartCmd(Apps app) throws OperateException; // 发送重启应用命令

	public void deleteResource(Apps app, String remotePath,
			String resourceName) throws OperateException; // 删除应用资源

	public void startApplication(Apps app) throws OperateException; // 启动应用

	/**
	 * proxyip is the host and port of the debug proxy the app connects to.
	 */
	public void debugApplication(Apps app, String proxyip) throws OperateException;

	public void stopApplication(Apps app) throws OperateException; // 停止应用

	public void addLauncherListener(IMobileListener listener); // 增加基座操作回调

	public void getApplicationLog(Apps app) throws OperateException; // 获取应用日志

	public void clearApplicationLog(Apps app) throws OperateException; // 清空应用日志
	
	public Apps getTestApp(Project project);

	public void setNeedWarnCache(boolean needWarn);

	/**
	 * Keyed map of debug targets found on the given device.
	 */
	public Map<String, List<RemoteDebugObject>> getRemoteDebugUrls(Mobile mobile) throws OperateException;

	/**
	 * needCopyFileNames lists the files the refresh should cover; without them it covers targetPath.
	 */
	public void wirteRefreshFile(Apps app, String targetPath, Set<String> needCopyFileNames) throws OperateException;

	/**
	 * Pushes the changed files, given relative to the project's output.
	 */
	void pushResources(Apps app, String[] needCopyFileNames) throws OperateException;
}
