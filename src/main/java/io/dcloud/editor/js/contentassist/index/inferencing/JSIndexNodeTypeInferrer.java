/*
 * Infers JavaScript type names for AST nodes as plain strings, collecting each distinct non-empty
 * name in an ordered per-instance list as nodes are visited. A sub-expression is typed by creating
 * a fresh inferrer through createNodeTypeInferrer with the same project, document and query
 * helper, visiting the node, and merging that inferrer's list back through addType. Identifiers
 * and property accesses resolve through symbol inference, per-scope caches and index queries for
 * globals and type members. Functions add "Function" plus a Function<...> name built from their
 * return types, and imports add module ".exports" names. Nothing shown clears the list, so
 * successive visits on one instance accumulate types.
 */
package io.dcloud.editor.js.contentassist.index.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.JSTypeConstants;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSymbolTypeInferrer;
import io.dcloud.editor.js.inferencing.JSTypeMapper;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSEmptyNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSGroupNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.model.FunctionType;
import io.dcloud.editor.js.sdoc.model.ParamTag;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.index.core.IndexManager;
import io.dcloud.index.core.IndexUrisJob;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Path;

public class JSIndexNodeTypeInferrer extends JSNodeTypeInferrer<String> {

	/**
	 * Ordered and duplicate-free, because addType is the only path shown that fills it; the
	 * initial capacity of 5 is only a sizing hint.
	 */
	protected List<String> _types;

	public JSIndexNodeTypeInferrer(JSScope globalScope, Project project,
			TextDocument document) {
		// The query helper comes from the project for this document, so lookups are scoped to that
		// document.
		this(globalScope, project, document, project.getJSIndexQueryHelper(document));
	}

	public JSIndexNodeTypeInferrer(JSScope globalScope, Project project,
			TextDocument document, JSNode node) {
		// Delegates to the three-argument constructor, which obtains the query helper from the
		// project.
		this(globalScope, project, document);
	}

	public JSIndexNodeTypeInferrer(JSScope globalScope, Project project,
			TextDocument document, JSIndexQueryHelper queryHelper) {
		super(globalScope, project, document, queryHelper);

		_types = new ArrayList<String>(5);
	}

	@Override
	protected void addParameterTypes(JSIdentifierNode node) {
        IParseNode parent = node.getParent();
		IParseNode grandparent = (parent != null) ? parent.getParent() : null;
        if (grandparent != null && grandparent.getNodeType() == JSNodeTypes.FUNCTION) {
            JSNode  functionNode = (JSNode)grandparent;
			DocumentationBlock docs = functionNode.getDocumentation();
			if (docs != null) {
				String name = node.getText();
                int index = node.getIndex();

				List<Tag> params = docs.getTags(TagType.PARAM);
				if (params != null && index < params.size()) {
					// The cast assumes every tag returned for TagType.PARAM is a ParamTag.
					ParamTag param = (ParamTag) params.get(index);
					if (name.equals(param.getName())) {
						for (Type parameterType : param.getTypes()) {
							String type = parameterType.getName(); 
							type = JSTypeMapper.getInstance().getMappedType(type);
							addType(type);
						}
					}
				}
			}else{

                // no jsdoc for the param, so infer it from the closure's invocation arguments
                IParseNode greatGrandparent = grandparent.getParent();
                // Without documentation, only a function wrapped in parentheses is handled, so its
                // parameters can be typed from the arguments of the call that follows.
                if( greatGrandparent != null && greatGrandparent.getNodeType() == JSNodeTypes.GROUP ){
                    // (function(arg1){}) this case
                    JSGroupNode gnode = (JSGroupNode)greatGrandparent;
                    processClosureArgument(gnode,node);
                }
            }
		}
	}

    /**
     * Infers a closure param type from the matching argument of the invocation.
     * @param node
     * @param identifierNode
     */
	protected void processClosureArgument(JSGroupNode node,JSIdentifierNode identifierNode){
        if( node == null){
            return;
        }
        if( node.getParent() instanceof JSInvokeNode) {
            JSInvokeNode ivkNode = (JSInvokeNode)node.getParent();
            IParseNode parseArgs = ivkNode.getArguments();
            int paramIndex = identifierNode.getParent().getChildIndex(identifierNode);
            if(parseArgs.getChildCount() > paramIndex ){
                // this argument close param
                IParseNode targetArgs = parseArgs.getChild(paramIndex);
                if( targetArgs != null ){
                    addTypes(targetArgs);
                }
            }
        }
    }

	@Override
	protected void addType(String typeName) {
		// Skips null, empty and already-present names, so the first occurrence fixes the order.
		if (StringUtil.isNotEmpty(typeName) && !_types.contains(typeName)) {
            _types.add(typeName);
		}
	}

	@Override
	protected void addTypes(IParseNode node) {
		// Visits with this instance rather than a fresh one, so the node's types go straight into
		// this list; anything that is not a JSNode is ignored.
		if (node instanceof JSNode ) {
			JSNode activeNode = (JSNode) node;
			activeNode.accept(this);
		}
	}

	@Override
	protected void addTypes(List<String> types) {
		if (!CollectionsUtil.isEmpty(types)) {
			for (String type : types) {
				addType(type);
			}
		}
	}

	@Override
	public List<String> getTypes() {
		return _types;
	}

	@Override
	public List<String> getTypeNames(IParseNode activeNode) {
		return getTypeNames(activeNode, _scope);
	}

	/**
	 * A fresh inferrer keeps the sub-expression's types out of this instance's list until the
	 * caller chooses which of them to add. Nodes that are not JSNodes yield an empty, immutable
	 * list.
	 */
	public List<String> getTypeNames(IParseNode activeNode, JSScope symbolTable) {
		if (activeNode instanceof JSNode) {
			JSNodeTypeInferrer<String> walker = createNodeTypeInferrer(symbolTable, getProject(), getDocument(),_queryHelper);
			walker.visit((JSNode) activeNode);

			return walker.getTypes();
		}
		return Collections.emptyList();
	}

	@Override
	public String getGenericArrayType(String type) {
		return JSTypeUtil.createGenericArrayType(type);
	}

	@Override
	public void visit(JSConstructNode node) {
		// For new Foo() or new a.b.C(), the callee's source text is taken directly as the type
		// name. For any other callee its types are inferred: a Class<X> name contributes X, a
		// Function<...> name contributes its return type names, and other names are dropped.
		IParseNode exprNode = node.getExpression();
		switch (exprNode.getNodeType()) {
		case JSNodeTypes.IDENTIFIER:
		case JSNodeTypes.GET_PROPERTY:
			addType(exprNode.getText());
			break;
		default:
			List<String> typeNames = getTypeNames(exprNode);
			for (String typeName : typeNames) {
				if (typeName.startsWith("Class<")) {
					addType(JSTypeUtil.getClassType(typeName));
				} else if (typeName.startsWith("Function<")) {
					addTypes(JSTypeUtil.getFunctionSignatureReturnTypeNames(typeName));
				}
			}
		}
	}

	@Override
	public void visit(JSThisNode node) {
		// Gives the enclosing function's name as the type of this. For an anonymous function, or
		// code outside any function, it gives Window.
		JSFunctionNode funcNode = ParseUtil.getContainerFunction(node);
		if (funcNode != null) {
			IParseNode funcNameNode = funcNode.getName();
			if (funcNameNode != null && !(funcNameNode instanceof JSEmptyNode)) {
				addType(funcNameNode.getText());
			} else {
				addType("Window");
			}
		} else {
			addType("Window");
		}
	}
	
	@Override
	public void visit(JSArrowFunctionNode node) {
		// Arrow functions contribute only "Function"; their return statements are not examined.
		addType("Function");
	}

	@Override
	public void visit(JSFunctionNode node) {
		// Return expressions are typed in the scope active at the start of the body. When at least
		// one return yields types, a Function<...> name built from all of them is added after
		// "Function".
		addType("Function");
		// TODO What about nested functions? Are those scopes shared?
		JSScope scope = this.getActiveScope(node.getBody().getStartingOffset());

		List<String> returnTypes = new ArrayList<String>();
		for (JSReturnNode returnValue : node.getReturnNodes()) {
			IParseNode expression = returnValue.getExpression();
			// return; case is parsed to an empty return node so getExpression
			// returned node isn't
			// null below
			if (!expression.isEmpty()) {
				// Each return expression is typed with a fresh inferrer, so its types reach this
				// list only inside the combined function type.
				List<String> types = getTypeNames(expression, scope);
				if (CollectionsUtil.isEmpty(types)) {
					continue;
				}
				for (String type : types) {
					returnTypes.add(type);
				}
			}
		}
		if (!CollectionsUtil.isEmpty(returnTypes)) {
			// set the function return type(s)
			addType(JSTypeUtil.toFunctionType(returnTypes));
		}
	}

	@Override
	public void visit(JSGetElementNode node) {
		// For a[i], each type of a contributes its element type. When getArrayElementType returns
		// null for a type, "Object" is added instead, so a non-array left side still yields a
		// type.
		IParseNode lhs = node.getLeftHandSide();
		if (lhs instanceof JSNode) {
			for (String typeName : getTypeNames(lhs)) {
				String typeString = JSTypeUtil.getArrayElementType(typeName);
				if (typeString != null) {
					addType(typeString);
				} else {
					addType("Object");
				}
			}
		}
	}

	@Override
	public void visit(JSGetPropertyNode node) {
		// Each type of the left-hand side is mapped through JSTypeMapper, then the index is
		// queried for members of that type named by the right-hand side's text. processProperties
		// runs once per type; an empty collection adds nothing.
		IParseNode lhs = node.getLeftHandSide();
		if (lhs instanceof JSNode) {
			IParseNode rhs = node.getRightHandSide();
			String memberName = rhs.getText();

			List<String> types = getTypeNames(lhs);
			if (!CollectionsUtil.isEmpty(types)) {
				Collection<PropertyElement> properties;
				for (String type : types) {
					properties = new ArrayList<PropertyElement>();
					if (StringUtil.isNotEmpty(type)) {
					    String typeName = JSTypeMapper.getInstance().getMappedType(type);

                        // $. or jQuery.
                        if(JSTypeConstants.FUNCTION_JQUERY.equals(typeName) && lhs instanceof JSIdentifierNode && ( "$".equals(lhs.getText()) || "jQuery".equals(lhs.getText()))){
                            typeName = JSTypeConstants.CLASS_JQUERY;
                        }

						properties.addAll(_queryHelper.getTypeMembers(getIndex(), typeName, memberName));
					}
                    processProperties(node,memberName,properties);
				}
			}
		}
	}

    /**
     * A matched function contributes "Function" when it has no return types, and otherwise a
     * Function<...> name built from them. Any other property contributes its declared type names.
     */
    protected void processProperties(JSGetPropertyNode node, String memberName, Collection<PropertyElement> properties){
        if (!CollectionsUtil.isEmpty(properties)) {
            for (PropertyElement property : properties) {
                if (property instanceof FunctionElement) {
                    FunctionElement function = (FunctionElement) property;
                    if (CollectionsUtil.isEmpty(function.getReturnTypeNames())) {
                        addType("Function");
                    } else {
                        addType(JSTypeUtil.toFunctionType(function.getReturnTypeNames()));
                    }
                } else {
                    addTypes(property.getTypeNames());
                }
            }
        }
    }

	@Override
	public void visit(JSImportDeclarationNode node) {
		// We fake the import types here to include the sdoc symbols that include module name in
		JSNode from = node.getFromNode();
        // Only handles a from clause whose first child is a string literal; other import forms add
        // nothing.
        if( from instanceof JSFromClauseNode ){
            JSFromClauseNode fromNode = (JSFromClauseNode)from;
            IParseNode value = fromNode.getFirstChild();
            if (value instanceof JSStringNode) {
                JSStringNode importModuleNode = (JSStringNode) value;
                String importModule = importModuleNode.getString();

                // TODO should we support *Loader.js files here too?
                // try to find corresponding node_module and its xx.d.ts file and then we know if it's real type of exports
                if ("vue".equals(importModule.toLowerCase()))
                {
                    addType("Vue");
                    
                    return;
                } 

                // When node_modules/<module> has a declaration file that the index holds no types
                // for yet, a background job is scheduled to index it, with node_modules filtering
                // turned off. The job is not awaited, so this call cannot use its results.
                File file = getProject().getFile("node_modules/"+importModule);
                if( file.exists() && file.isDirectory() ){
                    String dtsFile = IndexManager.instance().getDtsFile(file);
                    if( dtsFile != null){
                        URI fileuri = new File(dtsFile).toURI();
                        List<TypeElement> typeElements = _queryHelper.getTypes(getIndex(), fileuri);
                        if( typeElements.isEmpty() ){
                            //build index submit to index file.
                            Set<URI> fileUris = new HashSet<>();
                            fileUris.add(fileuri);
                            IndexUrisJob nestedJob = new IndexUrisJob(getProject().getURI(), fileUris);
                            nestedJob.setFilterNodeModules(false);
                            nestedJob.schedule();
                        }
                    }
                }

                // The specifier is resolved against the document's URI and made relative to the
                // project index. With the extension stripped, a relative path lib/util.js adds
                // lib/util.exports and lib/util/index.exports.
                URI resolved = getDocument().getURI().resolve(importModule);
                URI relative = getProject().getIndex().getRelativeDocumentPath(resolved);
                // Now strip off the extension and append '.exports' "module type"
                String module = Path.fromPortableString(relative.getPath()).removeFileExtension().toPortableString();
                addType(module + ".exports");
                // also add the /index case so our user also gets index.js as a module with other modules that behave in the same way.
                addType(module + "/index.exports");
            }
        }
	}

	/**
	 * A name known to the scope is typed from its documentation if it is a parameter, and
	 * otherwise from the symbol inferrer, falling back to an index query for globals. The name
	 * window outside the scope gives Window. Any other name uses the local scope's cache, then the
	 * globals query.
	 */
	@Override
	public void visit(JSIdentifierNode node) {
		String name = node.getText();
		Collection<PropertyElement> properties = null;

		// The scope check comes first, so a local symbol named window shadows the Window case.
		if (_scope != null && _scope.hasSymbol(name)) {
			// if this identifier node is a parameter of a function, try sdoc to
			// get the parameter type first
            IParseNode parent = node.getParent();
			if (parent != null && parent.getNodeType() == JSNodeTypes.PARAMETERS) {
				addParameterTypes(node);
			} else {
				// The cast holds because createSymbolTypeInferrer in this class returns a
				// JSIndexSymbolTypeInferrer; an override must keep returning that type.
				JSIndexSymbolTypeInferrer symbolInferrer = (JSIndexSymbolTypeInferrer) createSymbolTypeInferrer(
						_scope, getProject(), getDocument());
				PropertyElement property = symbolInferrer
						.getSymbolPropertyElement(name);

				if (property == null) {
					// Okay try to query the index for a global with this name...
					// TODO Do we need to grab the memo for speed sake?
					properties = _queryHelper.getGlobals(getIndex(), getProject(), getFileName(), name);
				} else {
					properties = new ArrayList<PropertyElement>();
					properties.add(property);
				}
			}
		} else if ("window".equals(name)) {
			// Take window in this case.
			addType("Window");
		} else {
			JSScope localScope = ParseUtil.getScopeAtOffset(node,
					node.getStartingOffset());

			// The cache is keyed by name within the scope. Only a non-empty index result is
			// stored, so later lookups of the same name in that scope reuse the first non-empty
			// result.
			if (localScope != null && !CollectionsUtil.isEmpty( localScope.getCachedProperty(name))) {
				properties = localScope.getCachedProperty(name);
			} else {
				properties = _queryHelper.getGlobals(getIndex(), getProject(), getFileName(), name);

				if (localScope != null && !CollectionsUtil.isEmpty( properties)) {
					localScope.addCachedProperty(name,properties);
				}
			}
		}
		// On the parameter path properties stays null, so only the documented or argument types
		// added there apply.
		if (properties != null) {
			for (PropertyElement property : properties) {
				// Functions contribute "Function" followed by every type in their signature.
				if (property instanceof FunctionElement) {
					addType("Function");

					FunctionElement function = (FunctionElement) property;
					for (String type : function.getSignatureTypes()) {
						addType(type);
					}
				} else {
					addTypes(property.getTypeNames());
				}
			}
		}
	}

	@Override
	protected String getFileName() {
		return getDocument().getFileName();
	}

	/**
	 * For each callee type that JSTypeUtil.getFunction parses into function types, the declared
	 * return type names are added. An exception for one type is logged and the loop moves on to
	 * the next type.
	 */
	@Override
	public void visit(JSInvokeNode node) {
		IParseNode child = node.getExpression();
		if (child instanceof JSNode) {
			List<String> types = getTypeNames(child);
			if( !CollectionsUtil.isEmpty(types) ){
                for(String typeName : types ){
                    try{
                        List<Type> rTypes = JSTypeUtil.getFunction(typeName);
                        if( CollectionsUtil.isNotEmpty( rTypes ) ){
                            for( Type rType: rTypes ){
                                if( rType instanceof FunctionType ){
                                    FunctionType funcType = (FunctionType)rType;

                                    if(  !CollectionsUtil.isEmpty(funcType.getReturnTypes())  ){
                                        for( Type rtnType : funcType.getReturnTypes()){
                                            addType(rtnType.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }catch(Exception ex){
                        IdeLog.logError(null,ex);
                    }
                }
            }else {
                // When the callee has no types, "Object" is added only if the call is the second
                // child of an assignment, or the call sits under a property access.
                IParseNode parent = node.getParent();
                if (parent != null) {
                    switch (parent.getNodeType())
                    {
                    case JSNodeTypes.ASSIGN:
                        if (node.getIndex() == 1)
                        {
                            addType("Object");
                        }
                        break;
                    case JSNodeTypes.GET_PROPERTY:
                        addType("Object");
                        break;
                    default:
                        break;
                    }
                }
            }
		}
	}

	@Override
	public void visit(JSObjectNode node) {
		// Every object literal is typed as "ObjectLiteral", whatever its members.
		addType("ObjectLiteral");
	}

	@Override
	public List<String> getArgumentTypes(JSInvokeNode ivkNode, int index, JSScope scope) {
		// This inferrer gives no argument types for any call or index.
		return Collections.emptyList();
	}

    @Override
    public List<String> getTypeNames() {
        return CollectionsUtil.getListValue(_types);
    }

    @Override
    public List<String> getTypes(IParseNode activeNode, JSScope symbolTable) {
        if (activeNode instanceof JSNode) {
            JSNodeTypeInferrer<String> walker = createNodeTypeInferrer(symbolTable, getProject(), getDocument(),_queryHelper);
            walker.visit((JSNode) activeNode);

            return walker.getTypes();
        }
        return Collections.emptyList();
    }

	@Override
	protected JSNodeTypeInferrer<String> createNodeTypeInferrer(
			JSScope globalScope, Project project, TextDocument document,
			JSIndexQueryHelper queryHelper) {
		// Sub-expressions are typed by this same class, so they use the same index-based rules.
		return new JSIndexNodeTypeInferrer(globalScope, project, document, queryHelper);
	}

	@Override
	protected String getGenericType(String typeName) {
		// Types are already plain strings, so generic and type names pass through unchanged.
		return typeName;
	}

	@Override
	protected String getTypeName(String type) {
		return type;
	}

	@Override
	protected JSSymbolTypeInferrer<String> createSymbolTypeInferrer(JSScope localScope, Project project, TextDocument document) {
		// visit(JSIdentifierNode) casts the result to this class to reach
		// getSymbolPropertyElement.
		return new JSIndexSymbolTypeInferrer(localScope, project, document);
	}

	@Override
	public Collection<String> getFunctionTypes(JSInvokeNode iNode, JSScope scope) {
		// Every invocation is reported as "Function", regardless of its node or scope.
		return Arrays.asList(new String[]{"Function"});
	}

}
