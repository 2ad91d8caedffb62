/*
 * Builds and caches the HTML tooltip for a JavaScript completion proposal backed by one
 * PropertyElement. getProposalInfo concatenates header, owner, browser-support or reference link,
 * description, examples and owning library. It then stores the result, so later calls return the
 * same string even if the element changes.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class JSCompletionInfo extends AbstractCompletionInfo {

    private PropertyElement fProperty;
    /**
     * Null until the first getProposalInfo call; a null fProperty still caches the empty string.
     */
    private String fProposalInfoCache = null;
    public JSCompletionInfo(PropertyElement prop)
    {
        fProperty = prop;
    }
    
    @Override
    public String getProposalInfo()
    {                
        if(fProposalInfoCache != null)
        {
            return fProposalInfoCache;
        }
        StringBuffer sb = new StringBuffer();
        if(fProperty != null)
        {      
            sb.append(getHeader(fProperty));
            sb.append(getSource(fProperty));            
            sb.append(getUserAgent(fProperty));            
            sb.append(getDesc(fProperty));            
            sb.append(getExample(fProperty));            
            sb.append(getLibrary(fProperty));            
            
            sb.append(NEW_LINE);                    
        }                
        fProposalInfoCache = sb.toString();
        return fProposalInfoCache; 
    }

    private String getLibrary(PropertyElement prop) {
        StringBuffer sb = new StringBuffer();        
        // The library line appears only when the element has exactly one user agent and its
        // platform is "lib"; that entry's description names the library.
        if(prop.getUserAgents().size()==1){
            UserAgentElement element = prop.getUserAgents().get(0);
            if(element != null){
                if(element.getPlatform().equals("lib")){
                    sb.append("<div style='line-height:18px'>所属类库: "+element.getDescription()+"</div>");
                }                
            }
        }        
        return sb.toString();
    }

    private String getExample(PropertyElement prop)
    {
        StringBuffer sb = new StringBuffer();
        // Each example is wrapped in its own paragraph, and the whole block goes to the base
        // getExample, which adds the bold label; with no examples the result is an empty string.
        if(prop.getExamples() != null && !prop.getExamples().isEmpty()){
            for (String example : prop.getExamples()) {
                sb.append("<p>" + example + "</p>");
            }
            return getExample(sb.toString());
        }
        return sb.toString();
    }
    private String getDesc(PropertyElement prop) {
        String desc= StringUtil.isNotEmpty(prop.getDescription())?prop.getDescription():"";
        if(!StringUtil.isEmpty(desc)){
            desc = "<p>" + desc + "</p>";        
        }
        return desc;
    }
    
    private String getUserAgent(PropertyElement prop){
        List<UserAgentElement> userAgents = prop.getUserAgents();
        if(userAgents != null){
            for (UserAgentElement userAgent : userAgents) {
                // The first entry with platform "url" becomes a reference link taken from its
                // version field and replaces the browser list.
                if("url".equals(userAgent.getPlatform())){
                    String url = userAgent.getVersion();
                    return "<br /><br /><b>" + "参考：" + "</b><br /><a href='"+url+"'>"+url+"</a>";                            
                }
            }
        }
                
        return getUserAgents(prop.getUserAgentNames());        
    }
    private String getSource(PropertyElement prop) {
        // Owner and source pass through avoidNull. For example, owner "Window" with source
        // "dom.js" gives "Window - dom.js"; an empty owner with source "dom.js" gives " - dom.js";
        // and both empty give None.
        String type = StringUtil.avoidNull(prop.getOwningType());
        String loc = StringUtil.avoidNull(prop.getSource());
        if(StringUtil.isNotEmpty(loc)){
            loc = " - " + loc;
        }
        String result = type + loc;
        
        if(StringUtil.isEmpty(result)){            
            return "<div style='line-height:18px'>所属对象:None</div>";
        }else{
            return "<div style='line-height:18px'>所属对象: "+result+"</div>";
        }
    }
    
    private String getHeader(PropertyElement prop) {        
        String html = "<div style='line-height:18px'><b>" + prop.getName()   + "</b></div>";
        // Functions list their return types and other properties their own types; each name is
        // mapped through JSTypeUtil.getClassType and the names are joined with commas, and an
        // empty list shows None.
        if(prop instanceof FunctionElement){
            FunctionElement fn = (FunctionElement)prop;
            List<String> typeNames = new ArrayList<String>();
            for (String type : fn.getReturnTypeNames()) {
                typeNames.add(JSTypeUtil.getClassType(type));
            }
            String typeSignaure = StringUtil.join(",", typeNames);
            if(StringUtil.isEmpty(typeSignaure)){                
                typeSignaure = "None";                
            }                       
            html = html + "<div style='line-height:18px'>返回值: "+typeSignaure+"</div>";            
        }else{
            List<String> typeNames = new ArrayList<String>();
            for (String type : prop.getTypeNames()) {
                typeNames.add(JSTypeUtil.getClassType(type));
            }
            String typeSignaure = StringUtil.join(",", typeNames);
            if(StringUtil.isEmpty(typeSignaure)){                
                typeSignaure = "None";                
            }            
            html = html + "<div style='line-height:18px'>类型: "+typeSignaure+"</div>";
        }
        
        return html;        
    }


}
