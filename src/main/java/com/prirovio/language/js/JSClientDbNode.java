/*
 * Reads collection schema JSON files from the project to give editor completion data for a
 * clientDB node. Each collection name is looked up as "<name>.schema.json", first under each cloud
 * provider's database root and then inside uni_modules database directories. Each schema's
 * properties become FieldType entries, and foreignKey references are followed into the collections
 * they name. computeVSlotDefaults gives each variable bound in the v-slot pattern a default JS
 * node, with data shaped from the chosen or schema fields. getFields walks a slash-separated path
 * through those references, and the reading map is shared across the recursive schema reads.
 */
package com.prirovio.language.js;

import com.google.gson.Gson;
import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;

import io.dcloud.editor.html.ext.ClientDBAliasParser;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSBindingPropertyValueNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectPatternNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSVarNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * clientDB节点，根据集合的 schema 提供字段和 v-slot 变量
 */
public class JSClientDbNode extends JSNode {
	private Object collection;
	/**
	 * Collection names as written on the node. Each is trimmed before lookup, and a null or empty
	 * list makes getDataStruct return "{}" and getFields return nothing.
	 */
	private List<String> collections;
	/**
	 * Field selection text. Null means all schema fields, an empty string yields "{}" from
	 * getDataStruct, and anything else goes through ClientDBAliasParser.
	 */
	private String fields;
	private String where;
	private boolean getone;
	private JSNode data;
	/**
	 * Destructuring pattern text such as "{data, loading}", which computeVSlotDefaults splices
	 * into a let statement.
	 */
	private String vslots;
	/**
	 * Source of provider names and directories for schema lookup. getDataStruct checks it for
	 * null, but parseSchema dereferences it directly.
	 */
	private Project project;
	/** The collections whose schema is being read, so a foreign key back to one of them is not read again. */
	private Map<String, ClientDBCollection> reading = new HashMap<String, ClientDBCollection>();
	
	/**
	 * One parsed schema: its name and a map from top-level field name to FieldType. Other fields
	 * can already hold a reference to it through reading while it is still being filled.
	 */
	public static class ClientDBCollection{
		private String name;
		private Map<String,FieldType> properties;
		
		public ClientDBCollection(String name){
			this.name = name;
			this.properties = new HashMap<String, FieldType>();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Map<String, FieldType> getProperties() {
			return properties;
		}

		public void setProperties(Map<String, FieldType> properties) {
			this.properties = properties;
		}
		
		public void addProperty(String name,FieldType type){
			this.properties.put(name, type);
		}
	}
	
	public static class FieldType{
		/**type desc*/
		public String desc;
		/**type name*/
		public String typeName;
		/**type enum values*/
		public String[] enums;
		/**type refCollection, only when the ref type is collection,this field is not null*/
		public ClientDBCollection refCollection;
		/**properties only when the tye of this field is object and it has props*/
		public Map<String,FieldType> children;
		/**current field and its refCollection belong to the collection*/
		public String owningCollection;
	}
	
	public JSClientDbNode(Project pro) {
		super((short) 101);
		this.project = pro;
	}

	public List<String> getCollections() {
		return collections;
	}

	public void setCollections(List<String> collections) {
		this.collections = collections;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public boolean isGetone() {
		return getone;
	}

	public void setGetone(boolean getone) {
		this.getone = getone;
	}

	public JSNode getData() {
		return data;
	}

	public void setData(JSNode data) {
		this.data = data;
	}
	
	public String getVslots() {
		return vslots;
	}

	public void setVslots(String vslots) {
		this.vslots = vslots;
	}

	/**
	 * Builds the JS source used as the default value of data. With explicit fields, the alias
	 * parser's transformed output is used. With fields null, the field names of every found
	 * collection are merged, so fields name and age give "[{name,age}]", or "{name,age}" when
	 * getone is set. Names come out of the HashSet in no fixed order.
	 */
	private String getDataStruct() {
		if(this.project != null && CollectionsUtil.isNotEmpty(this.collections)){
			if(StringUtil.isNotEmpty(this.fields)){
				if(isGetone()){
					// getone means a single record, so the object is not wrapped in an array.
					return ClientDBAliasParser.transform(ClientDBAliasParser.parse(this.fields)).toString();
				}
				return "["+ClientDBAliasParser.transform(ClientDBAliasParser.parse(this.fields)).toString()+"]";
			}else if(this.fields == null){
				Set<String> fieldSet = new HashSet<String>();
				for(String collectionName : this.collections){
					try {
						ClientDBCollection collection = parseSchema(collectionName.trim());
						if(collection == null){
							continue;
						}
						Map<String,FieldType> properties = collection.getProperties();
						for(Map.Entry<String, FieldType> entry : properties.entrySet()){
							fieldSet.add(entry.getKey());
						}
					} catch (Exception e) {
						// A failing schema is only printed, so the remaining collections still
						// contribute names.
						e.printStackTrace();
					}
				}
				// With no names found the method falls through to "{}".
				if(fieldSet.size() > 0){
					String result = StringUtil.join(",", new ArrayList<String>(fieldSet));
					if(isGetone()){
						return "{"+result.replace("{", ":{")+"}";
					}
					return "[{"+result.replace("{", ":{")+"}]";
				}
			}
		}
		return "{}";
	}
	
	/**
	 * Returns the first schema found, or null. For each provider the database root is tried first;
	 * if the file is absent there, parseUniModuleSchema scans every module for all providers. A
	 * module schema can therefore win before a later provider's root is checked.
	 */
	public ClientDBCollection parseSchema(String schemaName)throws Exception{
		String[] providers = this.project.getUniCloudProviders();
		for(String provider : providers){
			String dbRootPath = this.project.getCloudDatabaseRoot(provider);
			File schemaFile = this.project.getFile(dbRootPath+"/"+schemaName+".schema.json");
			if(schemaFile.exists()){
				return getCollection(schemaName, schemaFile);
			}
			ClientDBCollection collection = parseUniModuleSchema(schemaName);
			if(collection != null){
				return collection;
			}
		}
		return null;
	}
	
	/**
	 * Registers the collection in reading before its properties are parsed. A foreignKey pointing
	 * back to it, directly or through another collection, then reuses this same still-filling
	 * object instead of recursing without end. The entry is removed once all properties are added.
	 */
	private ClientDBCollection getCollection(String schemaName, File schemaFile) throws Exception{
		if(schemaFile.exists()){
			ClientDBCollection dbCollection = new ClientDBCollection(schemaName);
			reading.put(schemaName, dbCollection);
			String schemaContents = FileUtils.readFileToString(schemaFile, "UTF-8");
			Gson gson = new Gson();
			@SuppressWarnings("unchecked")
			Map<?,?> map = gson.fromJson(schemaContents, Map.class);
			
			// A schema without a properties object yields a collection with no fields.
			if(map != null && map.containsKey("properties")){
				Map<?,?> properties = (Map<?,?>)map.get("properties");
				for(Object key : properties.keySet()){
					String field = key.toString();
					FieldType fType = getFieldType(schemaName,properties.get(key));
					dbCollection.addProperty(field, fType);
				}
			}
			reading.remove(schemaName);
			return dbCollection;
		}
		return null;
	}
	/**
	 * Modules are scanned in listFiles order, which is unspecified, and the first module directory
	 * holding the schema for any provider wins.
	 */
	protected ClientDBCollection parseUniModuleSchema(String schemaName) throws Exception {
		String uniModulesPath = this.project.getUniModulesDir();
		File uniModules = this.project.getFile(uniModulesPath);
		if(uniModules.exists() && uniModules.isDirectory()){
			for(File module: uniModules.listFiles()){
				if(module.isDirectory()){//for each module
					String moduleName = module.getName();
					String[] providers = this.project.getUniCloudProviders();
					for(String provider : providers){
						String moduleDatabasePath = this.project.getUniModuleDatabase(moduleName,provider);
						File schemaFile = this.project.getFile(moduleDatabasePath+"/"+schemaName+".schema.json");
						if(schemaFile.exists()){
							return getCollection(schemaName, schemaFile);
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Turns one schema property object into a FieldType, and anything that is not a map gives
	 * null, which getFields skips. Nested properties recurse with the same collection name, so
	 * child fields report the outer collection as their owner.
	 */
	public FieldType getFieldType(String collection, Object object) throws Exception {
		System.out.println(object);
		if(object instanceof Map){
			Map<?,?> fieldInfo = (Map<?,?>)object;
			FieldType field = new FieldType();
			if(fieldInfo.containsKey("description")){
				field.desc = fieldInfo.get("description").toString();
			}
			if(fieldInfo.containsKey("bsonType")){
				field.typeName = fieldInfo.get("bsonType").toString();
			}
			if(fieldInfo.containsKey("enum")){
				// Gson turns JSON arrays into lists whose numbers are Doubles. Copying those into
				// a String array throws, and the catch leaves enums null.
				try{
					@SuppressWarnings("unchecked")
					List<String> ems = (List<String>)(fieldInfo.get("enum"));
					field.enums = ems.toArray(new String[]{});
				}catch(Exception e){}
			}
			if(fieldInfo.containsKey("foreignKey")){// 整个被引用的 collection 作为该字段的 refCollection
				String foreignKey = fieldInfo.get("foreignKey").toString();//opendb-technique.enterprise_id
				if(StringUtil.isNotEmpty(foreignKey)){
					// The collection name is the text before the first dot, e.g. "users.id" gives
					// "users".
					String foreignSchema = foreignKey.split("\\.")[0];
					// The reading check stops mutual foreign keys between schemas from looping. A
					// collection not being read is parsed fresh, and the result is null if no
					// schema file exists.
					field.refCollection = reading.containsKey(foreignSchema) ? reading.get(foreignSchema) : parseSchema(foreignSchema);
				}
			}
			if(fieldInfo.containsKey("properties")){
				field.children = new HashMap<String,FieldType>();
				Map<?,?> properties = (Map<?,?>)fieldInfo.get("properties");
				for(Object key : properties.keySet()){
					String childfield = key.toString();
					FieldType fType = getFieldType(collection, properties.get(key));
					field.children.put(childfield, fType);
				}
			}
			field.owningCollection = collection;
			return field;
		}
		return null;
	}
	
	/**
	 * Parses "let <vslots>=__clientDBSlots__" so the slot text is read as an object destructuring
	 * pattern, then maps each bound local name to a default node. A shorthand binding is keyed by
	 * its own name. A renamed binding like "data: rows" is stored under "rows" but takes its
	 * default from "data". Any exception is printed, and the entries collected so far are
	 * returned.
	 */
	public Map<String, JSNode> computeVSlotDefaults(){
		Map<String, JSNode> result = new HashMap<String, JSNode>();
		JSParseState parseState = new JSParseState("let "+this.vslots+"=__clientDBSlots__");
		parseState.setNeedSleep(false);
		try {
			
			// 这些是运行时定义的变量
			Map<String,String> vslotVars = new HashMap<String, String>();
			vslotVars.put("error", "new Error()");//error
			vslotVars.put("loading", "loading = true");//loading
			vslotVars.put("options", "new Object()");//options
			vslotVars.put("pagination", "new Object()");//pagination
			IParseRootNode rootNode = ParserPoolFactory.parse(ParserPoolFactory.JS, parseState).getRootNode();
			if(rootNode != null  && rootNode instanceof JSParseRootNode){
				JSParseRootNode jsRoot = (JSParseRootNode)rootNode;
				IParseNode firstNode = jsRoot.getFirstChild();
				// Only the first statement is inspected, which is the let built above.
				if(firstNode instanceof JSVarNode){
					JSVarNode varNode = (JSVarNode)firstNode;
					IParseNode[] declarNodes = varNode.getDeclarations();
					if(declarNodes != null){
						for(IParseNode declarNode : declarNodes){
							if(declarNode instanceof JSDeclarationNode){
								JSDeclarationNode node = (JSDeclarationNode)declarNode;
								IParseNode identifier = node.getIdentifier();
								if(identifier instanceof JSObjectPatternNode){
									JSObjectPatternNode objPattern = (JSObjectPatternNode)identifier;
									for(IParseNode prop : objPattern){
										if(prop instanceof JSBindingPropertyValueNode){
											JSBindingPropertyValueNode bindingPropNode = (JSBindingPropertyValueNode)prop;
											IParseNode exprNode = bindingPropNode.getExpr();
											if(exprNode instanceof JSIdentifierNode){// data,loading,error
												JSIdentifierNode id = (JSIdentifierNode)exprNode;
												String idName = id.getText();
												if("data".equals(idName)){
													result.put(idName, ParseUtil.toJSNode("data = "+getDataStruct()));
												}else{
													result.put(idName, ParseUtil.toJSNode(vslotVars.get(idName)));
												}
											} else if(exprNode instanceof JSNameValuePairNode){ // data:new_data,loading:new_loading,error:new_error
												JSNameValuePairNode pairNode = (JSNameValuePairNode)exprNode;
												IParseNode newVarNode = pairNode.getValue();
												IParseNode oldVarNode = pairNode.getName();
												if(oldVarNode instanceof JSIdentifierNode
														&& newVarNode instanceof JSIdentifierNode){
													String oldVarName = oldVarNode.getText();
													String newVarName = newVarNode.getText();
													if("data".equals(oldVarName)){
														result.put(newVarName, ParseUtil.toJSNode("data = "+getDataStruct()));
													}else{
														result.put(newVarName, ParseUtil.toJSNode(vslotVars.get(oldVarName)));
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Walks fieldPath segment by segment from the merged top-level fields. A segment naming a
	 * field with a refCollection switches to that collection's fields, and any other segment
	 * leaves the current map unchanged. So "enterprise_id/" moves into the referenced collection,
	 * while "name/" still lists the top-level fields. A final "as" entry is always appended unless
	 * there are no collections.
	 */
	public List<PropertyElement> getFields(String fieldPath){
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		if(CollectionsUtil.isEmpty(collections)){
			return result;
		}
		String[] paths = fieldPath.split("/");
		if(paths != null){
			Map<String, FieldType> properties = computeFields();
			for(String path : paths){
				// Empty segments come from leading, trailing or doubled slashes.
				if(StringUtil.isEmpty(path)){
					continue;
				}
				FieldType field = properties.get(path);
				if(field != null && field.refCollection != null){
					properties = field.refCollection.getProperties();
				}
			}
			for(Map.Entry<String, FieldType> entry : properties.entrySet()){
				if(entry.getValue() == null){
					continue;
				}
				PropertyElement property = new PropertyElement();
				property.setName(entry.getKey());
				// Packs desc and the owning collection into one string, joined by "|||".
				String description = entry.getValue().desc+
						"|||"+entry.getValue().owningCollection;
				property.setDescription(description);
				property.addType(entry.getValue().typeName);
				property.setOwningType(entry.getValue().owningCollection);
				result.add(property);
			}
			PropertyElement asProperty = new PropertyElement();
			asProperty.setName("as");
			result.add(asProperty);
		}
		return result;
	}

	/**
	 * Merges the top-level fields of every named collection. When two collections share a field
	 * name, the later one in the list replaces the earlier entry. A collection whose schema is
	 * missing or fails to load is skipped, and collections must be non-null here.
	 */
	public Map<String, FieldType> computeFields(){
		Map<String, FieldType> properties = new HashMap<String, FieldType>();
		for(String collec : collections){//['opendb-technique', 'opendb-news']
			try {
				ClientDBCollection db = parseSchema(collec.trim());
				if(db == null){
					continue;
				}
				properties.putAll(db.getProperties());//data from all db collection
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
