/*
 * Provides content assist for Stylus, an indentation-based stylesheet syntax, on top of the CSS
 * content processor. createLexemeProvider builds a lexer that scans $-prefixed words as
 * identifiers and records the document's first lexeme. getLocationTypeByLexeme uses that lexeme,
 * the lexeme at the caret and the indentation of the current and previous lines to choose a
 * location type, and stores the current lexeme, the replace range and the line's first lexeme in
 * fields. getInsideLocationType, getPropertyName and overridePostfix read those stored fields, so
 * their answers depend on getLocationTypeByLexeme having run for the caret first. Built-in
 * function proposals come from a fixed table, and local variables and mixins are gathered by
 * scanning the lexemes for "=" and function tokens.
 */
package com.prirovio.language.css;

import com.prirovio.language.Completion;
import com.prirovio.language.Options;

import io.dcloud.editor.common.contentassist.ILexemeProvider;
import io.dcloud.editor.css.contentassist.Location;
import io.dcloud.editor.css.contentassist.LocationType;
import io.dcloud.editor.css.contentassist.model.ValueElement;
import io.dcloud.editor.css.internal.text.rules.IdentifierWithPrefixDetector;
import io.dcloud.editor.css.parsing.CSSTokenScanner;
import io.dcloud.editor.css.parsing.lexer.CSSLexemeProvider;
import io.dcloud.editor.css.parsing.lexer.CSSTokenType;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.graphics.Point;

/**
 * Stylus语言的代码辅助处理程序<br/>
 * 
 * 
 */
public class StylusContentProcessor extends CSSContentProcessor {
	/**
	 * 文档中的第一个词法单元
	 */
	private Lexeme<CSSTokenType> fFirstLexeme;
	/**
	 * 当前行的第一个词法单元，一般为一个选择器或者一个css变量
	 */
	private Lexeme<CSSTokenType> fLineFirstLexeme;
	/**
	 * Delegates entirely to the CSS processor; a null result is passed through as null.
	 */
	@Override
	public ICompletionProposal[] computeCompletions(Options option) {
		ICompletionProposal[] result = super.computeCompletions(option);
		if (result != null) {
			return result;
		}
		return null;
	}
	@Override
	protected Completion addProposal(Completion.Type type,
			String displayName, String replaceString, String description,
			String fileLocation, Point selectPoint, int offset,
			int relativeCursorPosition, int linkedCursorPosition,
			boolean isApplyNeedReContentAssist) {		
		// The relativeCursorPosition argument is replaced by 0 before delegating, so every Stylus
		// proposal is created with a relative cursor position of 0 whatever the caller asked for.
		return super.addProposal(type, displayName, replaceString, description, fileLocation,
				selectPoint, offset, 0, linkedCursorPosition, isApplyNeedReContentAssist);
	}
	@Override
	protected Map<String, ValueElement> getBuiltinFns(
			ILexemeProvider<CSSTokenType> lexemeProvider) {
		Map<String, ValueElement> result = new HashMap<String, ValueElement>();	

		// Each builtIns row is {signature shown to the user, description, lookup key}, and rows of
		// any other length are skipped; the row for red, for example, becomes the key "red()"
		// mapped to an element named "red(color[, value])".
		for (String[] fn : builtIns) {
			if (fn.length == 3) {
				ValueElement val = new ValueElement();
				val.setName(fn[0]);
				val.setDescription(fn[1]);
				result.put(fn[2], val);
			}
		}		
		return result;
	}
	
	@Override
	public ILexemeProvider<CSSTokenType> createLexemeProvider(IDocument document, int offset) {
		// With no active range the whole document is lexed, from offset 0 to the last character
		// offset.
		IRange range = this._activeRange != null ? this._activeRange : new Range(0, document.getLength()-1);
		ILexemeProvider<CSSTokenType> result = new CSSLexemeProvider(document,
				range, new CSSTokenScanner(){
					@Override
					protected IRule createVarWordsRule() {
						// Replaces the scanner's variable rule so a word starting with '$' is
						// returned as an IDENTIFIER token, letting Stylus $variables lex as
						// ordinary identifiers.
						return new WordRule(
								new IdentifierWithPrefixDetector('$'),
								createToken(CSSTokenType.IDENTIFIER), true);
					}					
				});
		if (result != null){
			// The stored first lexeme is what getLocationTypeByLexeme later uses both to decide
			// whether it can classify at all and to find the document's first line.
			this.fFirstLexeme = result.getFirstLexeme();
		}
		return result;
	}

	public int getLineIndent(IDocument document, int line)
			throws BadLocationException {
		IRegion region = document.getLineInformation(line);
		// Counts leading whitespace as columns: each space adds 1 and each tab adds 4, stopping at
		// the first other character; a line starting with a tab, two spaces and then "color" gives
		// 4 + 1 + 1 = 6, and a line of only whitespace counts all of it. An invalid line number
		// makes getLineInformation throw BadLocationException to the caller.
		int indent = 0;
		if (region != null) {
			for (int i = region.getOffset(); i < (region.getOffset() + region
					.getLength()); i++) {
				char ch = document.getChar(i);
				if (ch == ' ') {
					indent++;
				} else if (ch == '\t') {
					indent = indent + 4;
				} else {

					break;
				}
			}
		}
		return indent;
	}
	@Override
	public Location getInsideLocationType(ILexemeProvider<CSSTokenType> lexemeProvider,int offset, boolean needChangeReplaceRange) {
		// Moves back one character so the offset points at the character just before the caret,
		// matching the shift made in getLocationTypeByLexeme.
		offset = offset-1;
		LocationType locationType = LocationType.ERROR;		
		Location location = new Location(locationType);
		// When the stored current lexeme is a FUNCTION token the caret is treated as inside a
		// value in a method call, and the text of the lexeme just before the token is recorded as
		// the method name.
		if (this._currentLexeme != null && this._currentLexeme.getType() == CSSTokenType.FUNCTION){
			locationType = LocationType.INSIDE_VALUE;
			location.setLocationType(locationType);
			location.setInMethod(true);
			Lexeme<CSSTokenType> prev = lexemeProvider.getPreviousLexeme(this._currentLexeme.getStartingOffset());
			if (prev != null){
				location.setMethodName(prev.getText());
			}
			return location;
		}	
		// Otherwise the caret's position against the line's first lexeme decides: past that
		// lexeme's end (as in "color red" with the caret after "red") means a value is being
		// typed; at or inside it, or with no stored first lexeme, it is the property name.
		if (this.fLineFirstLexeme != null && offset > this.fLineFirstLexeme.getEndingOffset()){
			locationType = LocationType.INSIDE_VALUE;
		}else{
			locationType = LocationType.INSIDE_PROPERTY;
		}
		
		
		location.setLocationType(locationType);
		return location;
	}
	@Override
	protected void addInsideRuleProposals(List<ICompletionProposal> proposals,
			ILexemeProvider<CSSTokenType> lexemeProvider, int offset, char activationChar,
			boolean autofix) {
		super.addInsideRuleProposals(proposals, lexemeProvider, offset, activationChar,
				autofix);
		
		// Outside a value the outside-rule proposals are added as well, since the first word on a
		// Stylus line may be a selector rather than a property; they are left out when the
		// previous lexeme is "=", where a variable's value is being written.
		if (this.locationType != LocationType.INSIDE_VALUE) {			
			Lexeme<CSSTokenType> prevLexeme = lexemeProvider.getPreviousLexeme(offset);
			if(prevLexeme != null){
				if (prevLexeme.getType() == CSSTokenType.EQUAL){
					
					return;
				}
			}

			super.addOutsideRuleProposals(proposals, lexemeProvider, offset);
		}
	}	
	@Override
	protected Map<String, String> getLocalVariables(ILexemeProvider<CSSTokenType> lexemeProvider) {
		Map<String, String> result = new HashMap<String, String>();
		// Walks every lexeme from the start of the document. A lexeme followed by "=" is recorded
		// as a variable mapped to the text of the lexeme after "=", or "" when there is none, so
		// "$w = 10px" gives $w -> 10px. A later definition of the same name overwrites the earlier
		// one in the map.
		Lexeme<CSSTokenType> lexeme = lexemeProvider.getFirstLexeme();
		while (lexeme != null) {
			Lexeme<CSSTokenType> nextLexeme = lexemeProvider.getNextLexeme(lexeme
					.getEndingOffset());
			if (nextLexeme != null) {
				if (nextLexeme.getType() == CSSTokenType.EQUAL) {
					nextLexeme = lexemeProvider.getNextLexeme(nextLexeme
							.getEndingOffset());
					String value = nextLexeme != null ? nextLexeme.getText() : "";
					result.put(lexeme.getText(), value);
				}else if (nextLexeme.getType() == CSSTokenType.FUNCTION){
					//methods
					try {
						IDocument doc = getJFaceDocument();
						int line = doc.getLineOfOffset(nextLexeme.getStartingOffset());
						int lineoffset = doc.getLineOffset(line);
						// A lexeme followed by a FUNCTION token counts as a method definition only
						// when the lexeme found from its line's start offset is this very lexeme,
						// so a call in the middle of a line is not recorded; the key is the name
						// plus "()" and the value is the name plus the function token's text.
						Lexeme<CSSTokenType> lineFirstLexeme = lexemeProvider.getCeilingLexeme(lineoffset);
						if (lineFirstLexeme == lexeme){
							result.put(lexeme.getText()+"()", lexeme.getText()+nextLexeme.getText());
						}
					} catch (BadLocationException e) {
						// On a bad offset the error is printed, nothing is recorded for this
						// lexeme and the walk goes on.
						e.printStackTrace();
					}
					
				}
			}
			// After an assignment nextLexeme already points at the value, so the walk resumes from
			// the value and the "=" itself is never examined as a name.
			lexeme = nextLexeme;
		}
		return result;
	}

	
	
	@Override
	protected LocationType getFallbackLocationType() {
		return LocationType.OUTSIDE_RULE;
	}
	@Override
	protected String getPropertyName(ILexemeProvider<CSSTokenType> lexemeProvider,
			int offset) {
		// The property name is the text of the line's first lexeme stored by
		// getLocationTypeByLexeme, e.g. "color" for the line "color red", and null while none has
		// been stored.
		if (this.fLineFirstLexeme != null){
			return this.fLineFirstLexeme.getText();
		}
		return null;

	}
	@Override
	protected String overridePostfix(String postfix) {
		// The incoming postfix is always replaced. When the caret is on the line's first lexeme
		// and that lexeme ends on the line's last character, a space is returned; for a line at
		// offset 10 with length 5, the last character is at 10 + 5 - 1 = 14, so a lexeme ending at
		// 14 gets " ". If more text follows on the line the postfix is empty, and anywhere else it
		// is a single space.
		if (this._currentLexeme != null && this._currentLexeme == this.fLineFirstLexeme){
			IDocument doc = getJFaceDocument();
			try {
				IRegion region = doc.getLineInformationOfOffset(this._currentLexeme.getEndingOffset());
				if (this._currentLexeme.getEndingOffset() >= region.getOffset()+region.getLength()-1){
					postfix = " ";
				}else{
					postfix = "";
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
				return " ";
			}
		}else{
			postfix = " ";
		}
		
		return postfix;
	}
	
	@Override
	public LocationType getLocationTypeByLexeme(int offset,
			ILexemeProvider<CSSTokenType> lexemeProvider) {
		// If createLexemeProvider has recorded no first lexeme, every position is treated as
		// outside a rule.
		if (this.fFirstLexeme == null){
			return LocationType.OUTSIDE_RULE;	
		}
		IDocument document = getJFaceDocument();
		try {
			// Shifted back one so the lookup finds the lexeme under the character just before the
			// caret.
			offset = offset -1;
			int firstLine = document.getLineOfOffset(this.fFirstLexeme.getStartingOffset());
			
			this._currentLexeme = lexemeProvider.getLexemeFromOffset(offset);
			if (this._currentLexeme == null) {
				// When no lexeme is found at that offset, the lookup falls back to the offset one
				// character further back.
				this._currentLexeme = lexemeProvider.getLexemeFromOffset(offset - 1);
			}
			// The replace range defaults to the whole current lexeme, which may be null here.
			this._replaceRange = this._currentLexeme;
			int curLine = document.getLineOfOffset(offset);
			IRegion lineRange = document.getLineInformation(curLine);
			if(this._currentLexeme != null){
				if (this._currentLexeme.getType() == CSSTokenType.FUNCTION){
					//将函数的参数识别为未知属性
					return LocationType.UNKNOWN;
				}
				if (this._currentLexeme.getType() == CSSTokenType.DOUBLE_QUOTED_STRING || this._currentLexeme.getType() == CSSTokenType.SINGLE_QUOTED_STRING){
					// For a quoted string only the text between the quotes is replaced: a string
					// spanning offsets 20 to 26 gives a replace range of 21 to 25. A string right
					// after an IMPORT token is an import path.
					this._replaceRange = new Range(this._currentLexeme.getStartingOffset() + 1,
							this._currentLexeme.getEndingOffset() - 1);
					Lexeme<CSSTokenType> prevLexeme = lexemeProvider.getPreviousLexeme(this._currentLexeme.getStartingOffset());
					if (prevLexeme != null){
						if (prevLexeme.getType() == CSSTokenType.IMPORT){
							return LocationType.IN_IMPORT_RULE;
						}
					}
				}
				// A lexeme that starts exactly at the line's start offset has no indentation, and
				// any lexeme on the document's first token line is also top-level; in both cases
				// the caret is outside a rule.
				if (this._currentLexeme.getStartingOffset() == lineRange.getOffset() || curLine == firstLine){
					return LocationType.OUTSIDE_RULE;
				}
			}
			
			// Stored for getInsideLocationType, getPropertyName and overridePostfix, which all
			// read it later.
			this.fLineFirstLexeme = lexemeProvider.getCeilingLexeme(lineRange.getOffset());
			// On the document's first line prevLine is -1, so getLineIndent raises
			// BadLocationException and the catch block below decides the result.
			int prevLine = curLine-1;
			int prevIndent = getLineIndent(document,prevLine);
			int curIndent = getLineIndent(document,curLine);
			// Indentation decides nesting: indented more than the previous line means inside that
			// line's rule, indented less means the block was left, and equal means a sibling in
			// the same rule. A line "a" at 0 followed by "  color" at 2 gives INSIDE_RULE, while "
			// x" at 4 followed by "  y" at 2 gives OUTSIDE_RULE.
			if (curIndent > prevIndent) {
				//这样说明我当前是处于上一行要输入其具体的属性或者newline
				return LocationType.INSIDE_RULE;
			} else if (curIndent < prevIndent){
				return LocationType.OUTSIDE_RULE;
			}else {
				return LocationType.INSIDE_RULE;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
			// When a line or offset lookup fails, the coarse CSS classification is used if
			// location types are to be computed; otherwise the result is INSIDE_RULE.
			return isNeedComputeLocationType() ? this.getCoarseLocationType(
					lexemeProvider, offset) : LocationType.INSIDE_RULE;
		}

	}



	@Override
	protected IParseNode getActiveASTNode(int offset) {
		// Stylus supplies no parse node for any offset, so callers of this method always get null.
		return null;
	}
	
	@Override
	public String getSnippetType() {
		// Maps the last computed location type to a snippet scope: a missing type and both
		// attribute positions give null, values give "none", and property, outside-rule and every
		// other type give "source.stylus".
		if (this.locationType == null)
			return null;
		switch (this.locationType) {
		case OUTSIDE_ATTRIBUTE:
			return null;
		case OUTSIDE_ATTRIBUTE_VALUE:
			return null;
		case INSIDE_PROPERTY:
			return "source.stylus";
		case INSIDE_VALUE:			
			return "none";
		case OUTSIDE_RULE:
			return "source.stylus";
		default:
			return "source.stylus";
		}

	}
	
	/**
	 * Rows are {signature shown in the proposal, description, lookup key}; getBuiltinFns keeps
	 * only rows with exactly three entries and keys its map by the third. Some descriptions hold
	 * short usage samples with embedded newlines instead of prose.
	 */
	private String[][] builtIns = new String[][] {
			// --------------------
			// Color Functions
			{ "red(color[, value])",
					"Return the red component of the given color, or set the red component to the optional second value argument.",
					"red()" },
			{ "green(color[, value])",
					"Return the green component of the given color, or set the green component to the optional second value argument.",
					"green()" },
			{ "blue(color[, value])",
					"Return the blue component of the given color, or set the blue component to the optional second value argument.",
					"blue()" },
			{ "alpha(color[, value])",
					"Return the alpha component of the given color, or set the alpha component to the optional second value argument.",
					"alpha()" },
			{ "dark(color)", "Check if color is dark:", "dark()" },
			{ "light(color)", "Check if color is light:", "light()" },
			{
					"hue(color[, value])",
					"Return the hue of the given color, or set the hue component to the optional second value argument.",
					"hue()" },
			{ "saturation(color[, value])",
					"Return the saturation of the given color, or set the saturation component to the optional second value argument.",
					"saturation()" },
			{ "lightness(color[, value])",
					"Return the lightness of the given color, or set the lightness component to the optional second value argument.",
					"lightness()" },

			// --------------------
			// Array Functions
			{ "push(expr, args…)", "Push the given args to expr.", "push()" },
			{ "pop(expr)", "Pop a value from expr.", "pop()" },
			{ "shift(expr)", "Shift an element from expr.", "shift()" },
			{ "unshift(expr, args…)", "Unshift the given args to expr.",
					"unshift()" },
			{ "index(list, value)",
					"Returns the index (zero-based) of a value within a list.",
					"index()" },
			{ "keys(pairs)", "Return keys in the given pairs:", "keys()" },
			{ "values(pairs)", "Return values in the given pairs:", "values()" },
			{ "list-separator(list)",
					"Return the separator of the given list.",
					"list-separator()" },

			// --------------------
			// Types
			{ "typeof(node)", "Return type of node as a string.", "typeof()" },

			// --------------------
			// Units
			{
					"unit(unit[, type])",
					"Return a string for the type of unit or an empty string, or assign the given type without unit conversion.",
					"unit()" },
			{ "percentage(num)", "Convert a num to a percentage.",
					"percentage()" },

			// --------------------
			// Math
			{ "abs(unit)", "  abs(-5px)\n  // => 5px\n\n  abs(5px)\n  // => 5px\n", "abs()" },
			{ "ceil(unit)", "  ceil(5.5in)\n  // => 6in\n", "ceil()" },
			{ "floor(unit)", "  floor(5.6px)\n  // => 5px\n", "floor()" },
			{ "round(unit)", "  round(5.5px)\n  // => 6px\n\n  round(5.4px)\n  // => 5px\n", "round()" },
			{
					"sin(angle)",
					"Returns the value of sine for the given angle. If the angle is given as a degree unit, like 45deg, it is treated as a degree, otherwise it is treated as radians.",
					"sin()" },
			{
					"cos(angle)",
					"Returns the value of cosine for the given angle. If the angle is given as a degree unit, like 45deg, it is treated as a degree, otherwise it is treated as radians.",
					"cos()" },
			{
					"tan(angle)",
					"Returns the value of tangent for the given angle. If the angle is given as a degree unit, like 45deg, it is treated as a degree, otherwise it is treated as radians.",
					"tan()" },
			{ "min(a, b)", "  min(1, 5)\n  // => 1\n", "min()" },
			{ "max(a, b)", "  max(1, 5)\n  // => 5\n", "max()" },
			{ "even(unit)", "  even(6px)\n  // => true\n", "even()" },
			{ "odd(unit)", "  odd(5mm)\n  // => true\n", "odd()" },
			{ "sum(nums)", "  sum(1 2 3)\n  // => 6\n", "sum()" },
			{ "avg(nums)", " avg(1 2 3)\n // => 2\n", "avg()" },
			{
					"range(start, stop[, step])",
					"Returns a list of units from start to stop (included) by given step. If step argument is omitted, it defaults to 1. The step must not be zero.",
					"range()" },
			{
					"base-convert(num, base, width)",
					"Returns a Literal num converted to the provided base, padded to width with zeroes (default width is 2)",
					"base-convert()" },

			// --------------------
			// String Functions
			{
					"match(pattern, string[, flags])",
					"Retrieves the matches when matching a val(string) against a pattern(regular expression).",
					"match()" },
			{
					"replace(pattern, replacement, val)",
					"Returns string with all matches of pattern replaced by replacement in given val",
					"replace()" },
			{ "join(delim, vals…)", "Join the given vals with delim.",
					"join()" },
			{
					"split(delim, val)",
					"The split()` method splits a string/ident into an array of strings by separating the string into substrings.",
					"split()" },
			{
					"substr(val, start, length)",
					"The substr() method returns the characters in a string beginning at the specified location through the specified number of characters.",
					"substr()" },
			{
					"slice(val, start[, end])",
					"The slice() method extracts a section of a string/list and returns a new string/list.",
					"slice()" },

			// --------------------
			// RGBA Functions
			{ "hsla(color | h,s,l,a)",
					"Convert the given color to an HSLA node, or h,s,l,a component values.",
					"hsla()" },
			{ "hsl(color | h,s,l)",
					"Convert the given color to an HSLA node, or h,s,l,a component values.",
					"hsl()" },
			{
					"rgba(color | r,g,b,a)",
					"Return RGBA from the r,g,b,a channels or provide a color to tweak the alpha.",
					"rgba()" },
			{ "rgb(color | r,g,b)",
					"Return a RGBA from the r,g,b channels or cast to an RGBA node.",
					"rgb()" },
			{
					"blend(top[, bottom])",
					"Blends the given top color over the bottom one using the normal blending. The bottom argument is optional and is defaulted to #fff.",
					"blend()" },
			{
					"lighten(color, amount)",
					"Lighten the given color by amount. This function is unit-sensitive, for example supporting percentages as shown below.",
					"lighten()" },
			{
					"darken(color, amount)",
					"Darken the given color by amount.This function is unit-sensitive, for example supporting percentages as shown below.",
					"darken()" },
			{ "desaturate(color, amount)",
					"Desaturate the given color by amount.", "desaturate()" },
			{ "saturate(color, amount)", "Saturate the given color by amount.",
					"saturate()" },
			{
					"complement(color)",
					"Gives the complementary color. Equals to spinning hue to 180deg.",
					"complement()" },
			{
					"invert(color)",
					"Inverts the color. The red, green, and blue values are inverted, while the opacity is left alone.",
					"invert()" },
			{ "spin(color, amount)", "Spins hue of the given color by amount.",
					"spin()" },
			{
					"grayscale(color)",
					"Gives the grayscale equivalent of the given color. Equals to desaturate by 100%.",
					"grayscale()" },
			{
					"mix(color1, color2[, amount])",
					"Mix two colors by a given amount. The amount is optional and is defaulted to 50%.",
					"mix()" },
			{ "tint(color, amount)", "Mix the given color with white.",
					"tint()" },
			{ "shade(color, amount)", "Mix the given color with black.",
					"shade()" },
			{ "luminosity(color)",
					"Returns the relative luminance of the given color.",
					"luminosity()" },
			{
					"contrast(top[, bottom])",
					"Returns the contrast ratio object between top and bottom colors, based on script underlying “contrast ratio” tool by Lea Verou.",
					"contrast()" },
			{
					"transparentify(top[, bottom, alpha])",
					"Returns the transparent version of the given top color, as if it was blend over the given bottom color (or the closest to it, if it is possible).",
					"transparentify()" },

			// --------------------
			// String Functions
			{ "unquote(str | ident)", "Unquote the given str and returned as a Literal node.", "unquote()" },
			{ "convert(str)", "Like unquote() but tries to convert the given str to a Stylus node.", "convert()" },
			{
					"s(fmt, …)",
					"The s() function is similar to unquote(), in that it returns a Literal node, however it accepts a format string much like C’s sprintf(). Currently the only specifier is %s.",
					"s()" },

			// --------------------
			// Path Functions
			{ "basename(path[, ext])",
					"Returns the basename of path, (optionally) with ext extension removed.",
					"basename()" },
			{ "dirname(path)", "Returns the dirname of path.", "dirname()" },
			{ "extname(path)",
					"Returns the filename extension of path including the dot.",
					"extname()" },
			{ "pathjoin(…)", "Peform a path join.", "pathjoin()" },

			// --------------------
			// Utility Functions
			{
					"current-media()",
					"current-media() function returns the string of the current block’s @media rule or '' if there is no @media above the block.",
					"current-media()" },
			{
					"+cache(keys…)",
					"+cache is a really powerful built-in function that allows you to create your own “cachable” mixins.",
					"+cache()" },
			{
					"+prefix-classes(prefix)",
					"Stylus comes with a block mixin prefix-classes that can be used for prefixing the classes inside any given Stylus’ block. For example:",
					"+prefix-classes()" },
			{
					"lookup(name)",
					"Allows to lookup a variable with a given name, passed as a string. Returns null if the variable is undefined.",
					"lookup()" },
			{
					"define(name, expr[, global])",
					"Allows to create or overwrite a variable with a given name, passed as a string, onto current scope (or global scope if global is true).",
					"define()" },
			{ "operate(op, left, right)",
					"Perform the given op on the left and right operands:",
					"operate()" },
			{
					"length([expr])",
					"Parenthesized expressions may act as tuples, the length() function returns the length of such expressions.",
					"length()" },

			// --------------------
			// Selector Functions
			{ "selector()",
					"Returns the compiled current selector or & if called at root level.",
					"selector()" },
			{ "selector-exists(selector)",
					"Returns true if the given selector exists.",
					"selector-exists()" },

			// --------------------
			// Utility Functions
			{ "warn(msg)", "Warn with the given error msg, does not exit.",
					"warn()" },
			{ "error(msg)", "Exits with the given error msg.", "error()" },
			{ "last(expr)", "Return the last value in the given expr:",
					"last()" },
			{ "p(expr)", "Inspect the given expr:", "p()" },
			{ "opposite-position(positions)",
					"Return the opposites of the given positions.",
					"opposite-position()" },

			// --------------------
			// Images
			{
					"image-size(path)",
					"Returns the width and height of the image found at path. Lookups are performed in the same manner as @import, altered by the paths setting.",
					"image-size()" },
			{
					"embedurl(path[, encoding])",
					"Returns an inline image as a url() literal, encoded with encoding (available encodings: base64 (default), and utf8).",
					"embedurl()" },

			// --------------------
			// JSON
			{ "add-property(name, expr)",
					"Adds property name, with the given expr to the closest block.",
					"add-property()" },
			{
					"json(path[, options])",
					"Convert a .json file into stylus variables or an object. Nested variable object keys are joined with a dash (-).",
					"json()" },

			// --------------------
			// loading custom js-built-in functions
			{
					"use(path)",
					"You can use any given js-plugin at given path with use() function right inside your ‘.styl’ files, like this:",
					"use()" },

	};
}
