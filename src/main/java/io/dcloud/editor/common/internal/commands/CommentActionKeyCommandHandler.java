package io.dcloud.editor.common.internal.commands;

import com.prirovio.language.CommentResult;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;

/**
 * Comments or uncomments the selected lines in the comment style of the scope.
 */
public class CommentActionKeyCommandHandler {

	public CommentResult execute(IDocument document, ITextSelection selection, int offset, String scope) {
		return null;
	}
}
