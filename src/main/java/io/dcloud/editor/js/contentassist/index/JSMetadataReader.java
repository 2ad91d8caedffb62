/*
 * Parses SDocML metadata with dom4j's SAXReader into type and alias lists that keep growing across
 * loadXML calls, and getTypes and getAliases return array snapshots of everything read so far. For
 * each class element, readClass builds two types: one for instance members, and one named through
 * JSTypeUtil.toClassType that receives members marked scope="static". The static type is kept only
 * if it got at least one member. Members that are not plain properties are built by readFunction.
 * Every type list in an attribute (superclass, type, returns) goes through split, so
 * "String|Number" becomes two type names.
 */
package io.dcloud.editor.js.contentassist.index;

import io.dcloud.editor.js.contentassist.model.AliasElement;
import io.dcloud.editor.js.contentassist.model.EventElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads JavaScript metadata in SDocML:
 * 
 * <pre>
 * &lt;javascript&gt;
 *   &lt;class type="Name" superclass="Object" description="..." internal="false" deprecated="false"&gt;
 *     &lt;constructor description="..."&gt;&lt;parameter .../&gt;&lt;/constructor&gt;
 *     &lt;property name="p" type="String|Number" scope="static" description="..." url="..."/&gt;
 *     &lt;method name="m" returns="String" scope="static" description="..." url="..."&gt;
 *       &lt;parameter name="a" type="Number" usage="optional" description="..."/&gt;
 *       &lt;example&gt;...&lt;/example&gt;
 *     &lt;/method&gt;
 *     &lt;event name="e" description="..."/&gt;
 *     &lt;example&gt;...&lt;/example&gt;
 *   &lt;/class&gt;
 *   &lt;alias name="$" type="jQuery"/&gt;
 * &lt;/javascript&gt;
 * </pre>
 * 
 * Static members go to the type Class&lt;Name&gt;; a url gives the member's help link.
 */
public class JSMetadataReader {

	/**
	 * Never cleared here, so loading two files leaves the types of both, in the order they were
	 * read.
	 */
	private final List<TypeElement> fTypes = new ArrayList<TypeElement>();
	private final List<AliasElement> fAliases = new ArrayList<AliasElement>();

	/**
	 * @param sourceUri
	 *            where the metadata comes from, for the message of a file that cannot be read
	 */
	public void loadXML(InputStream stream, String sourceUri) throws DocumentException {
		Element root;
		try {
			root = new SAXReader().read(stream).getRootElement();
		} catch (DocumentException e) {
			// The rethrown exception puts the source in front of the message and keeps the parse
			// failure as its cause.
			throw new DocumentException(sourceUri + ": " + e.getMessage(), e);
		}
		for (Element element : root.elements("class")) {
			readClass(element);
		}
		// dom4j's attributeValue returns null for a missing attribute, so an alias without name or
		// type is still kept, with null in that field.
		for (Element alias : root.elements("alias")) {
			fAliases.add(new AliasElement(alias.attributeValue("name"), alias.attributeValue("type")));
		}
	}

	/**
	 * Builds a new array on each call, so a later loadXML does not change an array already
	 * returned.
	 */
	public TypeElement[] getTypes() {
		return fTypes.toArray(new TypeElement[0]);
	}

	public AliasElement[] getAliases() {
		return fAliases.toArray(new AliasElement[0]);
	}

	private void readClass(Element element) {
		String name = element.attributeValue("type");
		TypeElement type = JSTypeUtil.createEmptyType(name);
		// Static members go to this second type, for example class type="Foo" gives a companion
		// type named by toClassType("Foo").
		TypeElement statics = JSTypeUtil.createEmptyType(JSTypeUtil.toClassType(name));
		type.setDescription(element.attributeValue("description"));
		type.setIsInternal(Boolean.parseBoolean(element.attributeValue("internal")));
		type.setIsDeprecated(Boolean.parseBoolean(element.attributeValue("deprecated")));
		// A class without a superclass attribute gets no parents, since split(null) is empty;
		// addParentType also drops the class's own name and repeats.
		for (String parent : split(element.attributeValue("superclass"))) {
			type.addParentType(parent);
		}
		// Every direct child that is not an event or an example is treated as a member: "property"
		// gives a plain PropertyElement, and any other tag, including method, constructor or an
		// unknown tag, goes through readFunction.
		for (Element child : element.elements()) {
			String tag = child.getName();
			if ("event".equals(tag)) {
				EventElement event = new EventElement();
				event.setName(child.attributeValue("name"));
				event.setDescription(child.attributeValue("description"));
				type.getEvents().add(event);
			} else if ("example".equals(tag)) {
				type.getExamples().add(child.getText());
			} else {
				PropertyElement member = "property".equals(tag) ? new PropertyElement() : readFunction(child);
				// A constructor takes the class name, so class type="Foo" gets a member "Foo"
				// whatever the constructor's name attribute says.
				member.setName("constructor".equals(tag) ? name : child.attributeValue("name"));
				member.setDescription(child.attributeValue("description"));
				// For functions these value types come on top of the "Function" type that
				// readFunction already added; addType skips a name that is already present.
				for (String valueType : split(child.attributeValue("type"))) {
					member.addType(valueType);
				}
				// The help link is stored as a user agent with platform "url" and the link as its
				// version, the form UserAgentElement describes.
				if (child.attributeValue("url") != null) {
					member.addUserAgent(UserAgentElement.createUserAgentElement("url", child.attributeValue("url"), "", "", ""));
				}
				// The casts hold because a constructor tag never takes the property branch, and
				// its return type is the class itself.
				if ("constructor".equals(tag)) {
					((FunctionElement) member).setIsConstructor(true);
					((FunctionElement) member).addReturnType(name);
				}
				("static".equals(child.attributeValue("scope")) ? statics : type).addProperty(member);
			}
		}
		// The instance type is added even with no members, so a class with only instance methods
		// yields exactly one type and a class with static members yields two.
		fTypes.add(type);
		if (statics.hasProperties()) {
			fTypes.add(statics);
		}
	}

	private static FunctionElement readFunction(Element element) {
		FunctionElement function = new FunctionElement();
		function.addType("Function");
		for (String returnType : split(element.attributeValue("returns"))) {
			function.addReturnType(returnType);
		}
		for (Element child : element.elements("parameter")) {
			ParameterElement parameter = new ParameterElement();
			parameter.setName(child.attributeValue("name"));
			parameter.setDescription(child.attributeValue("description"));
			// A parameter without a usage attribute counts as "required".
			parameter.setUsage(child.attributeValue("usage", "required"));
			for (String parameterType : split(child.attributeValue("type"))) {
				parameter.addType(parameterType);
			}
			function.addParameter(parameter);
		}
		// Only example elements directly under the method are read, so examples in nested elements
		// are ignored.
		for (Element example : element.elements("example")) {
			function.getExamples().add(example.getText());
		}
		return function;
	}

	/**
	 * Splits on "|", trims each part and drops blank ones, so " String| |Number " gives [String,
	 * Number], and null gives an empty list.
	 */
	private static List<String> split(String types) {
		List<String> result = new ArrayList<String>();
		for (String type : types == null ? new String[0] : types.split("\\|")) {
			if (!type.trim().isEmpty()) {
				result.add(type.trim());
			}
		}
		return result;
	}
}
