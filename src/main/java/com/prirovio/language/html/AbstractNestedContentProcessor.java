/*
 * Offers code completion inside Vue-style template expressions embedded in HTML, both `{{ }}`
 * interpolations in the "__html_template" partition and attribute values such as the for
 * directive. Both entry points, computeCompletions and computeAttrubuteValues, narrow the text to
 * a bare expression plus its document start offset and pass it to computeTemplateExpr. That method
 * parses the expression through VuePage and fills the global scope with the Vue instance's members
 * and the enclosing for-block parameters. It then hands the prepared AST to an anonymous
 * JSContentProcessor. init must run first, because most methods read the project and document it
 * stores.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Completion;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSContentProcessor;
import com.prirovio.language.js.JSVueForNode;
import com.prirovio.language.js.LocationInfo;
import com.prirovio.language.js.strategy.AddIndexPropertyElementStrategy;
import com.prirovio.language.js.strategy.AddPropertyStrategy;
import com.prirovio.language.js.strategy.AddSymbolInScopeStrategy;
import com.prirovio.language.js.strategy.IStrategy;

import io.dcloud.editor.common.CommonUtil;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSObjectPropertiesCollector;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;

/**
 * Subclasses can override the hooks getForDirectiveName, isValidActivateChars, getVuePage,
 * getTemplateLocation and registerGlobalSymbol to change how expressions are located and which
 * symbols are in scope.
 */
public abstract class AbstractNestedContentProcessor implements INestedContentProcessor {

    /**
     * Both fields stay null until init is called, and getDocument and getProject simply return
     * them.
     */
    private Project fProject;
    private TextDocument fDocument;

    @Override
    public void init(Project project, TextDocument document) {
        this.fProject = project;
        this.fDocument = document;
    }

    protected TextDocument getDocument() {
        return fDocument;
    }

    protected Project getProject() {
        return fProject;
    }

    protected IDocument getJFaceDocument() {
        return getDocument().asJFaceDocument();
    }

    @Override
    public boolean hasAttrubute(String elementName, String attributeName, IRange range) {
        if (getForDirectiveName().equals(attributeName)) return true;

        String attrText = getDocument().get(range.getStartingOffset(), range.getLength());
        if (StringUtil.isNotEmpty(attrText) && attrText.trim().startsWith("{{") && attrText.trim().endsWith("}}")) return true;

        return false;
    }

    /**
     * The same name drives attribute matching (exact in hasAttrubute, case-insensitive in
     * computeAttrubuteValues) and the lookup of enclosing for blocks.
     */
    protected String getForDirectiveName() {
        return "v-for";
    }

    protected boolean isValidActivateChars(char activeChar) {
        // Completion in attribute values is suppressed after whitespace, ':' or '&'.
        return !Character.isWhitespace(activeChar) && activeChar != ':' && activeChar != '&';
    }


    @Override
    public ITypedRegion matches(Project project, IDocument document, Options option) {
        try {
            int offset = option.offset;
            ITypedRegion region = document.getPartition(offset);
            if (region == null || !"__html_template".equals(region.getType())) return null;
            return region;
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region,
            Options option) {
        try {
            // The region normally comes from matches, but the type is checked again so that any
            // other region yields an empty array rather than a parse.
            if (!"__html_template".equals(region.getType())) return new ICompletionProposal[0];
            return computeTemplateExpr(document, option.offset, region);

        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return new ICompletionProposal[0];
    }

    protected ICompletionProposal[] computeTemplateExpr(IDocument document, int offset, ITypedRegion region)
            throws BadLocationException {
        // The delimiters are stripped only when the region both starts with `{{` and ends with
        // `}}`. startingOffset maps expression index 0 back to the document: a region at offset
        // 100 holding "{{ a.b }}" gives " a.b " starting at 102.
        List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
        String templateStr = document.get(region.getOffset(), region.getLength());
        if (StringUtil.isNotEmpty(templateStr) && templateStr.startsWith("{{") && templateStr.endsWith("}}")) {
            String template_expr = templateStr.substring(2, templateStr.length() - 2);
            int startingOffset = region.getOffset() + 2;
            computeTemplateExpr(document, offset, result, template_expr, startingOffset);
        }
        return result.toArray(new ICompletionProposal[0]);
    }

    /**
     * The first node found for a parameter name wins because existing keys are never overwritten,
     * so the order of forNodes decides shadowing. Null nodes and nodes without parameters are
     * skipped.
     */
    protected void addForBlockVars(Map<String, JSNode> datas, List<JSVueForNode> forNodes) {
        for (JSVueForNode node : forNodes) {
            if (node != null && node.getParams() != null) {
                for (IParseNode param : node.getParams()) {
                    if (!datas.containsKey(param.getText())) {
                        datas.put(param.getText(), (JSNode) param);
                    }
                }
            }
        }
    }

    LocationInfo getTemplateLocation(String template_expr, int offset, int startingOffset) {
        return VuePage.parseTemplateExpr(template_expr, offset, startingOffset);
    }

    /**
     * The result collection is only added to, so callers can pass a set to drop duplicate
     * proposals.
     */
    protected void computeTemplateExpr(IDocument document, int offset, Collection<ICompletionProposal> result,
            String template_expr, int startingOffset) {
        try {
            // 使用vue page去parse
            LocationInfo info = getTemplateLocation(template_expr, offset, startingOffset);
            // Returns silently when the expression could not be parsed or no node sits at the
            // caret, leaving the result unchanged.
            if (info == null || info.ast == null || info.activeNode == null) return;
            JSScope globalScope = info.ast.getGlobals();
            // The scope range is widened to the whole document length so the symbols added below
            // count as covering the caret's document offset.
            globalScope.setRange(new Range(0, document.getLength()));

            // getVuePage parses the page again on every completion request.
            VuePage page = getVuePage();
            VueInstance vue = page.getVueInstance(offset);
            page.setActiveOffset(offset);

            registerGlobalSymbol(globalScope, vue);


            // Each for block found at the caret is handled in turn. Its parameters go into the
            // global scope, and its own virtual module, when present, is nested under it.
            List<JSVueForNode> forNodes = page.getForBlockNodes(getForDirectiveName(), offset);
            for (JSVueForNode forNode : forNodes) {

                // Copies the outer globals into the block's virtual module before nesting that
                // module, so names the block defines itself keep their values.
                if (forNode.getParent() instanceof JSParseRootNode) {
                    // 处理for模块的变量
                    JSParseRootNode forRootNode = (JSParseRootNode) forNode.getParent();

                    // 将虚拟模块的上一级的vue变量添加到for模块里，但如果for模块里有与之同名，不会替换掉
                    List<String> names = globalScope.getSymbolNames();
                    for (String name : names) {
                        JSPropertyCollection property = globalScope.getSymbol(name);
                        if (property != null) {
                            for (JSNode value : property.getValues()) {
                                // 下面这个方法也不会替换掉掉for模块的变量
                                forRootNode.getGlobals().addSymbol(name, value);
                            }
                        }
                    }

                    // 添加虚拟模块的变量,只有自己有效
                    globalScope.addScope(forRootNode.getGlobals());
                }
                // 将for局部变量添加到global里
                JSParametersNode params = forNode.getParams();
                // Only plain identifier parameters are added; for `(item, index)` both names are
                // added, while any other parameter node is ignored.
                if (params != null) for (IParseNode child : params) {
                    if (child instanceof JSIdentifierNode) globalScope.addSymbol(child.getText(), (JSNode) child);
                }
            }

            // Overrides the AST and location lookups to return the already prepared parse, so the
            // JS processor works on the scope built above instead of parsing the document again.
            JSContentProcessor jsProcessor = new JSContentProcessor() {
                @Override
                protected JSParseRootNode getAst(TextDocument textDocument, int startOffset, int length) {
                    return info.ast;
                }

                @Override
                public LocationInfo getLocation(JSParseRootNode ast, int offset) {
                    return info;
                }

                @Override
                protected void addVariableStrategies(List<IStrategy> strategies) {
                    // Variable completions come from scope symbols and the indexed members of
                    // "Vue"; property completions after a dot use AddPropertyStrategy.
                    strategies.add(new AddSymbolInScopeStrategy(true));
                    strategies.add(new AddIndexPropertyElementStrategy("Vue"));
                }

                @Override
                protected void addGetPropertyStrategies(List<IStrategy> strategies) {
                    strategies.add(new AddPropertyStrategy(false));
                }
            };
            jsProcessor.init(getDocument(), getProject());

            Options option = new Options();
            option.offset = offset;
            option.autoActivated = false;
            // The completion range is the span of the parsed expression's AST, not the whole
            // document.
            option.range_start = info.ast.getStart();
            option.range_length = info.ast.getLength();

            result.addAll(Arrays.asList(jsProcessor.computeCompletions(option)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected VuePage getVuePage() {
        return VuePage.parse(getProject(), getDocument());
    }

    /**
     * Adds methods, data, computed attributes, properties and setup values, in that order. A name
     * present in several groups is passed to addSymbol once per group.
     */
    protected void registerGlobalSymbol(JSScope globalScope, VueInstance vue) {
        // 插入vue的主语句块的变量
        for (Map.Entry<String, JSNode> method : vue.getMethods().entrySet())
            globalScope.addSymbol(method.getKey(), method.getValue());

        for (Map.Entry<String, JSNode> method : vue.getDatas().entrySet())
            globalScope.addSymbol(method.getKey(), method.getValue());

        for (Map.Entry<String, JSNode> method : vue.getComputeAttrs().entrySet())
            globalScope.addSymbol(method.getKey(), method.getValue());

        for (Map.Entry<String, JSNode> method : vue.getProperties().entrySet())
            globalScope.addSymbol(method.getKey(), method.getValue());

        for (Map.Entry<String, JSNode> method : vue.getSetupValues().entrySet())
            globalScope.addSymbol(method.getKey(), method.getValue());
    }

    /**
     * Looks up the members of the named type in the project index. Each member becomes an
     * ATTRIBUTE completion, or a FUNCTION completion if it is a function; constructors are
     * skipped.
     */
    protected void addType(Collection<ICompletionProposal> result, String typeName) {
        JSIndexQueryHelper indexHelper = getProject().getJSIndexQueryHelper(getDocument());
        Collection<PropertyElement> properties = indexHelper.getTypeMembers(getProject().getIndex(), typeName);
        for (PropertyElement prop : properties) {
            Completion completion =
                    Completion.create(Completion.Type.ATTRIBUTE, prop.getName(), prop.getDescription(), "", -1, -1);
            if (prop instanceof FunctionElement) {
                FunctionElement func = (FunctionElement) prop;
                if (func.isConstructor()) continue;
                completion.type = Completion.Type.FUNCTION;
            }
            result.add(completion);
        }
    }

    /**
     * Resolves a list expression to the AST node of its value, recursing on the left-hand side.
     * Identifiers are looked up first in the data object, then among for-block parameters. `a.b`
     * takes property b of a's resolved object. `a[i]` takes the first element of a's resolved
     * array as representative of all elements. It returns null whenever a step cannot be resolved.
     */
    protected JSNode getValueNode(JSNode listNode, JSObjectNode dataObjectNode, Map<String, JSNode> datas, VuePage page) {
        if (listNode instanceof JSIdentifierNode) {
            String varName = listNode.getText();

            // 到data里去找
            JSObjectPropertiesCollector datacollector = new JSObjectPropertiesCollector();
            datacollector.setCollectArrayType(true);
            dataObjectNode.accept(datacollector);
            Map<String, JSNode> datapropertiesNode = datacollector.getProperties();
            // A data property shadows a for-block parameter of the same name, since the data
            // lookup happens first.
            if (datapropertiesNode.containsKey(varName)) {
                return datapropertiesNode.get(varName);
            } else {
                // 如果是for模块
                if (datas == null) {
                    IParseNode forElNode = listNode.getParent();
                    while (forElNode != null && !(forElNode instanceof HTMLElementNode))
                        forElNode = forElNode.getParent();

                    // 先拿for模块里定义的属性，假设for列表属性定义在for模块里面
                    if (forElNode != null) {
                        datas = new HashMap<String, JSNode>();
                        try {
                            List<JSVueForNode> forNodes =
                                    page.getForBlockNodes(getForDirectiveName(), forElNode.getStartingOffset());

                            addForBlockVars(datas, forNodes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // for模块定义的属性
                if (datas != null && datas.containsKey(varName)) {
                    JSNode listVar = datas.get(varName);
                    // A name bound by a for block is resolved through the list it iterates over.
                    return getParamValue(page, dataObjectNode, listVar);
                }
            }
        } else if (listNode instanceof JSGetPropertyNode) {
            JSGetPropertyNode getNode = (JSGetPropertyNode) listNode;
            String propertyName = getNode.getRightHandSide().getText();

            // For `user.address`, `user` is resolved first. If it has no value node, the chain
            // stops here.
            JSNode valueNode = getValueNode(getNode.getLeftHandSide(), dataObjectNode, datas, page);
            if (valueNode == null) {
                return null;
            }

            JSObjectPropertiesCollector datacollector = new JSObjectPropertiesCollector();
            datacollector.setCollectArrayType(true);
            valueNode.accept(datacollector);
            Map<String, JSNode> datapropertiesNode = datacollector.getProperties();

            if (datapropertiesNode.containsKey(propertyName)) {
                return datapropertiesNode.get(propertyName);
            }
        } else if (listNode instanceof JSGetElementNode) {
            JSGetElementNode getNode = (JSGetElementNode) listNode;

            // For `list[0]` where list is `[{a: 1}]`, the left side resolves to the array and `{a:
            // 1}` is returned. The index itself is never evaluated.
            JSNode valueNode = getValueNode(getNode.getLeftHandSide(), dataObjectNode, datas, page);

            if (valueNode instanceof JSArrayNode) {
                JSArrayNode arrNode = (JSArrayNode) valueNode;
                if (arrNode.hasChildren()) {
                    return (JSNode) arrNode.getFirstChild();
                }
            }
        }
        return null;
    }

    /**
     * Only the first parameter of a for directive, the item, maps to list elements. For `(item,
     * index) in items` with items `[{name: ''}]`, item resolves to `{name: ''}` while index
     * returns null.
     */
    protected JSNode getParamValue(VuePage page, JSObjectNode dataObjectNode, JSNode varNode) {
        if (varNode.getParent() instanceof JSParametersNode) {
            JSParametersNode params = (JSParametersNode) varNode.getParent();
            if (params.getFirstChild() != varNode) return null; // 非for的第一个参数

            if (params.getParent() instanceof JSVueForNode) {
                JSVueForNode forNode = (JSVueForNode) params.getParent();
                if (forNode.getList() != null) {
                    // Passes null for the parameter map so an outer list is resolved through the
                    // for blocks of its own enclosing element.
                    JSNode valueNode = getValueNode(forNode.getList(), dataObjectNode, null, page);

                    if (valueNode instanceof JSArrayNode) {
                        JSArrayNode arrNode = (JSArrayNode) valueNode;
                        if (arrNode.hasChildren()) {
                            return (JSNode) arrNode.getFirstChild();
                        }
                    }
                }
            }
        }
        return null;
    }


    @Override
    public ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange activeRange,
            String elementName, String attributeName, Options option) {
        // Returns nothing when the trigger character is rejected, before reading the document.
        if (!isValidActivateChars(option.activeChar)) return new ICompletionProposal[0];

        try {
            int offset = option.offset;
            int start = activeRange.getStartingOffset();
            String expr = document.get(start, activeRange.getLength());

            // For the for directive, only the text after the first " in " is completed. In "(item,
            // index) in items" that is at index 13, so startingOffset is 17 and the expression is
            // "items". Without " in ", the whole value is used from offset 0.
            if (getForDirectiveName().equalsIgnoreCase(attributeName)) {
                // for属性
                // <li v-for="(item, index) in items">
                String inOper = " in ";
                int index = expr.indexOf(inOper);
                int startingOffset = 0;
                if (index != -1) {
                    startingOffset = index + inOper.length();
                }
                // A HashSet drops proposals that compare equal before conversion to an array.
                Collection<ICompletionProposal> result = new HashSet<ICompletionProposal>();
                computeTemplateExpr(document, offset, result, expr.substring(startingOffset), start + startingOffset);

                return result.toArray(new ICompletionProposal[0]);
            }

            // {{}}表达式
            int templateStart = expr.indexOf("{{");
            int templateEnd = expr.indexOf("}}");
            if (templateStart != -1 && templateEnd != -1) {
                expr = expr.substring(templateStart + 2, templateEnd);
                start = start + templateStart + 2;
            }
            Collection<ICompletionProposal> result = new HashSet<ICompletionProposal>();
            computeTemplateExpr(document, offset, result, expr, start);

            return result.toArray(new ICompletionProposal[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ICompletionProposal[0];

    }

    /**
     * Partitions a copy of the text so the caller's document and its partitioner are left
     * untouched. `{{ }}` pairs become "__html_template" regions; a SingleLineRule does not match
     * an interpolation that spans lines.
     */
    public static ITypedRegion getPartitionWithTemplatePartitioner(IDocument document, int offset)
            throws BadLocationException {
        IDocument doc = new Document(document.get());
        RuleBasedPartitionScanner ruleScanner = new RuleBasedPartitionScanner();
        ruleScanner.setPredicateRules(new IPredicateRule[] {
                new SingleLineRule("{{", "}}", CommonUtil.getToken("__html_template"))});

        IDocumentPartitioner partitioner = new FastPartitioner(ruleScanner, new String[] {"__html_template"});
        partitioner.connect(doc);
        doc.setDocumentPartitioner(partitioner);

        ITypedRegion region = doc.getPartition(offset);

        // Offsets outside any interpolation fall in the default partition, so null is returned for
        // them.
        if (region != null && "__html_template".equals(region.getType())) {
            return region;
        }
        return null;
    }
}
