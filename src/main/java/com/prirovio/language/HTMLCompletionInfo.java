/*
 * Builds the HTML tooltip for an HTML completion proposal from one of four model kinds: tag,
 * attribute, event or attribute value. Each constructor fills one field, and getProposalInfo
 * renders whichever is set as header, browser-support or reference block, description paragraph
 * and, for tags only, an example, ending with a break. The per-kind helpers are overloads chosen
 * by the static type of the element passed in.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.contentassist.model.SpecificationElement;
import io.dcloud.editor.html.contentassist.model.UserAgentElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;

import java.util.ArrayList;
import java.util.List;

public class HTMLCompletionInfo extends AbstractCompletionInfo {

    
    /**
     * Each constructor sets one of these four fields and leaves the others null.
     */
    ElementElement fTagElement;
    AttributeElement fAttrElement;
    EventElement fEventElement;
    private ValueElement fValueElement;
    
    public HTMLCompletionInfo(ElementElement el)
    {
        fTagElement = el;
    }
    
    public HTMLCompletionInfo(AttributeElement el)
    {
        fAttrElement = el;
    }
    
    public HTMLCompletionInfo(EventElement el)
    {
        fEventElement = el;
    }
    
    public HTMLCompletionInfo(ValueElement el)
    {
        fValueElement = el;
    }
    
    @Override
    public String getProposalInfo() {
        StringBuffer sb = new StringBuffer();
        
        // Checked in fixed order; if the constructor received null, no branch runs and the result
        // is the empty string.
        if(fTagElement != null){
            sb.append(getHeader(fTagElement));
            sb.append(getUserAgents(fTagElement));            
            sb.append(getDesc(fTagElement));            
            // Only tags carry an example; attributes, events and values skip it.
            sb.append(getExample(fTagElement.getExample()));            
            sb.append(NEW_LINE);
        }else if(fAttrElement != null){
            sb.append(getHeader(fAttrElement));
            sb.append(getUserAgents(fAttrElement));            
            sb.append(getDesc(fAttrElement));                        
            sb.append(NEW_LINE);
        }else if(fEventElement != null){
            sb.append(getHeader(fEventElement));
            sb.append(getUserAgents(fEventElement));            
            sb.append(getDesc(fEventElement));                        
            sb.append(NEW_LINE);
        }else if(fValueElement != null){
            sb.append(getHeader(fValueElement));
            sb.append(getUserAgents(fValueElement));            
            sb.append(getDesc(fValueElement));                        
            sb.append(NEW_LINE);
        }
        
        return sb.toString();
    }
    
    private String getDesc(ValueElement el) {
        // A null or empty description becomes "", and a non-empty one is wrapped in a paragraph,
        // e.g. "Sets width" becomes <p>Sets width</p>.
        String desc= StringUtil.isNotEmpty(el.getDescription())?el.getDescription():"";
        if(StringUtil.isNotEmpty(desc)){
            desc = "<p>" + desc + "</p>";        
        }
        return desc;
    }
    /**
     * Values have no reference-link check; this goes straight to the base getUserAgents with the
     * keys of the name-to-version map.
     */
    private String getUserAgents(ValueElement el){
        return getUserAgents(el.getUserAgentsNameWithVersion().keySet());        
    }
    /**
     * Values show only their name, without specifications or type.
     */
    private String getHeader(ValueElement el) {
        return   "<div style='line-height:18px'><b>" + el.getName()   + "</b></div>";
    }
    
    private String getDesc(EventElement el) {
        String desc= StringUtil.isNotEmpty(el.getDescription())?el.getDescription():"";
        if(StringUtil.isNotEmpty(desc)){
            desc = "<p>" + desc + "</p>";        
        }
        return desc;
    }
    /**
     * An entry whose platform is "url" is not a browser but a reference link kept in its version
     * field; the first such entry replaces the browser list with a bold reference heading and a
     * link to that URL.
     */
    private String getUserAgents(EventElement el){
        List<UserAgentElement> userAgents = el.getUserAgents();
        if(userAgents != null){
            for (UserAgentElement userAgent : userAgents) {
                if("url".equals(userAgent.getPlatform())){
                    String url = userAgent.getVersion();
                    return "<br /><br /><b>" + "参考：" + "</b><br /><a href='"+url+"'>"+url+"</a>";                            
                }
            }
        }
        // Without a url entry, this falls back to the base getUserAgents using the keys of the
        // name-to-version map.
        return getUserAgents(el.getUserAgentsNameWithVersion().keySet());        
    }
    private String getHeader(EventElement el) {
        // Specification names are joined with "|", e.g. name onclick, specs HTML5 and DOM and type
        // Event give the bold header "onclick:HTML5|DOM - Event".
        List<String> specNames = new ArrayList<String>();
        for (SpecificationElement spec : el.getSpecifications()) {
            specNames.add(spec.getName());            
        }
        String desc = StringUtil.join("|", specNames); 
        return   "<div style='line-height:18px'><b>" + el.getName() +  ":" + desc + " - " + el.getType() +"</b></div>";
    }

    private String getDesc(AttributeElement el) {
        String desc= StringUtil.isNotEmpty(el.getDescription())?el.getDescription():"";
        if(StringUtil.isNotEmpty(desc)){
            desc = "<p>" + desc + "</p>";        
        }
        return desc;
    }

    private String getUserAgents(AttributeElement el){
        List<UserAgentElement> userAgents = el.getUserAgents();
        if(userAgents != null){
            for (UserAgentElement userAgent : userAgents) {
                if("url".equals(userAgent.getPlatform())){
                    String url = userAgent.getVersion();
                    return "<br /><br /><b>" + "参考：" + "</b><br /><a href='"+url+"'>"+url+"</a>";                            
                }
            }
        }
        // Attributes and tags take their names from getUserAgentNames rather than the version map
        // used for events and values.
        return getUserAgents(el.getUserAgentNames());        
    }
    private String getHeader(AttributeElement el) {
        List<String> specNames = new ArrayList<String>();
        for (SpecificationElement spec : el.getSpecifications()) {
            specNames.add(spec.getName());            
        }
        String desc = StringUtil.join("|", specNames); 
        return   "<div style='line-height:18px'><b>" + el.getName() +  ":" + desc + " - " + el.getType() +"</b></div>";
    }
    private String getDesc(ElementElement el) {
        String desc= StringUtil.isNotEmpty(el.getDescription())?el.getDescription():"";
        if(StringUtil.isNotEmpty(desc)){
            desc = "<p>" + desc + "</p>";        
        }
        return desc;
    }

    private String getUserAgents(ElementElement el){
        List<UserAgentElement> userAgents = el.getUserAgents();
        if(userAgents != null){
            for (UserAgentElement userAgent : userAgents) {
                if("url".equals(userAgent.getPlatform())){
                    String url = userAgent.getVersion();
                    return "<br /><br /><b>" + "参考：" + "</b><br /><a href='"+url+"'>"+url+"</a>";                            
                }
            }
        }
        return getUserAgents(el.getUserAgentNames());        
    }

    /**
     * Same header layout as attributes and events, but the part after the dash is the related
     * class instead of a type.
     */
    private String getHeader(ElementElement el){
        List<String> specNames = new ArrayList<String>();
        for (SpecificationElement spec : el.getSpecifications()) {
            specNames.add(spec.getName());            
        }
        String desc = StringUtil.join("|", specNames); 
        return   "<div style='line-height:18px'><b>" + el.getName() +  ":" + desc + " - " + el.getRelatedClass() +"</b></div>";
    }

}
