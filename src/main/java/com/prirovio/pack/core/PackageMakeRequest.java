package com.prirovio.pack.core;

import com.prirovio.core.mobile.model.ManifastConfiguration;

/**
 * Body of package/makePackage and package/verify.
 */
public class PackageMakeRequest {

	/** Project folder and nature; compilePath holds the compiled output. */
	public String project;

	public String nature;

	public String compilePath;

	/** PackagePlatform names. */
	public String[] platforms;

	/** The manifest to package. */
	public ManifastConfiguration manifast;

	public String nodePath;

	public boolean adsOpened;

	public String adid;

	public String iosAppID;

	public String iosCertPassword;

	/** Paths of the mobileprovision and p12 files. */
	public String iosProfile;

	public String iosCert;

	public boolean iphoneEnable;

	public boolean ipadEnable;

	public String androidPackageName;

	public String androidCertAlias;

	public String androidCertPassword;

	/** Path of the keystore. */
	public String androidCert;

	public boolean debug;

	public boolean needConfusion;

	/** Size limit of the package in megabytes, and the message shown past it. */
	public long wgtLimitSize;

	public String wgtLimitMsg;
}
