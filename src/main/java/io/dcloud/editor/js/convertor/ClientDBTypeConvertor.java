/*
 * Infers result types for client-database query chains during JavaScript code assist. A property
 * access whose receiver is typed CollectionReference or Query keeps just those type names. A call
 * to a member named get is traced back along its chain to the collection("...") call. Each
 * comma-separated collection name is loaded from its <name>.schema.json file, and the fields of
 * all of them become properties of one PromiseGet or Array<PromiseGet> type. Schema reading
 * recurses through nested properties and foreignKey links, and shares one read map so each
 * collection is parsed once per lookup.
 */
package io.dcloud.editor.js.convertor;

import com.google.gson.Gson;
import com.prirovio.language.Project;
import com.prirovio.language.js.JSClientDbNode;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.ITypeConvertor;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSTrueNode;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ClientDBTypeConvertor implements ITypeConvertor {

	/**
	 * Builds a fresh, empty type for each of the two known names found among the receiver's types,
	 * so the result holds zero, one or two entries and every other type is dropped.
	 */
	@Override
	public List<TypeElement> convert(ConvertorContext context, JSGetPropertyNode node,
			List<TypeElement> typeElements) {
		List<TypeElement> types = new ArrayList<>();
		if (JSTypeUtil.hasType(typeElements, "CollectionReference")) {
			TypeElement type = new TypeElement();
			type.setName("CollectionReference");
			types.add(type);
		}

		if (JSTypeUtil.hasType(typeElements, "Query")) {
			TypeElement type = new TypeElement();
			type.setName("Query");
			types.add(type);
		}
		return types;
	}

	@Override
	public List<TypeElement> convert(ConvertorContext context, JSInvokeNode node,
			List<TypeElement> typeElements) {
		List<TypeElement> result = new ArrayList<>();
		if (!JSTypeUtil.hasType(typeElements, "CollectionReference") && !JSTypeUtil.hasType(typeElements, "Query")) {
			return result;
		}
		// Child 0 is the callee expression and child 1 the argument list.
		IParseNode tempNode = node.getChild(0);
		boolean isGetOne = false;
		IParseNode argumentsNode = node.getChild(1);
		if (argumentsNode instanceof JSArgumentsNode) {
			// Only a literal true as first argument counts, so get(true) yields PromiseGet while
			// get() or get(false) yields Array<PromiseGet>.
			isGetOne = (argumentsNode.getChild(0) instanceof JSTrueNode);
		}

		if (tempNode instanceof JSGetPropertyNode) {
			IParseNode identifierNode = tempNode.getChild(1);
			if (identifierNode instanceof JSIdentifierNode
					&& ((JSIdentifierNode) identifierNode).getText().equals("get")) {
				// walk back along the call chain to the collection(...) call
				while (tempNode instanceof JSGetPropertyNode) {
					tempNode = tempNode.getChild(0);
					if (tempNode instanceof JSInvokeNode) {
						// Entering a call's callee lets the next pass test whether that callee is
						// again a property access; any other node type ends the loop.
						tempNode = tempNode.getChild(0);
					} else if (tempNode instanceof JSIdentifierNode) {
						// collection
						tempNode = tempNode.getParent().getChild(1);

						// At the chain's root identifier (db in the example), the member name read
						// from its parent must be collection; otherwise tempNode is left on that
						// identifier and the loop exits.
						if (tempNode.getText().equals("collection")) {
							// collection的invoke
							tempNode = tempNode.getParent().getParent();
							// Only a string-literal first argument produces a type, so a variable
							// or computed collection name yields an empty result.
							if (tempNode instanceof JSInvokeNode
									&& ((JSInvokeNode) tempNode).getArguments().getFirstChild() instanceof JSStringNode) {
								JSStringNode collectionNamesNode = (JSStringNode) ((JSInvokeNode) tempNode).getArguments().getFirstChild();
								String tables = collectionNamesNode.getString();
								// After this, tempNode is a call node, so the loop stops after at
								// most one type has been added.
								TypeElement type = getTypeElement(tables, context.getProject(), isGetOne);
								result.add(type);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Merges the fields of every named collection into a single type; an exception while reading
	 * one collection is printed, and the other collections still contribute.
	 */
	private TypeElement getTypeElement(String tables, Project project,
			boolean isGetOne) {
		// Names are used exactly as split, for example "order,user" gives order and user.
		String[] collectionNames = tables.split(",");
		// Created fresh for each call and shared by every collection in it, so a collection
		// reached both directly and through a foreign key is parsed only once.
		Map<String, JSClientDbNode.ClientDBCollection> read = new HashMap<>();
		TypeElement type = new TypeElement();
		if (isGetOne) {
			type.setName("PromiseGet");
		} else {
			type.setName("Array<PromiseGet>");
		}

		for (String collectionName : collectionNames) {
			try {
				JSClientDbNode.ClientDBCollection dbCollection = this.parseSchema(project, collectionName, read);
				Map<String, JSClientDbNode.FieldType> properties = dbCollection.getProperties();
				for (Map.Entry<String, JSClientDbNode.FieldType> entry : properties.entrySet()) {
					String name = entry.getKey();
					JSClientDbNode.FieldType fieldType = entry.getValue();
					// A null entry comes from a schema property that is not a JSON object, and it
					// adds nothing.
					if (fieldType == null) {
						continue;
					}
					PropertyElement propertyElement = new PropertyElement();
					propertyElement.setName(name);
					propertyElement.setDescription(fieldType.desc);
					// The field's bsonType string becomes the owning type of the property.
					propertyElement.setOwningType(fieldType.typeName);
					type.addProperty(propertyElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return type;
	}

	/**
	 * Looks for <name>.schema.json under each provider's database root in provider order, and the
	 * first file that exists wins. A collection already in read, as one that refers to itself or
	 * back to a collection that refers to it, is given as it is rather than read again.
	 */
	private JSClientDbNode.ClientDBCollection parseSchema(Project project, String schemaName,
			Map<String, JSClientDbNode.ClientDBCollection> read) throws Exception {
		if (read.containsKey(schemaName)) {
			return read.get(schemaName);
		}
		String[] providers = project.getUniCloudProviders();
		for (String provider : providers) {
			String cdbRootPath = project.getCloudDatabaseRoot(provider);
			File schemaFile = project.getFile(cdbRootPath + "/" + schemaName + ".schema.json");
			if (schemaFile.exists()) {
				JSClientDbNode.ClientDBCollection dbCollection = new JSClientDbNode.ClientDBCollection(schemaName);
				// Recorded before its fields are read, so a foreignKey chain that leads back here
				// finds this entry and the recursion stops.
				read.put(schemaName, dbCollection);
				String schemaContents = FileUtils.readFileToString(schemaFile, StandardCharsets.UTF_8);
				// Gson turns JSON objects into maps and arrays into lists, which is what the casts
				// below rely on.
				Map<?, ?> map = new Gson().fromJson(schemaContents, Map.class);
				if (map != null && map.containsKey("properties")) {
					Map<?, ?> properties = (Map<?, ?>) map.get("properties");
					for (Object key : properties.keySet()) {
						String field = key.toString();
						JSClientDbNode.FieldType fType = getFieldType(project, schemaName, properties.get(key), read);
						dbCollection.addProperty(field, fType);
					}
				}
				return dbCollection;
			}
		}
		// Reached when no provider root holds the file; this collection is not put in read, so a
		// later lookup searches again.
		return new JSClientDbNode.ClientDBCollection("test");
	}

	/**
	 * Turns one schema property into a FieldType, recursing into nested properties; any value that
	 * is not a map gives null.
	 */
	private JSClientDbNode.FieldType getFieldType(Project project, String collection, Object object,
			Map<String, JSClientDbNode.ClientDBCollection> read) throws Exception {
		System.out.println(object);
		if (object instanceof Map) {
			Map<?, ?> fieldInfo = (Map<?, ?>) object;
			JSClientDbNode.FieldType field = new JSClientDbNode.FieldType();
			if (fieldInfo.containsKey("description")) {
				field.desc = fieldInfo.get("description").toString();
			}
			if (fieldInfo.containsKey("bsonType")) {
				field.typeName = fieldInfo.get("bsonType").toString();
			}
			if (fieldInfo.containsKey("enum")) {
				try {
					// If the list holds a value that is not a string, such as a number that Gson
					// reads as a Double, the copy throws and enums stays unset.
					field.enums = ((List<?>)fieldInfo.get("enum"))
							.toArray(new String[0]);
				} catch (Exception e) {
				}
			}
			if (fieldInfo.containsKey("foreignKey")) {
				String foreignKey = fieldInfo.get("foreignKey").toString();
				if (StringUtil.isNotEmpty(foreignKey)) {
					// The part before the first dot names the referenced collection, e.g.
					// "user._id" refers to user, which is parsed with the same read map.
					String foreignSchema = foreignKey.split("\\.")[0];
					field.refCollection = parseSchema(project, foreignSchema, read);
				}
			}
			if (fieldInfo.containsKey("properties")) {
				field.children = new HashMap<>();
				Map<?, ?> properties = (Map<?, ?>) fieldInfo.get("properties");
				for (Object key : properties.keySet()) {
					String childfield = key.toString();
					// Nested fields keep the top-level collection as their owning collection.
					JSClientDbNode.FieldType fType = getFieldType(project, collection, properties.get(key), read);
					field.children.put(childfield, fType);
				}
			}
			field.owningCollection = collection;
			return field;
		}
		return null;
	}
}
