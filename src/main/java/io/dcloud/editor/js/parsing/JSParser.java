/*
 * Turns JavaScript source into a JSParseRootNode tree. parse first runs JSFlexScanner over the
 * whole text into fTokens and indexes the doc comments by start offset. The recursive-descent
 * methods then walk fTokens with the shared cursor fPos, and each gives its node a range through
 * span or closed. A doc comment is attached when a statement or member starts right after it,
 * fNoIn is set only while a for head's first part is read, and a JSX element makes primary rescan
 * the tokens that follow it. The finished tree is handed to ParseUtil.addOffset with the state's
 * starting offset.
 */
package io.dcloud.editor.js.parsing;

import static io.dcloud.editor.js.parsing.lexer.JSTokenType.*;

import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSBinaryNode;
import io.dcloud.editor.js.parsing.ast.JSBindingPropertyValueNode;
import io.dcloud.editor.js.parsing.ast.JSClassExtendsNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSCommentNode;
import io.dcloud.editor.js.parsing.ast.JSComputedPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSConditionalNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSEmptyNode;
import io.dcloud.editor.js.parsing.ast.JSErrorNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSForNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSGroupNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportClauseNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSImportSpecifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNamedImportsNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSNumberNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSObjectPatternNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSSpreadElementNode;
import io.dcloud.editor.js.parsing.ast.JSStatementsNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSSwitchNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTrueNode;
import io.dcloud.editor.js.parsing.ast.JSVarNode;
import io.dcloud.editor.js.parsing.ast.JSWithNode;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.parsing.SDocParser;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.util.ParseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import beaver.Symbol;

/**
 * A recursive-descent JavaScript parser. It never gives up: what is missing becomes an empty
 * node, and a token that fits nowhere becomes a JSErrorNode before parsing goes on.
 * Expression statements sit unwrapped under the root or block that holds them.
 */
public class JSParser {

	private static final Set<JSTokenType> PREFIX_OPERATORS = EnumSet.of(EXCLAMATION, TILDE, PLUS, MINUS, PLUS_PLUS,
			MINUS_MINUS, TYPEOF, VOID, DELETE);

	/** Tokens after which await and yield take an operand. */
	private static final Set<JSTokenType> OPERAND_STARTS = EnumSet.of(IDENTIFIER, NUMBER, STRING, TEMPLATE, REGEX,
			THIS, SUPER, NULL, TRUE, FALSE, LPAREN, LBRACKET, LCURLY, FUNCTION, CLASS, NEW, EXCLAMATION, TILDE, TYPEOF,
			VOID, DELETE, PLUS_PLUS, MINUS_MINUS);

	private String fSource;
	private JSFlexScanner fScanner;
	/**
	 * Every token of the source, read up front and always ending with the EOF token. fPos indexes
	 * it, and only the JSX branch of primary rewrites its tail.
	 */
	private List<Symbol> fTokens;
	private int fPos;
	private boolean fJsx;
	private boolean fDocs;
	/**
	 * Set only while forStatement reads the first part of its head, so binary stops at in and "for
	 * (k in o)" keeps k as the init.
	 */
	private boolean fNoIn;
	private final TreeMap<Integer, Symbol> fDocComments = new TreeMap<Integer, Symbol>();

	public ParseResult parse(IParseState state) {
		JSParseState jsState = state instanceof JSParseState ? (JSParseState) state : null;
		fSource = state.getSource();
		// Without a JSParseState, JSX stays off, doc comments are attached and comments are
		// collected.
		fJsx = jsState != null && jsState.isEnableJsx();
		fDocs = jsState == null || jsState.isAttachDocumentation();
		fScanner = new JSFlexScanner();
		fScanner.setSource(fSource);
		fTokens = new ArrayList<Symbol>();
		fPos = 0;
		fDocComments.clear();
		scan();
		for (Symbol comment : fScanner.getComments()) {
			if (comment.value.toString().matches("(?s)/\\*\\*[^/].*")) {
				fDocComments.put(comment.getStart(), comment);
			}
		}
		JSParseRootNode root = new JSParseRootNode(fSource);
		statements(root);
		// The root covers the whole source with an inclusive end, so an empty source gives (0,
		// -1).
		root.setLocation(0, fSource.length() - 1);
		if (jsState == null || jsState.isCollectComments()) {
			List<IParseNode> comments = new ArrayList<IParseNode>();
			for (Symbol comment : fScanner.getComments()) {
				comments.add(new JSCommentNode(comment));
			}
			root.setCommentNodes(comments.toArray(new IParseNode[comments.size()]));
		}
		ParseUtil.addOffset(root, state.getStartingOffset(), true);
		return new ParseResult(root);
	}

	private void scan() {
		Symbol token;
		do {
			// The EOF symbol is stored too, so fTokens is never empty and lookahead can stop at
			// it. primary calls this again to append the tokens after a JSX element.
			token = fScanner.scan();
			fTokens.add(token);
		} while (token.getId() != EOF.getIndex());
	}

	// ---- tokens

	private Symbol tok() {
		return fTokens.get(fPos);
	}

	private JSTokenType type(int ahead) {
		return typeAt(fPos + ahead);
	}

	private JSTokenType typeAt(int index) {
		// An index past the list reads the final EOF token, so lookahead such as type(2) near the
		// end never fails.
		return JSTokenType.get(fTokens.get(Math.min(index, fTokens.size() - 1)).getId());
	}

	private boolean at(JSTokenType type) {
		return tok().getId() == type.getIndex();
	}

	private boolean atWord(String word) {
		return at(IDENTIFIER) && word.equals(tok().value);
	}

	/**
	 * @return true at an identifier or a keyword, which may name a property
	 */
	private boolean atName() {
		// Besides identifiers, any token whose type name starts with a letter counts here. This
		// lets keyword tokens serve as property names after a dot or as object keys.
		return at(IDENTIFIER) || Character.isLetter(type(0).getName().charAt(0));
	}

	private boolean atDeclaration() {
		// let is an identifier token, so it counts as a declaration only before a name or a
		// pattern. "let = 1" and "let(x)" are read as expressions.
		return at(VAR) || at(CONST) || atWord("let") && (type(1) == IDENTIFIER || type(1) == LCURLY || type(1) == LBRACKET);
	}

	/**
	 * @return the current token, moving past it unless it is the end
	 */
	private Symbol next() {
		Symbol token = tok();
		// At the last token, the EOF, the cursor stays put, so repeated reads at the end keep
		// returning EOF.
		if (fPos < fTokens.size() - 1) {
			fPos++;
		}
		return token;
	}

	private boolean eat(JSTokenType type) {
		if (at(type)) {
			next();
			return true;
		}
		return false;
	}

	private int start() {
		return tok().getStart();
	}

	private int lastEnd() {
		// This is -1 before the first token, so missing and empty nodes at the start of the text
		// sit at offset 0.
		return fPos == 0 ? -1 : fTokens.get(fPos - 1).getEnd();
	}

	/**
	 * @return true when a line ends between the previous token and the current one
	 */
	private boolean newline() {
		// It checks the raw characters between the two tokens, so a line end inside a comment
		// lying between them counts too.
		for (int i = lastEnd() + 1; i < start(); i++) {
			if (fSource.charAt(i) == '\n') {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the index of the token that closes the bracket at the index
	 */
	private int closing(int index) {
		int depth = 0;
		// Bracket kinds are counted together, not matched. Example: for "( a , ( b ) ) =>" from
		// the first "(", the depth goes 1, 2, 1, 0, and the second ")" is returned.
		for (int i = index; i < fTokens.size() - 1; i++) {
			JSTokenType type = typeAt(i);
			if (type == LPAREN || type == LBRACKET || type == LCURLY) {
				depth++;
			} else if ((type == RPAREN || type == RBRACKET || type == RCURLY) && --depth == 0) {
				return i;
			}
		}
		// With no closing token the EOF index comes back. typeAt of the next index also reads EOF,
		// so assignment then sees no arrow.
		return fTokens.size() - 1;
	}

	// ---- nodes

	/**
	 * Gives the node the range from start to the end of the last token read, or of its last child
	 * when that reaches further.
	 */
	private <T extends JSNode> T span(T node, int start) {
		IParseNode last = node.getLastChild();
		// Example: a node started at offset 10 whose last token read ends at 14 gets (10, 14).
		// When nothing was read since start, the range is the empty (start, start - 1).
		node.setLocation(start, Math.max(Math.max(lastEnd(), start - 1), last != null ? last.getEndingOffset() : -1));
		return node;
	}

	/**
	 * Reads the closing token and spans the node to it. A node left open reaches up to the token
	 * that ends it, so to the end of the text when the text ends first.
	 */
	private <T extends JSNode> T closed(T node, int start, JSTokenType close) {
		if (eat(close)) {
			return span(node, start);
		}
		// An unclosed node ends just before the next token. At the end of the text the EOF symbol
		// starts at the text length, so the node ends at length - 1.
		node.setLocation(start, start() - 1);
		return node;
	}

	private JSNode leaf(short nodeType) {
		return new JSNode(next(), nodeType);
	}

	private JSNode identifier() {
		return new JSIdentifierNode(next());
	}

	/**
	 * @return an empty identifier after the last token, for a name or operand still to be typed
	 */
	private JSNode missing() {
		// The range is (lastEnd + 1, lastEnd), zero characters long, and no token is consumed.
		return new JSIdentifierNode(new Symbol(IDENTIFIER.getIndex(), lastEnd() + 1, lastEnd(), ""));
	}

	private JSNode empty() {
		return new JSEmptyNode(lastEnd() + 1);
	}

	private JSNode name() {
		return atName() ? identifier() : missing();
	}

	/**
	 * Reads a bracketed, comma separated list from the opening token to the closing one. An item
	 * that reads nothing ends the list.
	 */
	private <T extends JSNode> T list(T node, JSTokenType close, Supplier<JSNode> item) {
		int start = start();
		next();
		while (!at(close) && !at(EOF)) {
			int pos = fPos;
			if (!eat(COMMA)) {
				JSNode child = item.get();
				// An item that moved nothing, such as a specifier returning null, is dropped and
				// ends the list. The unexpected token is left for closed, which leaves the node
				// open. Commas are eaten on their own, so "[1,,2]" adds only two children.
				if (fPos == pos) {
					break;
				}
				node.addChild(child);
			}
		}
		return closed(node, start, close);
	}

	// ---- documentation

	/**
	 * @return the documentation of the doc comment right before the current token
	 */
	private DocumentationBlock doc() {
		Map.Entry<Integer, Symbol> comment = fDocs ? fDocComments.lowerEntry(start()) : null;
		return comment != null && comment.getKey() > lastEnd() ? new SDocParser().parse(comment.getValue().value.toString()) : null;
	}

	/**
	 * Gives the documentation to the node and to the value it declares or assigns.
	 */
	private void document(JSNode node, DocumentationBlock doc) {
		if (doc == null || node == null) {
			return;
		}
		node.setDocumentation(doc);
		if (node instanceof JSVarNode || node instanceof JSExportDeclarationNode) {
			document((JSNode) node.getFirstChild(), doc);
		} else if (node instanceof JSDeclarationNode || node instanceof JSAssignmentNode || node instanceof JSNameValuePairNode) {
			document((JSNode) node.getLastChild(), doc);
		}
	}

	// ---- statements

	private void statements(JSNode parent, JSTokenType... ends) {
		// Stops at EOF or at any of the given end types without reading it, so the caller can eat
		// its own closing token.
		while (!at(EOF) && !Arrays.asList(ends).contains(type(0))) {
			int pos = fPos;
			JSNode statement = statement();
			// A statement that read nothing, such as one starting with ")", becomes a JSErrorNode
			// holding that token. That token is consumed, so the loop always moves on.
			if (fPos == pos) {
				statement = new JSErrorNode(next());
			}
			if (statement != null) {
				parent.addChild(statement);
			}
		}
	}

	/**
	 * @return the statement, null for an empty one
	 */
	private JSNode statement() {
		// doc must be taken before the body is read, because it compares against lastEnd, which
		// moves with every token.
		DocumentationBlock doc = doc();
		JSNode node = statementBody();
		document(node, doc);
		return node;
	}

	/**
	 * @return the statement that must follow, an empty node for an empty one
	 */
	private JSNode subStatement() {
		JSNode node = statement();
		// Keeps child positions fixed: "if (a) ; else b" still gives IF the condition, an empty
		// node, then b.
		return node != null ? node : empty();
	}

	private JSNode statementBody() {
		int s = start();
		// Checked before the switch because let is an identifier token.
		if (atDeclaration()) {
			return var(true);
		}
		switch (type(0)) {
		case SEMICOLON:
			next();
			return null;
		case LCURLY:
			// Text such as {"a": 1} falls through to expression and becomes an object literal
			// instead of a block.
			if (type(1) == STRING && type(2) == COLON) {
				break; // a JSON document
			}
			return block();
		case FUNCTION:
			return function();
		case CLASS:
			return classNode();
		case IF:
			next();
			// Children are the condition, the then statement and, only when else follows, the else
			// statement.
			JSNode node = new JSNode(JSNodeTypes.IF, condition(), subStatement());
			if (eat(ELSE)) {
				node.addChild(subStatement());
			}
			return span(node, s);
		case FOR:
			return forStatement();
		case WHILE:
			next();
			return span(new JSNode(JSNodeTypes.WHILE, condition(), subStatement()), s);
		case DO:
			next();
			JSNode body = subStatement();
			// The while keyword and the closing semicolon are optional, so an unfinished do loop
			// still gets its body and a condition.
			eat(WHILE);
			node = new JSNode(JSNodeTypes.DO, body, condition());
			eat(SEMICOLON);
			return span(node, s);
		case WITH:
			next();
			return span(new JSWithNode(condition(), subStatement()), s);
		case SWITCH:
			return switchStatement();
		case TRY:
			return tryStatement();
		case RETURN:
			next();
			// Nothing is read after return when a line break follows it. In "return\nx" the return
			// is empty and x is the next statement.
			node = new JSReturnNode(at(SEMICOLON) || at(RCURLY) || at(EOF) || newline() ? empty() : expression());
			eat(SEMICOLON);
			return span(node, s);
		case THROW:
			next();
			node = new JSNode(JSNodeTypes.THROW, expression());
			eat(SEMICOLON);
			return span(node, s);
		case BREAK:
		case CONTINUE:
			node = new JSNode(next().getId() == BREAK.getIndex() ? JSNodeTypes.BREAK : JSNodeTypes.CONTINUE);
			// A label is taken only on the same line, so in "break\nfoo" foo is the next
			// statement.
			if (at(IDENTIFIER) && !newline()) {
				node.addChild(identifier());
			}
			eat(SEMICOLON);
			return span(node, s);
		case DEBUGGER:
			node = leaf(JSNodeTypes.DEBUGGER);
			eat(SEMICOLON);
			return node;
		case IMPORT:
			// import( and import.meta fall through to expression, where primary reads import as an
			// identifier.
			if (type(1) == LPAREN || type(1) == DOT) {
				break; // import(...) and import.meta
			}
			return importDeclaration();
		case EXPORT:
			return exportDeclaration();
		case IDENTIFIER:
			// An "async function" declaration; the async token is skipped inside function.
			if (atWord("async") && type(1) == FUNCTION) {
				return function();
			}
			// An identifier followed by ":" is a label. The colon is skipped and the labelled
			// statement follows.
			if (type(1) == COLON) {
				JSNode label = identifier();
				next();
				return span(new JSNode(JSNodeTypes.LABELLED, label, subStatement()), s);
			}
			break;
		default:
		}
		JSNode expression = expression();
		eat(SEMICOLON);
		return expression;
	}

	/**
	 * @return the statements between braces; empty, and nothing read, without an opening brace
	 */
	private JSNode block() {
		int s = start();
		JSStatementsNode node = new JSStatementsNode();
		// Without "{", nothing is read and span gives the node the empty range (s, s - 1).
		if (eat(LCURLY)) {
			statements(node, RCURLY);
			return closed(node, s, RCURLY);
		}
		return span(node, s);
	}

	private JSNode condition() {
		// The parentheses are optional; a missing one is skipped without an error node.
		eat(LPAREN);
		JSNode node = expression();
		eat(RPAREN);
		return node;
	}

	private JSNode var(boolean statement) {
		int s = start();
		// Skips the keyword, whichever of var, const or let it is; the JSVarNode does not record
		// which one.
		next();
		JSVarNode node = new JSVarNode();
		do {
			int d = start();
			JSNode target = bindingTarget();
			// Without "=", the value is an empty node, so each JSDeclarationNode has two children:
			// target, then value.
			node.addChild(span(new JSDeclarationNode(target, eat(EQUAL) ? assignment() : empty()), d));
		} while (eat(COMMA));
		// In a for head the ";" is left for forStatement to read.
		if (statement) {
			eat(SEMICOLON);
		}
		return span(node, s);
	}

	private JSNode forStatement() {
		int s = start();
		next();
		// In "for await" the await is skipped and not recorded.
		if (atWord("await")) {
			next();
		}
		eat(LPAREN);
		fNoIn = true;
		JSNode init = at(SEMICOLON) ? empty() : atDeclaration() ? var(false) : expression();
		fNoIn = false;
		JSForNode node;
		// After in or of, the node holds init and the iterated expression. Otherwise it holds
		// init, test and update, with an empty node for each missing part. The body is added last
		// in both cases. Example: "for (;;) x" gives three empty nodes, then x.
		if (at(IN) || atWord("of")) {
			next();
			node = new JSForNode(init, expression());
		} else {
			eat(SEMICOLON);
			JSNode test = at(SEMICOLON) ? empty() : expression();
			eat(SEMICOLON);
			node = new JSForNode(init, test, at(RPAREN) ? empty() : expression());
		}
		eat(RPAREN);
		node.addChild(subStatement());
		return span(node, s);
	}

	private JSNode switchStatement() {
		int s = start();
		next();
		JSNode node = new JSSwitchNode(condition());
		if (eat(LCURLY)) {
			// Only case and default clauses are read. Each clause's statements stop at the next
			// case, default or "}" without consuming it.
			while (at(CASE) || at(DEFAULT)) {
				int c = start();
				JSNode clause = next().getId() == CASE.getIndex() ? new JSNode(JSNodeTypes.CASE, expression())
						: new JSNode(JSNodeTypes.DEFAULT);
				eat(COLON);
				statements(clause, CASE, DEFAULT, RCURLY);
				node.addChild(span(clause, c));
			}
			eat(RCURLY);
		}
		return span(node, s);
	}

	private JSNode tryStatement() {
		int s = start();
		next();
		JSNode node = new JSNode(JSNodeTypes.TRY, block());
		if (at(CATCH)) {
			int c = start();
			next();
			// A catch without parentheses gets an empty parameter, so a CATCH node holds a
			// parameter, then a block.
			JSNode parameter = eat(LPAREN) ? bindingTarget() : empty();
			eat(RPAREN);
			node.addChild(span(new JSNode(JSNodeTypes.CATCH, parameter, block()), c));
		}
		if (eat(FINALLY)) {
			node.addChild(block());
		}
		return span(node, s);
	}

	private JSNode importDeclaration() {
		int s = start();
		next();
		JSImportDeclarationNode node = new JSImportDeclarationNode();
		if (!at(STRING)) {
			int c = start();
			JSImportClauseNode clause = new JSImportClauseNode();
			// Example: "import a, {b as c} from 'm'" gives a clause with identifier a and a
			// JSNamedImportsNode, then the from clause. "import 'm'" gets no clause. A bare from
			// is not taken as the default name.
			if (at(IDENTIFIER) && !atWord("from")) {
				clause.addChild(identifier());
			}
			eat(COMMA);
			if (at(STAR)) {
				clause.addChild(star());
			} else if (at(LCURLY)) {
				clause.addChild(list(new JSNamedImportsNode(), RCURLY, this::specifier));
			}
			node.addChild(span(clause, c));
			if (atWord("from")) {
				next();
			}
		}
		node.addChild(from());
		eat(SEMICOLON);
		return span(node, s);
	}

	private JSNode exportDeclaration() {
		int s = start();
		next();
		JSExportDeclarationNode node = new JSExportDeclarationNode();
		if (eat(DEFAULT)) {
			// A default function or class is read as a declaration. Anything else, such as "export
			// default a + b", is read as a single assignment expression.
			node.addChild(at(FUNCTION) || atWord("async") && type(1) == FUNCTION ? function() : at(CLASS) ? classNode() : assignment());
			eat(SEMICOLON);
		} else if (at(STAR) || at(LCURLY)) {
			node.addChild(at(STAR) ? star() : list(new JSNode(JSNodeTypes.EXPORT_SPECIFIERS), RCURLY, this::specifier));
			if (atWord("from")) {
				next();
				node.addChild(from());
			}
			eat(SEMICOLON);
		} else {
			// Covers "export var", "export function" and "export class". document passes the doc
			// on through this node's first child.
			node.addChild(subStatement());
		}
		return span(node, s);
	}

	/**
	 * @return * or * as name, as a specifier
	 */
	private JSNode star() {
		int s = start();
		// The * is read by identifier, so the STAR token itself becomes the identifier node.
		JSNode node = new JSImportSpecifierNode(identifier());
		if (atWord("as")) {
			next();
			node.addChild(name());
		}
		return span(node, s);
	}

	/**
	 * @return name or name as local name; null when no name is here
	 */
	private JSNode specifier() {
		int s = start();
		// Returning null before reading anything makes list stop at this token.
		if (!at(STRING) && !atName()) {
			return null;
		}
		JSNode node = new JSImportSpecifierNode(at(STRING) ? new JSStringNode(next()) : identifier());
		if (atWord("as")) {
			next();
			node.addChild(name());
		}
		return span(node, s);
	}

	private JSNode from() {
		// With no string, the from clause is empty and sits right after the last token read.
		return at(STRING) ? new JSFromClauseNode(new JSStringNode(next())) : span(new JSFromClauseNode(), lastEnd() + 1);
	}

	// ---- functions and classes

	private JSNode function() {
		int s = start();
		if (atWord("async")) {
			next();
		}
		next();
		eat(STAR);
		// An unnamed function gets an empty name node, so a JSFunctionNode always holds a name,
		// parameters and a body. async and * are consumed and not recorded.
		JSNode name = at(IDENTIFIER) ? identifier() : empty();
		JSNode parameters = parameters();
		return span(new JSFunctionNode(name, parameters, block()), s);
	}

	private JSNode parameters() {
		// Without "(", nothing is read and the parameters node is empty, right after the last
		// token.
		return at(LPAREN) ? list(new JSParametersNode(), RPAREN, this::parameter) : span(new JSParametersNode(), lastEnd() + 1);
	}

	private JSNode parameter() {
		int s = start();
		return eat(ELLIPSIS) ? span(new JSSpreadElementNode(bindingTarget()), s) : bindingElement();
	}

	private JSNode arrow(int start, JSNode parameters) {
		// next reads the "=>". A body without "{" is one assignment expression, so in "x => a, b"
		// the comma ends the arrow.
		next();
		return span(new JSArrowFunctionNode(parameters, at(LCURLY) ? block() : assignment()), start);
	}

	private JSNode classNode() {
		int s = start();
		next();
		JSNode name = at(IDENTIFIER) ? identifier() : empty();
		JSNode superClass = empty();
		if (at(EXTENDS)) {
			int e = start();
			next();
			// call(true) reads a heritage such as mixin(Base).Inner and stops at the "{" of the
			// class body.
			superClass = span(new JSClassExtendsNode(call(true)), e);
		}
		JSClassNode node = new JSClassNode(name, superClass);
		if (eat(LCURLY)) {
			while (!at(RCURLY) && !at(EOF)) {
				int pos = fPos;
				// Stray semicolons are skipped. A token that cannot start a member makes no
				// progress and ends the body.
				JSNode member = eat(SEMICOLON) ? null : member(true);
				if (fPos == pos) {
					break;
				}
				if (member != null) {
					node.addChild(member);
				}
			}
			eat(RCURLY);
		}
		return span(node, s);
	}

	/**
	 * Reads a class member or an object literal property: a JSMethodNode for a class method, a
	 * JSNameValuePairNode otherwise, holding the method for a shorthand method.
	 * 
	 * @return null when nothing here can be a member
	 */
	private JSNode member(boolean inClass) {
		int s = start();
		DocumentationBlock doc = doc();
		if (!inClass && eat(ELLIPSIS)) {
			return span(new JSSpreadElementNode(assignment()), s);
		}
		// Modifiers are skipped, not recorded, while the next token can still be a key. In "static
		// async *gen() {}" all three go, while in "get() {}" the "(" keeps get as the method name.
		while (at(STAR) || (atWord("static") || atWord("get") || atWord("set") || atWord("async"))
				&& (type(1) == IDENTIFIER || type(1) == STRING || type(1) == NUMBER || type(1) == LBRACKET
						|| type(1) == STAR || Character.isLetter(type(1).getName().charAt(0)))) {
			next();
		}
		JSNode key = propertyName();
		if (key == null) {
			return null;
		}
		JSNode node;
		if (at(LPAREN)) {
			JSNode parameters = parameters();
			JSNode method = span(new JSMethodNode(key, parameters, block()), s);
			// In a class the method stands alone. In an object literal it is wrapped in a pair
			// that has no colon or value.
			node = inClass ? method : span(new JSNameValuePairNode(method, null, null), s);
		} else if (at(inClass ? EQUAL : COLON)) {
			Symbol colon = next();
			// A class field uses "=" and keeps no separator; an object property keeps its colon
			// symbol.
			node = span(new JSNameValuePairNode(key, inClass ? null : colon, assignment()), s);
		} else {
			// Shorthand "{a}" or a class field without a value becomes a pair holding only the
			// key.
			node = span(new JSNameValuePairNode(key, null, null), s);
		}
		document(node, doc);
		return node;
	}

	/**
	 * @return the name of a property: identifier, keyword, string, number or [computed]; null
	 *         when none is here
	 */
	private JSNode propertyName() {
		switch (type(0)) {
		case STRING:
			return new JSStringNode(next());
		case NUMBER:
			return new JSNumberNode(next());
		case LBRACKET:
			next();
			// The computed key is one assignment expression; a missing "]" is skipped.
			JSNode node = new JSComputedPropertyNode(assignment());
			eat(RBRACKET);
			return node;
		default:
			return atName() ? identifier() : null;
		}
	}

	// ---- binding patterns

	private JSNode bindingTarget() {
		if (at(LCURLY)) {
			return list(new JSObjectPatternNode(), RCURLY, this::bindingProperty);
		}
		if (at(LBRACKET)) {
			// Array pattern items are read by parameter, so rest elements and defaults work. Holes
			// from consecutive commas add no child.
			return list(new JSNode(JSNodeTypes.ARRAY_PATTERN), RBRACKET, this::parameter);
		}
		return at(IDENTIFIER) ? identifier() : missing();
	}

	private JSNode bindingElement() {
		int s = start();
		JSNode target = bindingTarget();
		return eat(EQUAL) ? span(new JSNode(JSNodeTypes.DEFAULT_VALUE, target, assignment()), s) : target;
	}

	private JSNode bindingProperty() {
		int s = start();
		JSNode node = new JSBindingPropertyValueNode();
		if (eat(ELLIPSIS)) {
			node.addChild(span(new JSSpreadElementNode(bindingTarget()), s));
			return span(node, s);
		}
		JSNode key = propertyName();
		if (key == null) {
			return null;
		}
		// "key: target" becomes a pair whose value is a binding element. Shorthand "{a = 1}" gives
		// the key, then the default, as children.
		if (at(COLON)) {
			Symbol colon = next();
			node.addChild(span(new JSNameValuePairNode(key, colon, bindingElement()), s));
		} else {
			node.addChild(key);
			if (eat(EQUAL)) {
				node.addChild(assignment());
			}
		}
		return span(node, s);
	}

	// ---- expressions

	private JSNode expression() {
		int s = start();
		JSNode node = assignment();
		if (!at(COMMA)) {
			return node;
		}
		// A COMMA node is made only when a comma follows, and it holds each assignment in order.
		node = new JSNode(JSNodeTypes.COMMA, node);
		while (eat(COMMA)) {
			node.addChild(assignment());
		}
		return span(node, s);
	}

	private JSNode assignment() {
		int s = start();
		// async counts as one token of lookahead only before a name or "(". It is then skipped
		// without being recorded, while the arrow's range still starts at it.
		int async = atWord("async") && (type(1) == IDENTIFIER || type(1) == LPAREN) ? 1 : 0;
		if (type(async) == IDENTIFIER && type(async + 1) == ARROW) {
			fPos += async;
			return arrow(s, new JSParametersNode(identifier()));
		}
		// Example: for "async (a) => a", closing finds the ")" and the token after it is the
		// arrow. In "async(x)" no arrow follows, so it is read as a call.
		if (type(async) == LPAREN && typeAt(closing(fPos + async) + 1) == ARROW) {
			fPos += async;
			return arrow(s, parameters());
		}
		// yield is an operator only before * or an operand start; otherwise it stays an
		// identifier.
		if (atWord("yield") && (type(1) == STAR || OPERAND_STARTS.contains(type(1)))) {
			next();
			eat(STAR);
			return span(new JSNode(JSNodeTypes.YIELD, assignment()), s);
		}
		JSNode left = conditional();
		JSTokenType operator = type(0);
		if (!operator.isAssignment()) {
			return left;
		}
		next();
		// Recursing into assignment makes assignment right-associative: "a = b = c" assigns b = c
		// first.
		JSNode right = assignment();
		// The node type of a compound operator such as "+=" is COMPOUND_ASSIGN offset by the
		// operator's token index, so each operator gets its own type.
		return span(operator == EQUAL ? new JSAssignmentNode(left, right)
				: new JSBinaryNode((short) (JSNodeTypes.COMPOUND_ASSIGN + operator.getIndex()), left, right), s);
	}

	private JSNode conditional() {
		int s = start();
		// Starts at precedence 1, so every binary operator is read here.
		JSNode test = binary(1);
		if (!eat(QUESTION)) {
			return test;
		}
		JSNode whenTrue = assignment();
		eat(COLON);
		return span(new JSConditionalNode(test, whenTrue, assignment()), s);
	}

	/**
	 * Reads operators of at least the given precedence, left to right except for **.
	 */
	private JSNode binary(int precedence) {
		int s = start();
		JSNode left = unary();
		// Example: in "a - b - c" the right side is read at a higher precedence and takes only b,
		// so the loop builds ((a - b) - c). ** recurses at the same precedence, so "a ** b ** c"
		// nests on the right. in is refused while fNoIn is set.
		for (JSTokenType operator = type(0); operator.getPrecedence() >= precedence && !(operator == IN && fNoIn); operator = type(0)) {
			next();
			JSNode right = binary(operator == STAR_STAR ? operator.getPrecedence() : operator.getPrecedence() + 1);
			left = span(new JSBinaryNode((short) (JSNodeTypes.BINARY + operator.getIndex()), left, right), s);
		}
		return left;
	}

	private JSNode unary() {
		int s = start();
		JSTokenType operator = type(0);
		if (PREFIX_OPERATORS.contains(operator)) {
			next();
			// Nested prefixes recurse, so "!-x" gives NOT over MINUS over x. The node type is
			// UNARY offset by the token index.
			return span(new JSNode((short) (JSNodeTypes.UNARY + operator.getIndex()), unary()), s);
		}
		if (atWord("await") && OPERAND_STARTS.contains(type(1))) {
			next();
			return span(new JSNode(JSNodeTypes.AWAIT, unary()), s);
		}
		JSNode node = call(true);
		// A postfix operator counts only on the same line. In "a\n++b" the ++ is left to start the
		// next statement.
		if ((at(PLUS_PLUS) || at(MINUS_MINUS)) && !newline()) {
			node = new JSNode((short) (JSNodeTypes.POSTFIX + type(0).getIndex()), node);
			next();
			return span(node, s);
		}
		return node;
	}

	/**
	 * Reads an operand with its property accesses and, when calls is true, its calls.
	 */
	private JSNode call(boolean calls) {
		int s = start();
		JSNode node = at(NEW) ? construct() : primary();
		while (true) {
			if (at(DOT) || at(QUESTION_DOT)) {
				Symbol dot = next();
				// "a?.b" makes a property node. For "a?.(x)" and "a?.[i]", only the "?." is
				// consumed, and the next pass reads the call or element on the same node.
				if (dot.getId() == DOT.getIndex() || !at(LPAREN) && !at(LBRACKET)) {
					node = span(new JSGetPropertyNode(node, dot, name()), s);
				}
			} else if (eat(LBRACKET)) {
				JSNode index = expression();
				eat(RBRACKET);
				node = span(new JSGetElementNode(node, index), s);
			} else if (calls && at(LPAREN)) {
				node = span(new JSInvokeNode(node, list(new JSArgumentsNode(), RPAREN, this::element)), s);
			} else if (calls && at(TEMPLATE)) {
				// A template right after the operand becomes a tagged template with the template
				// token as a leaf.
				node = span(new JSNode(JSNodeTypes.TAGGED_TEMPLATE, node, leaf(JSNodeTypes.TEMPLATE)), s);
			} else {
				return node;
			}
		}
	}

	private JSNode construct() {
		int s = start();
		Symbol keyword = next();
		// new.target: the new keyword becomes an identifier and the property is read after the
		// dot.
		if (at(DOT)) {
			return span(new JSGetPropertyNode(new JSIdentifierNode(keyword), next(), name()), s);
		}
		// calls is false so the callee stops before "(", leaving the argument list to construct:
		// "new A.B(x)" has callee A.B.
		JSNode callee = call(false);
		// "new A" without parentheses gets an empty arguments node right after A.
		JSNode arguments = at(LPAREN) ? list(new JSArgumentsNode(), RPAREN, this::element) : span(new JSArgumentsNode(), lastEnd() + 1);
		return span(new JSConstructNode(callee, arguments), s);
	}

	private JSNode element() {
		int s = start();
		return eat(ELLIPSIS) ? span(new JSSpreadElementNode(assignment()), s) : assignment();
	}

	private JSNode primary() {
		int s = start();
		switch (type(0)) {
		case IDENTIFIER:
			return atWord("async") && type(1) == FUNCTION ? function() : identifier();
		case IMPORT:
			// import followed by "(" or "." is read as an identifier.
			return identifier();
		case THIS:
			return new JSThisNode(next());
		case TRUE:
			return new JSTrueNode(next());
		case NUMBER:
			return new JSNumberNode(next());
		case STRING:
			return new JSStringNode(next());
		case FALSE:
			return leaf(JSNodeTypes.FALSE);
		case NULL:
			return leaf(JSNodeTypes.NULL);
		case SUPER:
			return leaf(JSNodeTypes.SUPER);
		case REGEX:
			return leaf(JSNodeTypes.REGEX);
		case TEMPLATE:
			return leaf(JSNodeTypes.TEMPLATE);
		case LPAREN:
			next();
			JSNode node = new JSGroupNode(expression());
			eat(RPAREN);
			return span(node, s);
		case LBRACKET:
			return list(new JSArrayNode(), RBRACKET, this::element);
		case LCURLY:
			return list(new JSObjectNode(), RCURLY, () -> member(false));
		case FUNCTION:
			return function();
		case CLASS:
			return classNode();
		case LESS:
			if (fJsx && (type(1) == IDENTIFIER || type(1) == GREATER)) {
				// The tokens from "<" on are dropped, the scanner reads the element as one JSX
				// token, and scan appends the tokens after it. leaf then consumes that JSX token.
				fTokens.subList(fPos, fTokens.size()).clear();
				fTokens.add(fScanner.nextJsx(s));
				scan();
				return leaf(JSNodeTypes.JSX);
			}
			// No token is consumed. A statement starting here read nothing, so statements turns
			// its token into a JSErrorNode.
			return missing();
		default:
			return missing();
		}
	}
}
