package com.prirovio.language.js;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.html.contentassist.index.HTMLIndexWriter;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.util.ParseUtil;

import java.net.URI;
import java.util.List;

/**
 * The exports of the scripts of quick app pages, .ux and .nml, built as those of any script; the
 * pages a page imports with &lt;import src="..."&gt; are recorded as referenced by it.
 */
public class QuickAppModuleProcessor extends CommonModuleProcessor {

	@Override
	public List<TypeElement> processModule(Project project, JSScope globals, IParseNode ast, TextDocument document) {
		URI page = document.getURI();
		String path = page.getPath();
		String extension = path.substring(path.lastIndexOf('.'));
		String pagePath = "/" + project.getRelativeDocumentPath(page).getPath();
		HTMLIndexWriter writer = new HTMLIndexWriter();
		ParseUtil.treeApply(new HTMLParser().parse(new HTMLParseState(document.get())).getRootNode(), node -> {
			String src = node instanceof HTMLElementNode && "import".equals(((HTMLElementNode) node).getName())
					? ((HTMLElementNode) node).getAttributeValue("src") : null;
			if (src != null) {
				// a source without extension names a page of the importing page's kind
				URI target = page.resolve(src.endsWith(extension) ? src : src + extension);
				writer.writePageReference(project.getIndex(), target, pagePath, page);
			}
			return true;
		}, false);
		return super.processModule(project, globals, ast, document);
	}
}
