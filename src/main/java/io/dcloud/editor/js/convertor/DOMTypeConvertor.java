/*
 * Infers element types for querySelector and querySelectorAll calls made on a value typed
 * HTMLDocument, HTMLElement or Node. When such a member is called directly with a non-empty string
 * literal, that string is run as a CSS selector against the editor's current text parsed by Jsoup.
 * The matched tag names are then mapped to JavaScript DOM type names by the first registered DOM
 * assist. querySelector yields at most one element type, while querySelectorAll yields one array
 * type per DOM type. Conversion of invocation nodes returns null.
 */
package io.dcloud.editor.js.convertor;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.htmlext.IHTMLDomAssist;
import io.dcloud.editor.js.inferencing.ITypeConvertor;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.utils.DOMAssistUtils;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DOMTypeConvertor implements ITypeConvertor {
    /**
     * Members whose first argument is treated as a CSS selector.
     */
    private static final List<String> QUERY_STRING_METHODS = Arrays.asList("querySelectorAll", "querySelector");

    @Override
    public List<TypeElement> convert(ConvertorContext context,
                                     JSGetPropertyNode node, List<TypeElement> typeElements) {
        List<TypeElement> types = new ArrayList<>(2);
        // The member name after the dot, e.g. querySelector in document.querySelector.
        String memberName = node.getRightHandSide().getText();
        // 类型需要是Document或者Element(自定义标签也是Element)
        // 对 document.querySelector() 进行类型推断
        // 对 querySelector对应的元素进一步推断
        if ((JSTypeUtil.hasType(typeElements, "HTMLDocument")
                || JSTypeUtil.hasType(typeElements, "HTMLElement") || JSTypeUtil.hasType(typeElements, "Node"))
                && QUERY_STRING_METHODS.contains(memberName)) {
            // The property node's parent must be the call itself, so a reference such as
            // document.querySelector without parentheses yields nothing.
            IParseNode parseNode = node.getParent();
            if (parseNode instanceof JSInvokeNode) {
                JSInvokeNode ivkNode = (JSInvokeNode) parseNode;
                if (ivkNode.getArguments() instanceof JSArgumentsNode) {
                    JSArgumentsNode argsNode = (JSArgumentsNode) ivkNode.getArguments();
                    if (argsNode.hasChildren()) {
                        // 该函数的第一个参数只为文字, 那么该文字一定会是css选择器
                        IParseNode children = argsNode.getChild(0);
                        if (children instanceof JSStringNode) {
                            JSStringNode strNode = (JSStringNode) children;
                            String queryString = strNode.getString();
                            if (StringUtil.isEmpty(queryString)) {
                                return types;
                            }
                            TimeLogUtils log = TimeLogUtils.getTimeLog();
                            // 把查询字符串当作 css选择器运行
                            Document doc = Jsoup.parse(context.getDocument().get());
                            // A selector that Jsoup cannot parse throws out of this method.
                            Elements elements = doc.select(queryString);
                            List<String> tags = new ArrayList<>();
                            for (Element el : elements) {
                                // One tag name per matched element, so duplicates remain when
                                // several elements share a tag.
                                tags.add(el.nodeName());
                            }
                            log.logTaskCostTime("查询HTML结点", true);
                            // 找到匹配at元素对应的JS对象, 注意querySelectorAll, querySelector两个函数的返回值
                            List<IHTMLDomAssist> domAssists = DOMAssistUtils.getDOMAssists();
                            if (!CollectionsUtil.isEmpty(domAssists)) {
                                // Only the first registered assist is consulted.
                                IHTMLDomAssist domAssist = domAssists.get(0);
                                List<String> domTypes = domAssist.getDOMTypesByTags(tags);
                                for (String domType : domTypes) {
                                    // querySelectorAll() 等返回的是数组
                                    if ("querySelector".equals(memberName)) {
                                        types.add(JSTypeUtil.createEmptyType(domType));
                                        break;
                                    }
                                    types.add(JSTypeUtil.createEmptyType(JSTypeUtil.createGenericArrayType(domType)));
                                }
                            }
                            log.logTaskCostTime("查询结点对应的JS对象", true);
                        }
                    }
                }

            }
        }

        return types;
    }

    @Override
    public List<TypeElement> convert(ConvertorContext context,
                                     JSInvokeNode node, List<TypeElement> typeElements) {
        // Returns null, not an empty list.
        return null;
    }
}
