/*
 * Infers element types for jQuery-style selector calls. A call whose callee is typed $ or jQuery,
 * and which is itself indexed as in $("div")[0], has its first string-literal argument run as a
 * CSS selector over the editor text parsed by Jsoup. The matched tag names are mapped by the first
 * registered DOM assist into plain element types, not arrays. Conversion of property nodes returns
 * null.
 */
package io.dcloud.editor.js.convertor;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.htmlext.IHTMLDomAssist;
import io.dcloud.editor.js.inferencing.ITypeConvertor;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.utils.DOMAssistUtils;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JQueryTypeConvertor implements ITypeConvertor {
    @Override
    public List<TypeElement> convert(ConvertorContext context, JSGetPropertyNode node,
                                     List<TypeElement> typeElements) {
        return null;
    }

    @Override
    public List<TypeElement> convert(ConvertorContext context, JSInvokeNode node,
                                     List<TypeElement> typeElements) {
        // typeElements => $, jQuery
        List<TypeElement> types = new ArrayList<>(2);
        // 对jQuery 的优化入口, node.getParent() 必须是JSGetElementNode类型才能处理代码提示
        if (!(node.getParent() instanceof JSGetElementNode)) {
            return types;
        }
        if (JSTypeUtil.hasType(typeElements, "$")
                || JSTypeUtil.hasType(typeElements, "jQuery")) {
            // 该jQuery只做第一个参数为css选择器的情形
            JSArgumentsNode argsNode = (JSArgumentsNode) node.getArguments();

            if (argsNode.hasChildren()) {
                IParseNode children = argsNode.getChild(0);
                if (children instanceof JSStringNode) {
                    JSStringNode strNode = (JSStringNode) children;
                    String queryString = strNode.getString();
                    if (StringUtil.isEmpty(queryString)) {
                        return types;
                    }
                    // 该结果是一个对象
                    Document doc = Jsoup.parse(context.getDocument().get());
                    Elements elements = doc.select(queryString);
                    List<String> tags = new ArrayList<>();
                    for (Element el : elements) {
                        tags.add(el.nodeName());
                    }
                    List<IHTMLDomAssist> domAssists = DOMAssistUtils.getDOMAssists();
                    if (!CollectionsUtil.isEmpty(domAssists)) {
                        IHTMLDomAssist domAssist = domAssists.get(0);
                        List<String> domTypes = domAssist.getDOMTypesByTags(tags);
                        for (String domType : domTypes) {
                            // Each DOM type is added as a single element, because indexing the
                            // selection yields one element.
                            types.add(JSTypeUtil.createEmptyType(domType));
                        }
                    }
                }
            }
        }
        return types;
    }
}
