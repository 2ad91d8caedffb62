/*
 * Runs only when the caret is in a string literal, and takes one of two paths depending on the
 * string's parent. In an import's from clause or in require's arguments, it lists on disk the
 * folder typed so far. Elsewhere it asks type inference which types the string should have. The
 * allowed values go into a list, the special-list proposals go into a set, and the set is added
 * before the values.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.html.ext.CommonSpecialListHandler;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.Range;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes in a string: for the module of an import or require, the files and folders of the
 * folder typed so far, relative to the document; elsewhere the allowed values of the type the
 * string is expected to have, and those of the special value list of that type.
 */
public class AddStringValueStrategy extends CommonStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		if (!(location.activeNode instanceof JSStringNode)) {
			return;
		}
		IParseNode string = location.activeNode;
		IParseNode parent = string.getParent();
		// Only a call whose first child has exactly the text require counts.
		if (parent instanceof JSFromClauseNode
				|| parent instanceof JSArgumentsNode && "require".equals(parent.getParent().getFirstChild().getText())) {
			// Reads the text between the opening quote and the caret. For example, with the quote
			// at 10 and the caret at 16 in './lib/x', it reads 5 characters from 11, giving
			// './lib'.
			String typed = getDocument().get(string.getStartingOffset() + 1, offset - string.getStartingOffset() - 1);
			// Keeps everything up to and including the last slash, so './lib' gives './'. Text
			// with no slash gives the empty string, and that never lists files.
			String folder = typed.substring(0, typed.lastIndexOf('/') + 1);
			// Only paths starting with . are listed, resolved against the document's folder. For a
			// missing folder, listFiles returns null, which counts as no files.
			File[] files = folder.startsWith(".") ? new File(new File(getURI()).getParentFile(), folder).listFiles() : null;
			for (File file : files == null ? new File[0] : files) {
				// The proposal keeps the typed folder prefix, for example './' plus 'util.js'.
				result.add(createCompletion(folder + file.getName(), file.getPath(), file.getPath(),
						file.isDirectory() ? Completion.Type.FOLDER : Completion.Type.FILE, -1));
			}
			// Module strings never get value proposals.
			return;
		}
		List<ValueElement> values = new ArrayList<ValueElement>();
		Set<ICompletionProposal> special = new HashSet<ICompletionProposal>();
		// Inference fills values as a side effect. The keys of the map it returns are the expected
		// type names, each of which is asked for special-list proposals over the string without
		// its quotes.
		for (String type : ParseUtil.infererCurrentNodeType(string, offset, values, getProject(), getDocument()).keySet()) {
			CommonSpecialListHandler.computeProposals(type, getProject(), getDocument(), offset, new Range(
					string.getStartingOffset() + 1, string.getEndingOffset() - 1), special, (JSNode) string,
					location.activeChar, location.autoActivated);
		}
		// Special proposals come first, then every allowed value as an ATTRIBUTE.
		result.addAll(special);
		for (ValueElement value : values) {
			result.add(createCompletion(value.getName(), value.getDescription(), "", Completion.Type.ATTRIBUTE, -1));
		}
	}
}
