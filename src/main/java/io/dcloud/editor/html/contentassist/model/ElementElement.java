package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An HTML element, such as a component tag of a project: its attributes and events by name and the
 * documents that define it.
 */
public class ElementElement {

	private String name;
	private String description;
	private String example;
	private String deprecated;
	private String relatedClass;
	private final List<String> attributes = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();
	private final List<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();
	private final List<SpecificationElement> specifications = new ArrayList<SpecificationElement>();
	private final List<String> documents = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public void setDeprecated(String deprecated) {
		this.deprecated = deprecated;
	}

	/**
	 * @return the DOM class of the element, such as HTMLDivElement
	 */
	public String getRelatedClass() {
		return relatedClass;
	}

	public void addAttribute(String attribute) {
		attributes.add(attribute);
	}

	public void addEvent(String event) {
		events.add(event);
	}

	public void addUserAgent(UserAgentElement userAgent) {
		userAgents.add(userAgent);
	}

	public List<UserAgentElement> getUserAgents() {
		return userAgents;
	}

	public Collection<String> getUserAgentNames() {
		return getPlatforms(userAgents);
	}

	static List<String> getPlatforms(List<UserAgentElement> userAgents) {
		List<String> result = new ArrayList<String>();
		for (UserAgentElement userAgent : userAgents) {
			result.add(userAgent.getPlatform());
		}
		return result;
	}

	public List<SpecificationElement> getSpecifications() {
		return specifications;
	}

	/**
	 * @return the URIs of the documents that define the element
	 */
	public List<String> getDocuments() {
		return documents;
	}

	public void addDocument(String document) {
		if (!documents.contains(document)) {
			documents.add(document);
		}
	}
}
