/*
 * Supplies completion proposals for database field values, using the cursor context set beforehand
 * through setLocationType and setCurrentNode. In HTML attribute text it scans the value up to the
 * cursor to find the word to replace and the nested field path. It then asks the page's first
 * client DB node for the fields at that path. In script it walks the object literal or call chain
 * around the node to find a collection list or a field list. calcFieldProposals turns collection
 * schemas into field, keyword and operator proposals, and the operator table comes from the
 * language server once and stays in _operators.
 */
package io.dcloud.editor.html.ext;

import beaver.Scanner;
import beaver.Symbol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.language.Completion;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.html.VuePage;
import com.prirovio.language.js.JSClientDbNode;
import com.prirovio.language.rpc.IMsgConnection;
import com.prirovio.language.rpc.ResponseMessageFuture;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.htmlext.IJSCurrentNodeAware;
import io.dcloud.editor.js.parsing.JSFlexScanner;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;

public class DBFieldSpecialListHandler extends CommonSpecialListHandler implements ISpecialValueListLocationType, IJSCurrentNodeAware {

    // replace range
    IRange _replaceRange;

    // the location type
    SpecialValueLocationType _valueLocationType;

    // js current node
    JSNode _currentNode;

    /**
     * Operator table, null until the first proposal request; only its "result" entry is read,
     * which maps each function name to an object holding "desc" and "format" strings.
     */
    private JsonObject _operators;

    @Override
    public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result, boolean isHTML) {

        // Fetched once per handler; both the HTML path and calcFieldProposals iterate it without a
        // null check.
        if(_operators == null)
            this.getOperators();

        // Names of the brace groups enclosing the cursor, outermost first.
        List<String> fieldPath = new ArrayList<String>();
        if (_valueLocationType == SpecialValueLocationType.IN_HTML || _valueLocationType == SpecialValueLocationType.IN_JS_HTML) {
            // <unicloud-db actionName="关联查询总视图" v-bind:collection="opendb-courses,store" v-bind:getone="true" v-bind:field="store_name,store_address/type,total-name:countName" v-slot="{ data }">
            String field = this.getDocument().get(repalceRange.getStartingOffset(), repalceRange.getLength());

            // The attribute value is tokenized as JavaScript so that names, braces and commas can
            // be told apart.
            JSFlexScanner scanner = new JSFlexScanner();
            scanner.setSource(field);

            Symbol token = null;
            try {
                Symbol prevToken = null;
                // Index within the value text of the character just before the cursor; tokens
                // starting after it are not read.
                int innerOffset = offset-repalceRange.getStartingOffset()-1;
                // Default range, kept unless an identifier token spans the cursor.
                this._replaceRange = new Range(offset, offset - 1);
                // walk the scanner tokens up to the cursor to collect the field path
                while((token = scanner.nextToken()).getId() != JSTokenType.EOF.getIndex() && token.getStart() <= innerOffset) {

                    // "{" appends the token before it to the path, and "}" drops the last
                    // segment. Scanning stops at the end or past the cursor.
                    if (token.getId() == JSTokenType.LCURLY.getIndex() && prevToken != null){
                        // The token before "{" names the group being opened; e.g. in "store{name,
                        // addr" with the cursor in addr, the path becomes [store] and the range
                        // covers addr. The value is cast to String, so that token must carry its
                        // text.
                        fieldPath.add((String) prevToken.value);
                    }
                    // Closing a group drops its name, so names after "a{b}," resolve at the outer
                    // level again; a "}" with an empty path is ignored.
                    if (token.getId() == JSTokenType.RCURLY.getIndex() && !fieldPath.isEmpty()) {
                        fieldPath.remove(fieldPath.size() - 1);
                    }

                    // Commas are skipped before the cursor check and never become prevToken.
                    if(token.getId() == JSTokenType.COMMA.getIndex())
                        continue;

                    // Only an identifier touching the cursor replaces the default empty range;
                    // otherwise proposals are inserted at the cursor.
                    if(token.getStart() <= innerOffset &&
                            token.getEnd() >= innerOffset &&
                            token.getId() == JSTokenType.IDENTIFIER.getIndex())
                    {
                        int initStart = repalceRange.getStartingOffset();
                        // Token positions are relative to the value text, so the value's start
                        // offset is added to get document offsets.
                        this._replaceRange = new Range(initStart + token.getStart(), initStart + token.getEnd());
                        break;
                    }
                    // Commas never reach here, so in "a,{" the token before "{" is still a.
                    prevToken = token;
                }
            } catch (IOException e) {
                // Scan failures are only printed; the path and range gathered so far are still
                // used below.
                e.printStackTrace();
            } catch (beaver.Scanner.Exception e) {
                e.printStackTrace();
            }

        }

        if(_valueLocationType == SpecialValueLocationType.IN_HTML) {

            // The whole document is reparsed on each request, and the active offset tells the page
            // model where the cursor is.
            VuePage page = VuePage.parse(getProject(), getDocument());
            page.setActiveOffset(offset);
            List<JSClientDbNode> clientDBNodes = page.getClientDbNodes();
            // With no client DB node on the page nothing is proposed, operators included.
            if (!clientDBNodes.isEmpty()) {
                JSClientDbNode clientdb = clientDBNodes.get(0);
                // The path is joined with "/", e.g. [store, type] becomes "store/type".
                List<PropertyElement> fields = clientdb.getFields(StringUtil.join("/", fieldPath));
                if (CollectionsUtil.isNotEmpty(fields)) {
                    for (PropertyElement f : fields) {
                        // A field named "as" is offered as a keyword; all proposals use the range
                        // found by the scan, not the range passed in.
                        result.add(createCompletionSchema(f.getName().equals("as") ? Completion.Type.KEYWORD : Completion.Type.ATTRIBUTE,
                                f.getName(), f.getDescription(), this._replaceRange, null, -1));
                    }

                }
                // 操作符语法提示，只要result函数
                Set<Map.Entry<String, JsonElement>> entry = _operators.entrySet();
                // Only the "result" group is offered; each function becomes "name()" with its
                // description and parameter format on two lines.
                for (Map.Entry<String, JsonElement> e: entry) {
                    String key = e.getKey();
                    if (!key.equals("result")) {
                        continue;
                    }

                    JsonObject value = e.getValue().getAsJsonObject(); // 拿到操作符下面的所有子操作符
                    Set<Map.Entry<String, JsonElement>> functions = value.entrySet();
                    for (Map.Entry<String, JsonElement> function: functions) {
                        String name = function.getKey();
                        JsonObject object = function.getValue().getAsJsonObject();
                        String desc = object.get("desc").getAsString(); // 操作符描述
                        String format = object.get("format").getAsString(); // 操作符fomat，即参数

                        Completion c = createCompletionSchema(Completion.Type.FUNCTION, name + "()", desc + "\r\n" + format, this._replaceRange, null, -1);
                        result.add(c);
                    }
                }
            }
        }
        // In script the proposals depend on where the current node sits: as a string in an object
        // literal, or inside a chain of method calls.
        if(_valueLocationType == SpecialValueLocationType.IN_JS_HTML){

            IParseNode node = _currentNode.getParent();

            // A string in a name-value pair is handled here, and the method returns whether or not
            // anything was found.
            if (node instanceof JSNameValuePairNode) {
                node = node.getParent();
                if (node instanceof JSObjectNode) {
                    JSObjectNode objectNode = (JSObjectNode) node;

                    if(_currentNode instanceof JSStringNode){
                        String key = ((JSStringNode)_currentNode).getString();

                        // When the string under the cursor reads "orderby", the names from the
                        // sibling "field" string are offered, followed by asc and desc even if no
                        // such property exists.
                        if(key.equals("orderby")){
                            String fieldStr = "";
                            for (Map.Entry<String, JSNode> property : objectNode.getProperties().entrySet()) {
                                if(!"field".equals(property.getKey()))continue;
                                JSNode jsNode = property.getValue();
                                if(!(jsNode instanceof JSStringNode)) continue;

                                fieldStr = ((JSStringNode) jsNode).getString();
                                // The parsed alias list becomes a JSON object whose keys are the
                                // offered names; the values are not used.
                                JsonObject object = ClientDBAliasParser.transform(ClientDBAliasParser.parse(fieldStr));
                                for (Map.Entry<String,JsonElement> entry:object.entrySet()) {
                                    String field = entry.getKey();
                                    result.add(createCompletionSchema(Completion.Type.ATTRIBUTE,
                                            field, field, this._replaceRange, null, -1));
                                }
                                break;
                            }
                                result.add(createCompletionSchema(
                                        Completion.Type.KEYWORD,
                                        "asc", "asc 升序", this._replaceRange, null, -1));

                                result.add(createCompletionSchema(
                                        Completion.Type.KEYWORD,
                                        "desc", "desc 降序", this._replaceRange, null, -1));
                                return;
                        }


                        // Otherwise the sibling "collection" string, a comma-separated list,
                        // drives the schema lookup; without one nothing is proposed.
                        String collections = "";
                        for (Map.Entry<String, JSNode> entry : objectNode.getProperties().entrySet()) {
                            if(!"collection".equals(entry.getKey())) continue;
                            JSNode jsNode = entry.getValue();
                            if(jsNode instanceof JSStringNode){
                                collections = ((JSStringNode)jsNode).getString();
                                break;
                            }
                        }

                        if(!collections.isEmpty()){
                            calcFieldProposals(collections, result);
                        }
                        return;
                    }
                }
                return;
            }

            // For a string argument the parent is the argument list and the grandparent the call,
            // so this lands on the callee, the last property access of a chain such as
            // x.collection('a').field('b').orderBy('c').
            node = node.getParent();
            node = node.getChild(0);

            boolean hasOrderBy=false;
            // Each step moves backwards one call: child 0 of a property access is the object it
            // reads from, child 1 the method name.
            while (node instanceof JSGetPropertyNode) {
                // When the object is no longer a call, the chain's first call is reached and its
                // invocation kept, e.g. db.collection('a').where(...) ends on collection('a').
                if(!(node.getChild(0) instanceof JSInvokeNode)){
                    // 处理 uniClijet
                    node = node.getParent();
                    break;
                }

                if(node.getChild(1) instanceof JSIdentifierNode){
                    String text = ((JSIdentifierNode)node.getChild(1)).getText();
                    if(text.equals("collection")){
                        // A collection call reached after a call result yields its argument list
                        // directly.
                        node = node.getParent().getChild(1);
                        break;
                    }

                    // Walking backwards, orderBy is seen before a field call written earlier, as
                    // in .field('a,b').orderBy(...).
                    if(text.equals("orderBy")){
                        hasOrderBy = true;
                    }

                    // After orderBy, the names from the field call's argument, a string alias list
                    // or an object literal's keys, are offered instead of schema fields.
                    if(text.equals("field") && hasOrderBy){
                        if( node.getParent().getChild(1)instanceof JSArgumentsNode){
                            JSArgumentsNode argsNode = (JSArgumentsNode) node.getParent().getChild(1);
                            if(argsNode.getChild(0)instanceof JSStringNode){
                                String fieldStr = ((JSStringNode) argsNode.getChild(0)).getString();
                                JsonObject object = ClientDBAliasParser.transform(ClientDBAliasParser.parse(fieldStr));
                                for (Map.Entry<String,JsonElement> entry:object.entrySet()) {
                                    String key = entry.getKey();
                                    result.add(createCompletionSchema(Completion.Type.ATTRIBUTE,
                                            key, key, this._replaceRange, null, -1));
                                }
                                break;
                            }
                            if(argsNode.getChild(0)instanceof JSObjectNode){
                                JSObjectNode objectNode = (JSObjectNode)argsNode.getChild(0);
                                Map<String, JSNode>  keys= objectNode.getProperties();
                                for (Map.Entry<String,JSNode> entry:keys.entrySet()) {
                                    String key = entry.getKey();
                                    result.add(createCompletionSchema(Completion.Type.ATTRIBUTE,
                                            key, key, this._replaceRange, null, -1));
                                }
                            }
                        }
                        // Leaving here keeps node on a property access, so the check below returns
                        // without schema proposals.
                        break;
                    }
                }
                // Steps through the call to its callee, the previous property access.
                node = node.getChild(0).getChild(0);
            }
            // Only a call or argument list reached by the walk leads to the schema lookup.
            if (!(node instanceof JSInvokeNode || node instanceof JSArgumentsNode)) {
                return;
            }

            if(node instanceof JSInvokeNode){
                node = node.getChild(1);
            }

            if(node instanceof JSArgumentsNode){
                node = node.getChild(0);
                // Only a string literal first argument is read, so a collection named through a
                // variable yields no proposals.
                if(node instanceof JSStringNode){
                    JSStringNode jsStringNode = (JSStringNode) node;
                    String collections = jsStringNode.getString();
                    calcFieldProposals(collections, result);
                    return ;
                }
            }
        }
    }

    /**
     * Sends the request with empty parameters and blocks until the answer arrives; the response's
     * string form is parsed as a JSON object.
     */
    private void getOperators() {
        IMsgConnection conn = LanguageServer.getNodeConnection();
        Map<String, String> params = new HashMap<String, String>();
        ResponseMessageFuture respFuture = conn.request("textDocument/getOperator", params);
        ResponseMessage resp = respFuture.get();
        JsonParser parser = new JsonParser();
        _operators = parser.parse(resp.toString()).getAsJsonObject();
    }

    @Override
    public IRange getReplaceRange() {
        // Set only by calls with one of the two HTML location types; other types leave the range
        // from an earlier call.
        return _replaceRange;
    }

    @Override
    public void setLocationType(SpecialValueLocationType specialValueLocationType) {
        _valueLocationType = specialValueLocationType;
    }

    @Override
    public void setCurrentNode(JSNode jsnode) {
        _currentNode = jsnode;
    }

    /**
     * Each trimmed name is loaded through parseSchema; every property becomes an attribute.
     */
    private void calcFieldProposals(String collections, Set<ICompletionProposal> result){
        String[] collectionNames = collections.split(",");
        for (String collectionName : collectionNames) {
            try {
                JSClientDbNode.ClientDBCollection clientCollection = parseSchema(collectionName.trim());
                Map<String, JSClientDbNode.FieldType> properties = clientCollection.getProperties();
                for (Map.Entry<String, JSClientDbNode.FieldType> entry : properties.entrySet()) {

                    JSClientDbNode.FieldType fieldType = entry.getValue();
                    String field = entry.getKey();
                    // The description packs values separated by "|||": a field described D, owned
                    // by C and referring to collection R gives "D|||C|||R", or "D|||C" without a
                    // reference.
                    String refCollectionName = fieldType.refCollection != null ? ("|||" + fieldType.refCollection.getName()) : "";
                    String desc = fieldType.desc + "|||" + fieldType.owningCollection + (refCollectionName.isEmpty() ? "" : refCollectionName);
                    result.add(createCompletionSchema(Completion.Type.ATTRIBUTE, field, desc, this._replaceRange, null, -1));
                }

            } catch (beaver.Scanner.Exception e) {
                e.printStackTrace();
            } catch (Exception e) {
                // A collection whose schema fails to load is skipped after printing; its keywords
                // are still added.
                e.printStackTrace();
            }

            // These keywords are added once per collection name.
            result.add(createCompletionSchema(Completion.Type.KEYWORD,
                    "as", "as", this._replaceRange, null, -1));
            result.add(createCompletionSchema(
                    Completion.Type.KEYWORD,
                    "asc", "asc 升序", this._replaceRange, null, -1));
            result.add(createCompletionSchema(
                    Completion.Type.KEYWORD,
                    "desc", "desc 降序", this._replaceRange, null, -1));
        }

        // 操作符语法提示
        Set<Map.Entry<String, JsonElement>> entry = _operators.entrySet();
        // Same "result" operator listing as on the HTML path, so script completions get it too.
        for (Map.Entry<String, JsonElement> e: entry) {
            String key = e.getKey();
            if (!key.equals("result")) { // 目前只支持result函数
                continue;
            }

            JsonObject value = e.getValue().getAsJsonObject(); // 拿到操作符下面的所有子操作符
            Set<Map.Entry<String, JsonElement>> functions = value.entrySet();
            for (Map.Entry<String, JsonElement> function: functions) {
                String name = function.getKey();
                JsonObject object = function.getValue().getAsJsonObject();
                String desc = object.get("desc").getAsString(); // 操作符描述
                String format = object.get("format").getAsString(); // 操作符fomat，即参数

                Completion c = createCompletionSchema(Completion.Type.FUNCTION, name + "()", desc + "\r\n" + format, this._replaceRange, null, -1);
                result.add(c);
            }
        }

    }

}
