/*
 * Builds an HTML help text for a CSS completion proposal from one model element: a tag element, a
 * property element or a value element, depending on which constructor was used. getProposalInfo
 * checks the fields in the order tag, property, value, and for the first one set it joins a bold
 * header, a user-agent list from the inherited getUserAgents helper, a paragraph description and,
 * for tags and properties only, an example, then ends with NEW_LINE. If the element passed to the
 * constructor was null, no field is set and the result is an empty string.
 */
package com.prirovio.language.css;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.AbstractCompletionInfo;

import io.dcloud.editor.css.contentassist.model.ElementElement;
import io.dcloud.editor.css.contentassist.model.PropertyElement;
import io.dcloud.editor.css.contentassist.model.SpecificationElement;
import io.dcloud.editor.css.contentassist.model.ValueElement;

import java.util.ArrayList;
import java.util.List;

public class CSSProposalInfo extends AbstractCompletionInfo{
	/**
	 * Each constructor fills only one of these three fields and leaves the other two null, which
	 * is what lets getProposalInfo pick the branch by null checks.
	 */
	private ElementElement fTagElement;
	private PropertyElement fPropElement;
	private ValueElement fValueElement;
	/**
	 * Constructor for CSSProposalInfo.
	 */
	public CSSProposalInfo(ElementElement element) {
		super();
		fTagElement = element;
	}

	public CSSProposalInfo(PropertyElement property){
		super();
		this.fPropElement = property;
	}

	public CSSProposalInfo(ValueElement value){
		super();
		this.fValueElement = value;
	}

	@Override
	public String getProposalInfo() {
		StringBuffer sb = new StringBuffer();		
		if (fTagElement != null) {
			sb.append(getHeader(fTagElement));
			sb.append(getUserAgents(fTagElement));
			sb.append(getDesc(fTagElement));
			sb.append(getExample(fTagElement.getExample()));				
			sb.append(NEW_LINE);
		}else if(this.fPropElement != null){
			sb.append(getHeader(fPropElement));
			sb.append(getUserAgents(fPropElement));
			sb.append(getDesc(fPropElement));
			sb.append(getExample(fPropElement.getExample()));	
			sb.append(NEW_LINE);						
		}else if(this.fValueElement != null){
			// Value elements get no example section, unlike tags and properties.
			sb.append(getHeader(fValueElement));
			sb.append(getUserAgents(fValueElement));
			sb.append(getDesc(fValueElement));			
			sb.append(NEW_LINE);
		}
		return sb.toString();
	}

	private String getDesc(ValueElement el) {
		//create description
		String desc = StringUtil.isNotEmpty(el.getDescription()) ? el.getDescription() : "";
		// A missing or empty description yields an empty string, so an empty <p></p> pair is never
		// emitted.
		if (StringUtil.isNotEmpty(desc)) {
			desc = "<p>" + desc + "</p>";
		}
		return desc;
	}	
	
	private String getUserAgents(ValueElement el){
		// Value elements hold their user agents as a name-to-version map; only the keys (names)
		// are passed to the shared formatter, so versions are not shown.
		return getUserAgents(el.getUserAgentsNameWithVersion().keySet());
	}
	
	private String getHeader(ValueElement el){
		StringBuffer sb = new StringBuffer();
		sb.append("<div style='" + "line-height:18px" + "'>");
		sb.append("<b>");
		sb.append(el.getName());
		sb.append("</b></div>");
		return sb.toString();		
	}
	
	private String getDesc(PropertyElement el){
        //create description
        String desc = StringUtil.isNotEmpty(el.getDescription()) ? el.getDescription() : "";
        if (StringUtil.isNotEmpty(desc)) {
            desc = "<p>" + desc + "</p>";
        }        
        return desc;		
	}
	
	
	private String getUserAgents(PropertyElement el) {
        return getUserAgents(el.getUserAgentNames());
	}
	
	private String getHeader(PropertyElement el) {
        StringBuffer sb = new StringBuffer();
        sb.append("<div style='" + "line-height:18px" + "'>");
        sb.append("<b>");
        // The header reads name, colon, specification names joined by "|", " - ", then the type;
        // for name "width", specifications "A" and "B" and type "T" the bold text is "width:A|B -
        // T".
        sb.append(el.getName()).append(":");
        List<String> spec = new ArrayList<>();
        for (SpecificationElement sp : el.getSpecifications()) {
            spec.add(sp.getName());
        }
        String desc = StringUtil.join("|", spec);
        sb.append(desc).append(" - ");
        sb.append(el.getType());       
	    sb.append("</b></div>");
		return sb.toString();
	}	
	
	
	private String getDesc(ElementElement el) {
		//create description
		String desc = StringUtil.isNotEmpty(el.getDescription()) ? el.getDescription() : "";
		if (StringUtil.isNotEmpty(desc)) {
			desc = "<p>" + desc + "</p>";
		}
		return desc;
	}
	
	private String getUserAgents(ElementElement el){
		return getUserAgents(el.getUserAgentNames());
	}
	
	private String getHeader(ElementElement el) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div style='" + "line-height:18px" + "'>");
		sb.append("<b>");
		sb.append(el.getName());
		sb.append("</b></div>");
		return sb.toString();
	}
	


}
