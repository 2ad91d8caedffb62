package io.dcloud.editor.html.ext;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the field list of a database query, such as "a,b as c,d{e,f}": fields separated by
 * commas, each renamed by "as" and with the fields of a sub-list in braces.
 */
public class ClientDBAliasParser {

	/**
	 * One field: its name, the name it is renamed to and the fields of its sub-list.
	 */
	public static class Field {
		String name;
		String alias;
		List<Field> children;
	}

	public static List<Field> parse(String fields) {
		return parse(fields, new int[] { 0 });
	}

	private static List<Field> parse(String text, int[] position) {
		List<Field> fields = new ArrayList<Field>();
		StringBuilder word = new StringBuilder();
		Field field = null;
		while (position[0] < text.length()) {
			char c = text.charAt(position[0]++);
			if (c == '{' || c == ',' || c == '}') {
				field = add(fields, field, word);
				if (c == '{') {
					List<Field> children = parse(text, position);
					if (field != null) {
						field.children = children;
					}
				} else if (c == ',') {
					field = null;
				} else {
					return fields;
				}
			} else {
				word.append(c);
			}
		}
		add(fields, field, word);
		return fields;
	}

	/**
	 * Takes the text before a separator as a new field, or as the alias of the one in hand.
	 */
	private static Field add(List<Field> fields, Field field, StringBuilder word) {
		String[] parts = word.toString().trim().split("\\s+as\\s+");
		word.setLength(0);
		if (field == null && !parts[0].isEmpty()) {
			field = new Field();
			field.name = parts[0];
			fields.add(field);
		}
		if (field != null && parts.length > 1) {
			field.alias = parts[1];
		}
		return field;
	}

	/**
	 * @return an object with a key for each field, renamed ones by their new name, holding the
	 *         object of its sub-list or an empty string
	 */
	public static JsonObject transform(List<Field> fields) {
		JsonObject result = new JsonObject();
		for (Field field : fields) {
			result.add(field.alias != null ? field.alias : field.name,
					field.children != null ? transform(field.children) : new JsonPrimitive(""));
		}
		return result;
	}
}
