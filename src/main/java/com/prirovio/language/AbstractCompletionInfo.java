/*
 * Base for the HTML text shown beside a completion proposal: subclasses implement getProposalInfo
 * and assemble fragments with the shared NEW_LINE break and the helpers here. getUserAgents
 * returns an empty string, so unless a subclass overrides it the browser-support part of a tooltip
 * is blank.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCompletionInfo {
    /**
     * Maps a user-agent name to its icon file name; filled once when the class loads, and public
     * and mutable.
     */
    public static Map<String, String> UA_Images = new HashMap<String, String>();
    static {
        UA_Images.put("Android-h5+", "h5_android_icon.png");
        UA_Images.put("Chrome", "chrome_icon.png");
        UA_Images.put("Safari", "safari_icon.png");
        UA_Images.put("IOS-h5+", "h5_ios_icon.png");
        UA_Images.put("Safari/iOS", "ios_icon.png");
        UA_Images.put("Mozilla", "firefox_icon.png");
        UA_Images.put("Android", "android_icon.png");
        UA_Images.put("Netscape", "netscape_icon.png");
        UA_Images.put("Edge", "edge.png");
        UA_Images.put("Opera", "opera_icon.png");
        UA_Images.put("IE", "ie_icon.png");
    }
    public static String NEW_LINE = "<br />";

    public abstract String getProposalInfo();
    
    /**
     * Returns an empty string for null or blank input; otherwise two breaks, a bold label and the
     * example inside code tags, inserted without escaping.
     */
    protected String getExample(String example) {
        StringBuffer sb = new StringBuffer();
        
        if(StringUtil.isNotBlank(example)){
            sb.append(NEW_LINE);
            sb.append(NEW_LINE);
            sb.append("<b>");
            sb.append("示例：");
            sb.append("</b>");
            sb.append(NEW_LINE);
            
            sb.append("<code>" + example + "</code>");
        }                
        return sb.toString();
    }
    
    protected String getUserAgents(Collection<String> userAgentNames){
        return "";
    }

}
