/*
 * Proposes the keys that may be written inside an object literal. From the cursor it climbs to the
 * enclosing literal and infers the types that literal is expected to have. For database-field or
 * query string types, field names are read from .schema.json files in the project's cloud database
 * directories, following foreign keys recursively. Otherwise each inferred type's properties are
 * proposed, with their snippet and assist settings adjusted to the surrounding text, and imported
 * names are added when a component type is expected.
 */
package com.prirovio.language.js.strategy;

import com.google.gson.Gson;
import com.prirovio.language.Completion;
import com.prirovio.language.js.JSClientDbNode;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.inferencing.JSCurrentNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSImportClauseNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * calculate all properties could be used in literal node
 */
public class AddObjectLiteralPropertyStrategy extends CommonStrategy {

	/** The collections whose schema is being read, so a foreign key back to one of them is not read again. */
	private Map<String, JSClientDbNode.ClientDBCollection> reading = new HashMap<>();

	public AddObjectLiteralPropertyStrategy() {
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, final LocationInfo location, final int offset) {
		AssistHelper.checkState();
		// Only JS AST nodes can be climbed with the JSNode casts below.
		if (null == location.activeNode || !(location.activeNode instanceof JSNode)) {
			return;
		}
		JSNode tNode = (JSNode) location.activeNode;
		// Stops at the nearest object literal or at a top-level statement, so tNode is not an
		// object literal when the cursor is outside one.
		while (!(tNode.getParent() instanceof JSParseRootNode) && !(tNode instanceof JSObjectNode)) {
			tNode = (JSNode) tNode.getParent();
		}
		List<String> types = getLiteralPropertyType(tNode, offset);
		// The shape matched below is an object-literal argument of a call whose callee is a
		// property access on another call, as in c("a,b").m({ }); the collection list is that
		// inner call's first argument.
		if (types.contains("DBFieldString") || types.contains("JQLString")) {
			if (tNode instanceof JSObjectNode) {
				IParseNode node = tNode.getParent();
				if (node instanceof JSArgumentsNode) {
					node = node.getParent();
					if (node instanceof JSInvokeNode) {
						IParseNode[] childrenNodes = node.getChildren();
						if (childrenNodes.length == 2) {
							node = childrenNodes[0];
							if (node instanceof JSGetPropertyNode) {
								node = node.getChild(0);
								if (node instanceof JSInvokeNode) {
									node = node.getChild(1);
									if (node instanceof JSArgumentsNode) {
										IParseNode jsStringNode = node.getFirstChild();
										// When that first argument is itself an object literal and
										// the inner callee is a property access on a third call,
										// the string comes from the third call's first argument
										// instead.
										if (jsStringNode instanceof JSObjectNode
												&& node.getParent().getChild(0) instanceof JSGetPropertyNode) {
											JSGetPropertyNode propertyNode = (JSGetPropertyNode) node.getParent()
													.getChild(0);
											if (propertyNode.getLeftHandSide()
													.getChild(1) instanceof JSArgumentsNode) {
												jsStringNode = propertyNode.getLeftHandSide().getChild(1)
														.getChild(0);
											}

										}
										// Any other argument kind, such as a variable, gives no
										// collection names and no proposals.
										if (!(jsStringNode instanceof JSStringNode)) {
											return;
										}
										JSStringNode collectionSetNode = (JSStringNode) jsStringNode;
										// A list such as "users, orders" splits into "users" and "
										// orders"; each part is trimmed before its schema is read.
										String[] collectionNames = collectionSetNode.getString().split(",");
										for (String collectionName : collectionNames) {
											try {
												JSClientDbNode.ClientDBCollection clientCollection = parseSchema(collectionName.trim());
												Map<String, JSClientDbNode.FieldType> properties = clientCollection.getProperties();
												for (Map.Entry<String, JSClientDbNode.FieldType> entry : properties.entrySet()) {
													JSClientDbNode.FieldType fieldType = entry.getValue();
													if (fieldType == null) {
														continue;
													}
													String field = entry.getKey();
													String owningTypeName = fieldType.owningCollection;
													// Each provider's database directory is scanned for
													// the owning collection's schema file. The inner
													// break ends only one provider's scan, so a later
													// provider's match overwrites an earlier one, and
													// the path stays empty when none matches.
													String[] providers = getProject().getUniCloudProviders();
													String filePath = "";
													for (String provider : providers) {
														String databasePath = getProject().getCloudDatabaseRoot(provider);
														File database = getProject().getFile(databasePath);
														if (database.exists()) {
															for (File childFile : database.listFiles()) {
																if (childFile.isFile()
																		&& childFile.getName().equals(
																				owningTypeName + ".schema.json")) {
																	filePath = childFile.getAbsolutePath();
																	break;
																}
															}
														}
													}
													Completion c = createCompletion(field, fieldType.desc, filePath,
															Completion.Type.ATTRIBUTE, -1);
													result.add(c);
												}
											} catch (Exception e) {
												// A failure for one collection is printed, and the
												// next name is still tried.
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Returns even when the shape did not match, so literals with these string types never
			// get the general type properties below.
			return;
		}

		// check if needs to add vue.property.js property
		if (types.contains("ComponentOptions")) {
			getDocument().addLocationType("vue.property.js");
		}
		for (String type : types) {
			Collection<PropertyElement> properties = indexHelper.getTypeProperties(getIndex(), type);
			for (PropertyElement property : CollectionsUtil.filter(properties, isVisibleFilter)) {
				Completion c = createCompletion(property);
				// Slot properties get no snippet but ask for completion to be triggered again.
				if ("ClientDBSlots".equals(type)) {
					c.applySnippetId = "";
					c.triggerAssist = true;
				}
				if (location.activeNode instanceof JSStringNode) {
					// support string complete
					if (getDocument().getLocationType().startsWith("source.json")){
						if(property.getTypeNames().contains("String") || property.getTypeNames().contains("string")){
							c.applySnippetId = "_json_object_string.js";
						}
						c.selectionOffset = c.displayName.length()+location.activeNode.getStartingOffset()+2;
					} else {
						c.applySnippetId = "";
						c.triggerAssist = false; // 字符串里的属性目前不支持智能感知
					}
				}
				if (location.activeNode.getParent() instanceof JSNameValuePairNode) {
					JSNameValuePairNode nameValueNode = (JSNameValuePairNode) location.activeNode.getParent();
					if (nameValueNode.getValue() != null && nameValueNode.getColon() != null
							&& nameValueNode.getValue().getEndingOffset() > location.activeNode.getEndingOffset()) {
						// check if have text beetween node and :
						int gapLen = nameValueNode.getValue().getStartingOffset()
								- (location.activeNode.getEndingOffset() + 1);
						// The gap runs from the character after the node's ending offset up to the
						// value's start: a key ending at 14 with its value at 20 reads 5
						// characters from 15.
						String space = getDocument().get(location.activeNode.getEndingOffset() + 1, gapLen);
						// A gap holding only a colon and spaces means the pair is already
						// complete, so the key is inserted bare with no follow-up assist. Other
						// non-blank text switches the JSON string snippet to its comma variant.
						if (":".equals(space.trim())) {
							c.applySnippetId = "";
							c.triggerAssist = false;
							c.selectionOffset = -1;
						} else if (StringUtil.isNotBlank(space)
								&& "_json_object_string.js".equals(c.applySnippetId)) {
							c.applySnippetId = "_json_object_string_with_comma.js";
						}
					}
				}
				else if(location.activeNode.getParent() instanceof JSMethodNode){
					c.applySnippetId = "";
					c.triggerAssist = false;
				}
				result.add(c);
			}
		}

		if (types.contains("Component")) {
			// add components as property
			IParseRootNode root = (IParseRootNode) location.activeNode.getRootNode();
			// Only top-level import declarations are scanned. Each one whose first child is an
			// import clause adds that clause's first child's text as an attribute completion.
			for (IParseNode child : root.getChildren()) {
				if (child instanceof JSImportDeclarationNode) {
					JSImportDeclarationNode importDeclaration = (JSImportDeclarationNode) child;
					IParseNode importNode = importDeclaration.getFirstChild();
					if (importNode instanceof JSImportClauseNode) {
						String text = importNode.getFirstChild().getText();
						Completion c = createCompletion(text, text, "", Completion.Type.ATTRIBUTE, -1);
						result.add(c);
					}
				}
			}
		}
	}

	/**
	 * Reads the first provider's <schemaName>.schema.json and turns each entry of its "properties"
	 * object into a field type. The collection sits in reading while its fields are parsed, so a
	 * foreign key leading back to it reuses the object in progress.
	 */
	private JSClientDbNode.ClientDBCollection parseSchema(String schemaName) throws Exception {
		String[] providers = getProject().getUniCloudProviders();
		for (String provider : providers) {
			String cdbRootPath = getProject().getCloudDatabaseRoot(provider);
			File schemaFile = getProject().getFile(cdbRootPath + "/" + schemaName + ".schema.json");
			if (schemaFile.exists()) {
				JSClientDbNode.ClientDBCollection dbCollection = new JSClientDbNode.ClientDBCollection(schemaName);
				reading.put(schemaName, dbCollection);
				String schemaContents = FileUtils.readFileToString(schemaFile, "UTF-8");
				Map<?, ?> map = new Gson().fromJson(schemaContents, Map.class);
				if (map != null && map.containsKey("properties")) {
					Map<?, ?> properties = (Map<?, ?>) map.get("properties");
					for (Object key : properties.keySet()) {
						String field = key.toString();
						JSClientDbNode.FieldType fType = getFieldType(schemaName, properties.get(key));
						dbCollection.addProperty(field, fType);
					}

				}
				reading.remove(schemaName);

				return dbCollection;
			}
		}
		// With no matching file in any provider, an empty collection named "test" is returned,
		// which yields no field proposals.
		return new JSClientDbNode.ClientDBCollection("test");
	}

	/**
	 * Builds a field type from one schema entry: its description, bsonType, enum values,
	 * foreign-key target and nested properties, all tagged with the given collection. Entries that
	 * are not maps give null, which the caller skips.
	 */
	private JSClientDbNode.FieldType getFieldType(String collection, Object object) throws Exception {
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
					// An enum value that is not a list, or holds non-string items, throws here;
					// the exception is swallowed and enums stays unset.
					field.enums = ((List<String>) fieldInfo.get("enum")).toArray(new String[] {});
				} catch (Exception e) {
				} 
			}
			if (fieldInfo.containsKey("foreignKey")) {
				String foreignKey = fieldInfo.get("foreignKey").toString();
				if(StringUtil.isNotEmpty(foreignKey)){
					// Only the part before the first dot names the schema, so "users._id" refers
					// to users.
					String foreignSchema = foreignKey.split("\\.")[0];
					// A collection still being read is reused rather than parsed again, which
					// stops mutual foreign keys from recursing forever.
					field.refCollection = reading.containsKey(foreignSchema) ? reading.get(foreignSchema) : parseSchema(foreignSchema);
				}
			}
			if (fieldInfo.containsKey("properties")) {
				field.children = new HashMap<>();
				Map<?, ?> properties = (Map<?, ?>) fieldInfo.get("properties");
				for (Object key : properties.keySet()) {
					String childfield = key.toString();
					JSClientDbNode.FieldType fType = getFieldType(collection, properties.get(key));
					field.children.put(childfield, fType);
				}
			}
			field.owningCollection = collection;
			return field;
		}
		return null;
	}

	/**
	 * Infers the literal's expected types using the scope at the node's start and returns the type
	 * names found, or an empty list when inference finds none.
	 */
	protected List<String> getLiteralPropertyType(JSNode targetNode, int offset) {
		AssistHelper.checkState();
		JSScope scope = ParseUtil.getScopeAtOffset(targetNode, targetNode.getStart());
		JSCurrentNodeTypeInferrer advanceInferrer = new JSCurrentNodeTypeInferrer(scope,
				getProject(), getDocument(), indexHelper, targetNode);
		Map<String, List<ValueElement>> results = ParseUtil.getLiteralPropertyType(targetNode, advanceInferrer,
				getIndex(), indexHelper);
		List<String> types = new ArrayList<String>();
		if (CollectionsUtil.isNotEmpty(results)) {
			types.addAll(results.keySet());
		}
			
		return types;
	}
}
