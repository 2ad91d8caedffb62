package com.prirovio.language;

import com.google.gson.annotations.Expose;

import io.dcloud.parsing.lexer.IRange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * One proposal as the IDE receives it. Every proposal gets an id under which the IDE asks for its
 * description later; ids above USER_COMPLETION_BEGIN_ID live until the next completion request.
 */
public class Completion implements ICompletionProposal {

	public enum Type {
		ATTRIBUTE, KEYWORD, FUNCTION, SNIPPET, FOLDER, FILE, COLOR
	}

	public static final double USER_COMPLETION_BEGIN_ID = 1000000;
	public static final int RELEVANCE_HIGH = 100;

	public static Map<Double, Completion> fAllCompletions = new ConcurrentHashMap<Double, Completion>();
	public static double increaseId = 0;

	@Expose
	public double id;
	@Expose
	public Type type;
	@Expose
	public String displayName;
	@Expose
	public String replaceString;
	@Expose
	public int replaceOffset = -1;
	@Expose
	public int replaceLength;
	/**
	 * The LSP insert text format: 1 plain text, 2 snippet.
	 */
	@Expose
	public int replaceStringFormat = 1;
	@Expose
	public String detail;
	/**
	 * Where the proposal comes from, such as a file or "keyword".
	 */
	@Expose
	public String source;
	@Expose
	public boolean triggerAssist;
	@Expose
	public int priority;
	@Expose
	public String applySnippetId;
	@Expose
	public int selectionOffset = -1;
	public boolean filtered;
	public transient AbstractCompletionInfo info;

	public Completion() {
	}

	private static synchronized Completion create(Type type, String displayName, String replaceString) {
		Completion c = new Completion();
		c.id = ++increaseId;
		c.type = type;
		c.displayName = displayName;
		c.replaceString = replaceString;
		fAllCompletions.put(c.id, c);
		return c;
	}

	/**
	 * A proposal replacing the range, whose end is inclusive; a null range leaves the place to the
	 * IDE.
	 */
	public static Completion create(Type type, String displayName, String replaceString, IRange replaceRange) {
		Completion c = create(type, displayName, replaceString);
		if (replaceRange != null) {
			c.replaceOffset = replaceRange.getStartingOffset();
			c.replaceLength = replaceRange.getLength();
		}
		return c;
	}

	/**
	 * A proposal inserting its name; a priority that is not positive keeps the default.
	 */
	public static Completion create(Type type, String name, String description, String fileLocation, int offset,
			int priority) {
		Completion c = create(type, name, name);
		c.detail = description;
		c.source = fileLocation;
		c.replaceOffset = offset;
		if (priority > 0) {
			c.priority = priority;
		}
		return c;
	}

	@Override
	public String getDisplayString() {
		return displayName;
	}

	@Override
	public void apply(IDocument document) {
	}

	@Override
	public Point getSelection(IDocument document) {
		return null;
	}

	@Override
	public String getAdditionalProposalInfo() {
		return null;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}
}
