/*
 * Command-line options bound by args4j: each annotated field keeps its default until the parser
 * overwrites it with the value after the matching flag. All values stay strings, so callers such
 * as Main convert the port and debug flag themselves.
 */
package com.prirovio.language;

import java.io.File;

import org.kohsuke.args4j.Option;

public class Args {
    
    /**
     * Defaults to a configuration folder under the JVM's working directory, e.g.
     * /work/configuration when started from /work.
     */
    @Option(name="-data")
    private String data = System.getProperty("user.dir") + File.separatorChar + "configuration";
    
    @Option(name="-debug")
    private String debug = "false";
    
    @Option(name="-installDir")
    private String installDir = "";
    
    @Option(name="-applicationPath")
    private String applicationPath = "";
    
    /**
     * Main parses this with Integer.parseInt, so a non-numeric value makes startup throw.
     */
    @Option(name="-hostPort")
    private String hostPort = "9292";

    @Option(name="-pid")
    private String hostPid = "";
    
    @Option(name="-assist")
    private String contentAssist = "";
    
    /**
     * Content assist is on for any value, including empty or absent, except exactly "disable".
     */
    public boolean isEnableContentAssist() {
    	if("disable".equals(contentAssist)) {
    		return false;
    	}
        return true;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }
    public String getInstallDir() {
        return installDir;
    }
    
    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }
    
    public String getHostPid() {
        return hostPid;
    }

    public void setHostPid(String hostPid) {
        this.hostPid = hostPid;
    }

    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }
    
}
