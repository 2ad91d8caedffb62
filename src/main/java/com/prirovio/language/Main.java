/*
 * Entry point of the language server process. It parses command-line flags into Args, copies them
 * into LanguageServer's static settings, picks the transport and upgrades the index database. It
 * then serves requests on a new thread that hands the transport an RPCHandler; main returns right
 * after starting that thread.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.core.logging.IdeLog;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class Main {
    
    public static void main(String[] args) {                
        System.out.println("BOOT_ARGS:"+ StringUtil.join(" ", args));
    	Args bootArg = parseArgs(args);
    	
    	LanguageServer.setAppData(bootArg.getData());
        // Set after setAppData, so the property carries LanguageServer.appDataDir as that call
        // leaves it.
        System.setProperty("user.appdata", LanguageServer.appDataDir);
                
    	LanguageServer.installDir = bootArg.getInstallDir();
    	LanguageServer.applicationPath = bootArg.getApplicationPath();
    	LanguageServer.DEBUG = "true".equals(bootArg.getDebug());
    	
    	// Throws NumberFormatException if -hostPort is not an integer.
    	LanguageServer.hostPort = Integer.parseInt(bootArg.getHostPort());
    	LanguageServer.hostPid = bootArg.getHostPid();
    	LanguageServer.enable = bootArg.isEnableContentAssist();
    	// Without a host pid the server talks over thrift, otherwise over a pipe
    	if(StringUtil.isEmpty(bootArg.getHostPid()))
    	{
    		LanguageServer.transport = new ThriftTransportProtocol();
    	}else
    	{
    		LanguageServer.transport = new PipeTransportProtocol();
    	}

        // Runs before the reader thread starts, so no request is handled until the upgrade
        // returns.
        LanguageServer.upgradeIndexDB();
        
        new Thread(new Runnable() {            
        	@Override
        	public void run() {
        	    RPCHandler handler = new RPCHandler();    
        	    LanguageServer.transport.read(handler);
		}}).start();
         
        
    }

    private static Args parseArgs(String[] args) {
        Args argObj = new Args();
        
        try {
            CmdLineParser parser = new CmdLineParser(argObj);
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            IdeLog.logError(null, e);
        }
        return argObj;
    }
}
