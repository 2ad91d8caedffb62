package io.dcloud.editor.common.internal.commands;

import com.prirovio.language.CommentResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;

/**
 * Comments or uncomments the selected lines in the comment style of the scope: "//" before each
 * line for JavaScript, a block comment around the lines for CSS or markup. In a partitioned
 * document a script or style partition at the offset decides over the scope.
 */
public class CommentActionKeyCommandHandler {

	/**
	 * @return the edit, null if the selection lies outside the document
	 */
	public CommentResult execute(IDocument document, ITextSelection selection, int offset, String scope) {
		try {
			String type = document.getPartition(offset).getType();
			String kind = type.startsWith("__js_") || type.startsWith("__css_") ? type : scope;
			int first = document.getLineOfOffset(selection.getOffset());
			int end = selection.getOffset() + selection.getLength();
			int last = document.getLineOfOffset(end);
			if (last > first && document.getLineOffset(last) == end) {
				last--;
			}
			IRegion lastLine = document.getLineInformation(last);
			CommentResult result = new CommentResult();
			result.replaceOffset = document.getLineOffset(first);
			result.replaceLength = lastLine.getOffset() + lastLine.getLength() - result.replaceOffset;
			String text = document.get(result.replaceOffset, result.replaceLength);
			if (kind.startsWith("__js_") || kind.startsWith("source.js") || kind.startsWith("source.ts")
					|| kind.equals("source.njs")) {
				boolean commented = !Pattern.compile("(?m)^(?![ \\t]*//)").matcher(text).find();
				result.replaceString = commented ? text.replaceAll("(?m)^([ \\t]*)//", "$1") : text.replaceAll("(?m)^", "//");
			} else if (kind.startsWith("__css_") || kind.startsWith("source.css") || kind.equals("source.stylus")
					|| kind.equals("source.nss")) {
				result.replaceString = toggleBlock(text, "/*", "*/");
			} else {
				result.replaceString = toggleBlock(text, "<!--", "-->");
			}
			return result;
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static String toggleBlock(String text, String open, String close) {
		Matcher matcher = Pattern.compile("(?s)^(\\s*)" + Pattern.quote(open) + "(.*)" + Pattern.quote(close) + "(\\s*)$").matcher(text);
		return matcher.matches() ? matcher.group(1) + matcher.group(2) + matcher.group(3) : open + text + close;
	}
}
