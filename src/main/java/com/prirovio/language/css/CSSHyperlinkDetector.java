package com.prirovio.language.css;

import com.prirovio.core.utils.RegularUtils;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.css.parsing.CSSParser;
import io.dcloud.editor.css.parsing.ast.CSSRuleNode;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.util.ParseUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Finds what a style or page names: the file of a url(...) or @import path or of a src or href
 * attribute, and the rules whose selectors hold the class or id at the offset, written ".name" or
 * "#name" or in a class or id attribute.
 */
public class CSSHyperlinkDetector implements IHyperlinkDetector {

	/**
	 * Group 1 is the path.
	 */
	private static final String PATH_PATTERN = "(?:url\\(\\s*[\"']?|@import\\s+[\"']|\\b(?:src|href)\\s*=\\s*[\"'])([^\"')]*)";
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("\\b(class|id)\\s*=\\s*[\"'][^\"']*$");
	private static final String[] STYLE_SHEETS = { "css", "less", "scss", "styl" };

	/**
	 * The path's file; else the rules of the document and of the project's style sheets that
	 * select the class or id, other than the one at the offset.
	 */
	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		try {
			IRegion path = find(PATH_PATTERN, 1, doc, offset);
			if (path != null) {
				String name = doc.get(path.getOffset(), path.getLength()).trim();
				File file = name.startsWith("@/") ? project.getFile(name.substring(1))
						: name.startsWith("/") ? project.getFile(name) : new File(new File(doc.getURI()).getParentFile(), name);
				return file.isFile() ? new Definition[] { link(file, path) } : null;
			}
			IRegion word = find("[\\w-]+", 0, doc, offset);
			String selector = getSelector(doc, word);
			if (selector == null) {
				return null;
			}
			Pattern rule = Pattern.compile(Pattern.quote(selector) + "(?![\\w-])");
			File self = new File(doc.getURI());
			List<Definition> result = new ArrayList<Definition>();
			addRules(result, LanguageServer.getLanguage(doc.getScope()).createAST(doc.get()), rule, self, word, offset);
			File root = project.getLocation() == null ? null : project.getProjectFile();
			if (root != null && root.isDirectory()) {
				for (File sheet : FileUtils.listFiles(root, STYLE_SHEETS, true)) {
					if (!sheet.equals(self)) {
						String text = FileUtils.readFileToString(sheet, StandardCharsets.UTF_8);
						addRules(result, new CSSParser().parse(new ParseState(text)).getRootNode(), rule, sheet, word, -1);
					}
				}
			}
			return result.isEmpty() ? null : result.toArray(new Definition[result.size()]);
		} catch (BadLocationException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The elements of the page whose id or class attribute holds the id or class selected at the
	 * offset.
	 */
	public Definition[] gotoIdDefinitions(TextDocument doc, int offset, Project project) {
		try {
			IRegion word = find("[\\w-]+", 0, doc, offset);
			String selector = getSelector(doc, word);
			if (selector == null) {
				return null;
			}
			Matcher element = Pattern.compile("\\b" + (selector.startsWith("#") ? "id" : "class") + "\\s*=\\s*[\"']([^\"']*\\s)?("
					+ Pattern.quote(selector.substring(1)) + ")[\\s\"']").matcher(doc.get());
			List<Definition> result = new ArrayList<Definition>();
			while (element.find()) {
				Definition definition = link(new File(doc.getURI()), word);
				definition.targetStartOffset = element.start(2);
				definition.targetEndOffset = element.end(2);
				result.add(definition);
			}
			return result.isEmpty() ? null : result.toArray(new Definition[result.size()]);
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the range of the group of the match on the offset's line that holds the offset
	 */
	private static IRegion find(String regex, int group, TextDocument doc, int offset) throws BadLocationException {
		IRegion line = doc.asJFaceDocument().getLineInformationOfOffset(offset);
		for (IRegion match : RegularUtils.matchs(regex, doc.get(line.getOffset(), line.getLength()), group)) {
			int start = line.getOffset() + match.getOffset();
			if (start <= offset && offset <= start + match.getLength()) {
				return new Region(start, match.getLength());
			}
		}
		return null;
	}

	/**
	 * @return ".name" or "#name" for a word after "." or "#" or in a class or id attribute, else null
	 */
	private static String getSelector(TextDocument doc, IRegion word) throws BadLocationException {
		if (word == null) {
			return null;
		}
		String name = doc.get(word.getOffset(), word.getLength());
		char before = word.getOffset() > 0 ? doc.getChar(word.getOffset() - 1) : ' ';
		if (before == '.' || before == '#') {
			return before + name;
		}
		IRegion line = doc.asJFaceDocument().getLineInformationOfOffset(word.getOffset());
		Matcher attribute = ATTRIBUTE_PATTERN.matcher(doc.get(line.getOffset(), word.getOffset() - line.getOffset()));
		return attribute.find() ? ("id".equals(attribute.group(1)) ? "#" : ".") + name : null;
	}

	private static void addRules(List<Definition> result, IParseNode root, Pattern selector, File file, IRegion word,
			int skippedOffset) {
		ParseUtil.treeApply(root, node -> {
			if (node instanceof CSSRuleNode) {
				String name = ((CSSRuleNode) node).getName();
				int start = node.getStartingOffset();
				if (selector.matcher(name).find() && (skippedOffset < start || skippedOffset > start + name.length())) {
					Definition definition = link(file, word);
					definition.targetStartOffset = start;
					definition.targetEndOffset = start + name.length();
					result.add(definition);
				}
			}
			return true;
		}, false);
	}

	private static Definition link(File file, IRegion region) {
		Definition definition = new Definition();
		definition.filePath = file.toPath().toAbsolutePath().normalize().toString();
		definition.startOffset = region.getOffset();
		definition.endOffset = region.getOffset() + region.getLength();
		return definition;
	}
}
