package com.prirovio.language.css;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.Options;

import io.dcloud.editor.common.contentassist.ILexemeProvider;
import io.dcloud.editor.css.contentassist.CSSIndexQueryHelper;
import io.dcloud.editor.css.contentassist.Location;
import io.dcloud.editor.css.contentassist.LocationType;
import io.dcloud.editor.css.contentassist.model.ElementElement;
import io.dcloud.editor.css.contentassist.model.PropertyElement;
import io.dcloud.editor.css.contentassist.model.ValueElement;
import io.dcloud.editor.css.parsing.CSSParser;
import io.dcloud.editor.css.parsing.CSSTokenScanner;
import io.dcloud.editor.css.parsing.ast.CSSKeyFramesNode;
import io.dcloud.editor.css.parsing.ast.CSSMediaNode;
import io.dcloud.editor.css.parsing.lexer.CSSLexemeProvider;
import io.dcloud.editor.css.parsing.lexer.CSSTokenType;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Point;

/**
 * Completes CSS, LESS and SCSS: selectors outside rules, properties and values inside them, with
 * the variables of the sheet, the built-in functions and the rem and upx forms of pixel values.
 */
public class CSSContentProcessor extends CommonContentProcessor {

	private static final EnumSet<CSSTokenType> WORDS = EnumSet.of(CSSTokenType.IDENTIFIER, CSSTokenType.NUMBER,
			CSSTokenType.AT_RULE, CSSTokenType.IMPORT);
	private static final Pattern PIXELS = Pattern.compile("(\\d*\\.?\\d+)px");

	/**
	 * The range of the style sheet in the document; null for the whole document.
	 */
	protected IRange _activeRange;
	/**
	 * The lexeme holding the character before the offset.
	 */
	protected Lexeme<CSSTokenType> _currentLexeme;
	/**
	 * What the proposals replace: the word being typed, or nothing at the offset.
	 */
	protected IRange _replaceRange;
	protected LocationType locationType;
	private Options fOptions;

	public void setOptions(Options options) {
		fOptions = options;
	}

	/**
	 * Proposes what fits the offset and sets the prefix of the options to the text the proposals
	 * replace.
	 */
	@Override
	public ICompletionProposal[] computeCompletions(Options option) {
		setOptions(option);
		int offset = option.offset;
		ILexemeProvider<CSSTokenType> lexemeProvider = createLexemeProvider(getJFaceDocument(), offset);
		locationType = getLocationTypeByLexeme(offset, lexemeProvider);
		if (_replaceRange == null || _replaceRange.getEndingOffset() < offset - 1
				|| _replaceRange == _currentLexeme && !WORDS.contains(_currentLexeme.getType())) {
			_replaceRange = new Range(offset, offset - 1);
		}
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		if (locationType == LocationType.OUTSIDE_RULE) {
			addOutsideRuleProposals(proposals, lexemeProvider, offset);
		} else if (locationType == LocationType.INSIDE_RULE) {
			addInsideRuleProposals(proposals, lexemeProvider, offset, option.activeChar, true);
		}
		option.prefix = getDocument().get(_replaceRange.getStartingOffset(), offset - _replaceRange.getStartingOffset());
		getDocument().addLocationType(getSnippetType());
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	/**
	 * A proposal over the replace range. A positive relative cursor position places the caret that
	 * far into the inserted text.
	 */
	protected Completion addProposal(Completion.Type type, String displayName, String replaceString,
			String description, String fileLocation, Point selectPoint, int offset, int relativeCursorPosition,
			int linkedCursorPosition, boolean isApplyNeedReContentAssist) {
		Completion completion = Completion.create(type, displayName, replaceString, _replaceRange);
		completion.detail = description;
		completion.source = fileLocation;
		completion.triggerAssist = isApplyNeedReContentAssist;
		if (relativeCursorPosition > 0) {
			completion.selectionOffset = _replaceRange.getStartingOffset() + relativeCursorPosition;
		}
		return completion;
	}

	/**
	 * @return the built-in functions by "name()"
	 */
	protected Map<String, ValueElement> getBuiltinFns(ILexemeProvider<CSSTokenType> lexemeProvider) {
		Map<String, ValueElement> result = new HashMap<String, ValueElement>();
		for (ValueElement function : CSSIndexQueryHelper.createIndexHelper(getProject(), getDocument()).getFunctions()) {
			result.put(function.getName().substring(0, function.getName().indexOf('(')) + "()", function);
		}
		return result;
	}

	public ILexemeProvider<CSSTokenType> createLexemeProvider(IDocument document, int offset) {
		return new CSSLexemeProvider(document, getActiveRange(document), new CSSTokenScanner());
	}

	private IRange getActiveRange(IDocument document) {
		return _activeRange != null ? _activeRange : new Range(0, document.getLength() - 1);
	}

	/**
	 * Inside a rule the offset is in a value after a colon of the declaration, or in the arguments
	 * of a function, and otherwise in a property name.
	 */
	public Location getInsideLocationType(ILexemeProvider<CSSTokenType> lexemeProvider, int offset,
			boolean needChangeReplaceRange) {
		Location location = new Location(findColon(lexemeProvider, offset) == null ? LocationType.INSIDE_PROPERTY
				: LocationType.INSIDE_VALUE);
		if (_currentLexeme != null && _currentLexeme.getType() == CSSTokenType.FUNCTION) {
			location.setLocationType(LocationType.INSIDE_VALUE);
			location.setInMethod(true);
		}
		return location;
	}

	/**
	 * @return the colon of the declaration the offset lies in, null before it or outside any
	 */
	private static Lexeme<CSSTokenType> findColon(ILexemeProvider<CSSTokenType> lexemeProvider, int offset) {
		for (Lexeme<CSSTokenType> lexeme = lexemeProvider.getPreviousLexeme(offset); lexeme != null; lexeme = lexemeProvider
				.getPreviousLexeme(lexeme.getStartingOffset())) {
			switch (lexeme.getType()) {
			case COLON:
				return lexeme;
			case SEMICOLON:
			case LCURLY:
			case RCURLY:
				return null;
			default:
			}
		}
		return null;
	}

	/**
	 * Proposes property names, followed by a colon unless one follows already, or the values of the
	 * property being set: its own, those of its sub-properties, the built-in functions, the variables
	 * of the sheet and the conversions of a pixel value.
	 */
	protected void addInsideRuleProposals(List<ICompletionProposal> proposals,
			ILexemeProvider<CSSTokenType> lexemeProvider, int offset, char activationChar, boolean autofix) {
		Location location = getInsideLocationType(lexemeProvider, offset, true);
		locationType = location.getLocationType();
		CSSIndexQueryHelper helper = CSSIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		if (locationType == LocationType.INSIDE_PROPERTY) {
			Lexeme<CSSTokenType> next = lexemeProvider.getCeilingLexeme(offset);
			String postfix = overridePostfix(next != null && next.getType() == CSSTokenType.COLON ? "" : ": ");
			for (PropertyElement property : helper.getProperties()) {
				Completion completion = addProposal(Completion.Type.ATTRIBUTE, property.getName(), property.getName()
						+ postfix, property.getDescription(), null, null, offset, 0, -1, !postfix.isEmpty());
				completion.info = new CSSProposalInfo(property);
				proposals.add(completion);
			}
		} else if (locationType == LocationType.INSIDE_VALUE) {
			if (!location.isInMethod()) {
				PropertyElement property = helper.getProperty(getPropertyName(lexemeProvider, offset));
				if (property != null) {
					addValueProposals(proposals, property, offset);
					for (PropertyElement sub : helper.getSubProperties(property)) {
						addValueProposals(proposals, sub, offset);
					}
				}
				for (Map.Entry<String, ValueElement> function : getBuiltinFns(lexemeProvider).entrySet()) {
					ValueElement value = function.getValue();
					Completion completion = addProposal(Completion.Type.FUNCTION, value.getName(), function.getKey(),
							value.getDescription(), null, null, offset, function.getKey().length() - 1, -1, false);
					completion.info = new CSSProposalInfo(value);
					proposals.add(completion);
				}
			}
			for (Map.Entry<String, String> variable : getLocalVariables(lexemeProvider).entrySet()) {
				proposals.add(addProposal(Completion.Type.KEYWORD, variable.getKey(), variable.getKey(),
						variable.getValue(), null, null, offset, 0, -1, false));
			}
			if (_currentLexeme != null && _currentLexeme.getType() == CSSTokenType.NUMBER
					&& _currentLexeme.getText().endsWith("px")) {
				checkAndAddNumProposals(proposals, _currentLexeme.getText(), _replaceRange);
			}
		}
	}

	private void addValueProposals(List<ICompletionProposal> proposals, PropertyElement property, int offset) {
		for (ValueElement value : property.getValues()) {
			Completion completion = addProposal(Completion.Type.ATTRIBUTE, value.getName(), value.getName(),
					value.getDescription(), null, null, offset, 0, -1, false);
			completion.info = new CSSProposalInfo(value);
			proposals.add(completion);
		}
	}

	/**
	 * Proposes element names, or pseudo-classes right after a colon.
	 */
	protected void addOutsideRuleProposals(List<ICompletionProposal> proposals,
			ILexemeProvider<CSSTokenType> lexemeProvider, int offset) {
		CSSIndexQueryHelper helper = CSSIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		Lexeme<CSSTokenType> previous = lexemeProvider.getPreviousLexeme(_replaceRange.getStartingOffset());
		boolean pseudo = previous != null && previous.getType() == CSSTokenType.COLON
				&& previous.getEndingOffset() == _replaceRange.getStartingOffset() - 1;
		for (ElementElement element : pseudo ? helper.getPseudoClasses() : helper.getElements()) {
			Completion completion = addProposal(Completion.Type.KEYWORD, element.getName(), element.getName(),
					element.getDescription(), null, null, offset, 0, -1, false);
			completion.info = new CSSProposalInfo(element);
			proposals.add(completion);
		}
	}

	/**
	 * @return the values of the "$name:" and "@name:" variables by name; a later one wins
	 */
	protected Map<String, String> getLocalVariables(ILexemeProvider<CSSTokenType> lexemeProvider) {
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i + 2 < lexemeProvider.size(); i++) {
			Lexeme<CSSTokenType> name = lexemeProvider.getLexeme(i);
			if ((name.getType() == CSSTokenType.AT_RULE || name.getText().startsWith("$"))
					&& lexemeProvider.getLexeme(i + 1).getType() == CSSTokenType.COLON) {
				result.put(name.getText(), lexemeProvider.getLexeme(i + 2).getText());
			}
		}
		return result;
	}

	/**
	 * The location when no brace encloses the offset.
	 */
	protected LocationType getFallbackLocationType() {
		return LocationType.OUTSIDE_RULE;
	}

	/**
	 * @return the name before the colon of the declaration the offset lies in, null if none
	 */
	protected String getPropertyName(ILexemeProvider<CSSTokenType> lexemeProvider, int offset) {
		Lexeme<CSSTokenType> colon = findColon(lexemeProvider, offset);
		Lexeme<CSSTokenType> name = colon == null ? null : lexemeProvider.getPreviousLexeme(colon.getStartingOffset());
		return name == null ? null : name.getText();
	}

	/**
	 * @return the text to insert after a property name
	 */
	protected String overridePostfix(String postfix) {
		return postfix;
	}

	/**
	 * Reads the lexeme before the offset: a string after "@import" is an import path; otherwise the
	 * braces decide. The lexeme becomes what proposals replace, inside the quotes of a string.
	 */
	public LocationType getLocationTypeByLexeme(int offset, ILexemeProvider<CSSTokenType> lexemeProvider) {
		_currentLexeme = lexemeProvider.getLexemeFromOffset(offset - 1);
		_replaceRange = _currentLexeme;
		if (_currentLexeme != null && (_currentLexeme.getType() == CSSTokenType.DOUBLE_QUOTED_STRING
				|| _currentLexeme.getType() == CSSTokenType.SINGLE_QUOTED_STRING)) {
			_replaceRange = new Range(_currentLexeme.getStartingOffset() + 1, _currentLexeme.getEndingOffset() - 1);
			Lexeme<CSSTokenType> previous = lexemeProvider.getPreviousLexeme(_currentLexeme.getStartingOffset());
			if (previous != null && previous.getType() == CSSTokenType.IMPORT) {
				return LocationType.IN_IMPORT_RULE;
			}
		}
		return getCoarseLocationType(lexemeProvider, offset);
	}

	/**
	 * CSS places every offset by its braces.
	 */
	protected boolean isNeedComputeLocationType() {
		return true;
	}

	/**
	 * Inside the innermost open brace before the offset is a rule, unless the brace opens an
	 * "@media" or keyframes block, which holds rules.
	 */
	protected LocationType getCoarseLocationType(ILexemeProvider<CSSTokenType> lexemeProvider, int offset) {
		int depth = 0;
		for (Lexeme<CSSTokenType> lexeme = lexemeProvider.getPreviousLexeme(offset); lexeme != null; lexeme = lexemeProvider
				.getPreviousLexeme(lexeme.getStartingOffset())) {
			if (lexeme.getType() == CSSTokenType.RCURLY) {
				depth++;
			} else if (lexeme.getType() == CSSTokenType.LCURLY && depth-- == 0) {
				IParseNode block = getActiveASTNode(lexeme.getStartingOffset());
				return block instanceof CSSMediaNode || block instanceof CSSKeyFramesNode ? LocationType.OUTSIDE_RULE
						: LocationType.INSIDE_RULE;
			}
		}
		return getFallbackLocationType();
	}

	/**
	 * @return the innermost node of the sheet's tree at the offset
	 */
	protected IParseNode getActiveASTNode(int offset) {
		IRange range = getActiveRange(getJFaceDocument());
		String sheet = getDocument().get(range.getStartingOffset(), range.getLength());
		return new CSSParser().parse(new ParseState(sheet, range.getStartingOffset())).getRootNode()
				.getNodeAtOffset(offset);
	}

	/**
	 * @return the snippets that fit the location: none in values
	 */
	public String getSnippetType() {
		return locationType == LocationType.INSIDE_VALUE ? "none" : "source.css";
	}

	/**
	 * Proposes the label; when it is a pixel value, also its rem and upx forms, the pixels divided by
	 * the proportion of the options and rounded to their decimal length.
	 */
	public void checkAndAddNumProposals(List<ICompletionProposal> proposals, String label, IRange replaceRange) {
		proposals.add(Completion.create(Completion.Type.KEYWORD, label, label, replaceRange));
		Matcher pixels = PIXELS.matcher(label);
		if (pixels.matches()) {
			double value = Double.parseDouble(pixels.group(1));
			if (fOptions.px2remEnabel) {
				proposals.add(convert(value, fOptions.px2remProportion, fOptions.px2remDecimalLength, "rem", replaceRange));
			}
			if (fOptions.px2upxEnabel) {
				proposals.add(convert(value, fOptions.px2upxProportion, fOptions.px2upxDecimalLength, "upx", replaceRange));
			}
		}
	}

	private static Completion convert(double pixels, double proportion, int decimalLength, String unit,
			IRange replaceRange) {
		String value = BigDecimal.valueOf(pixels / proportion).setScale(decimalLength, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString() + unit;
		Completion completion = Completion.create(Completion.Type.KEYWORD, value, value, replaceRange);
		// the converted value does not start with the typed prefix
		completion.filtered = true;
		return completion;
	}
}
