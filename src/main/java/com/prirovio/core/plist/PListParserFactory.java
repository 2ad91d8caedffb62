package com.prirovio.core.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Reads XML property lists into Java values: dict to Map, array to List, string to String,
 * integer to Long, real to Double, true and false to Boolean, date to Instant, data to byte[].
 */
public class PListParserFactory {

	/**
	 * The top-level dictionary of the file.
	 */
	public static Map<String, Object> parse(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return parse(in);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> parse(InputStream in) throws IOException {
		SAXReader reader = new SAXReader();
		// The DTD named by the DOCTYPE is not fetched.
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		try {
			Document document = reader.read(in);
			Object value = toValue(document.getRootElement().elements().get(0));
			if (!(value instanceof Map)) {
				throw new IOException("The property list is not a dictionary");
			}
			return (Map<String, Object>) value;
		} catch (DocumentException | IndexOutOfBoundsException e) {
			throw new IOException("Not an XML property list", e);
		}
	}

	private static Object toValue(Element element) {
		String text = element.getTextTrim();
		switch (element.getName()) {
		case "dict":
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Element> children = element.elements();
			for (int i = 0; i + 1 < children.size(); i += 2) {
				map.put(children.get(i).getText(), toValue(children.get(i + 1)));
			}
			return map;
		case "array":
			List<Object> list = new ArrayList<Object>();
			for (Element child : element.elements()) {
				list.add(toValue(child));
			}
			return list;
		case "integer":
			return Long.valueOf(text);
		case "real":
			return Double.valueOf(text);
		case "true":
		case "false":
			return Boolean.valueOf(element.getName());
		case "date":
			return Instant.parse(text);
		case "data":
			return Base64.getMimeDecoder().decode(text);
		default:
			return element.getText();
		}
	}
}
