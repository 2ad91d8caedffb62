/*
 * Holds a text buffer together with an optional URI, a scope name, a location type and a
 * completion string, and answers language questions from the scope. A sub-document copies one
 * range of its parent's text and keeps the parent's URI. It takes its own scope and keeps a link
 * back to the parent. On first request, a JFace document is built from the text and then reused
 * for partition lookups. The language id sent to the VS Code side is either set explicitly or
 * derived from the scope.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.TextDocumentIdentifier;

public class TextDocument {
    /**
     * The text every offset-based accessor indexes into; offsets run from 0 to length() - 1.
     */
    private StringBuffer fContents;
    /**
     * Built from the text on the first asJFaceDocument call and returned as is afterwards.
     */
    private Document fJFaceDocument;
    private URI fUri;
    private String fScope;
    private String fLocationType;
    private String fFullCompletions = "";
    private String fLangId;
    private TextDocument fParentDocument;

    public TextDocument(String contents) {
        fContents = new StringBuffer(contents);
    }

    /**
     * If the read fails, the document is empty but keeps the file URI, so getFileName and
     * vscodeDocumentIdentifier still work.
     */
    public TextDocument(File file) {
        fUri = file.toURI();
        try {
            fContents = new StringBuffer(FileUtils.readFileToString(file));
        } catch (IOException e) {
            fContents = new StringBuffer();
            IdeLog.logError(null, e);
        }
    }

    public boolean isSub() {
        return fParentDocument != null;
    }

    /**
     * The range is in this document's offsets, but the sub-document starts again at 0: a range
     * starting at 10 with length 5 copies parent chars 10 to 14, which become sub offsets 0 to 4.
     */
    public TextDocument sub(IRange range, String scope) {
        TextDocument sub = new TextDocument(get(range.getStartingOffset(), range.getLength()));
        sub.setScope(scope);
        sub.setURI(getURI());
        sub.setParent(this);
        return sub;
    }

    private void setParent(TextDocument textDocument) {
        fParentDocument = textDocument;
    }

    public TextDocument getParent() {
        return fParentDocument;
    }

    public String get() {
        return fContents.toString();
    }

    /**
     * Returns the last path segment of the URI, for example "index.html" for a URI ending in
     * /a/b/index.html, or "" when there is no URI.
     */
    public String getFileName() {
        if (fUri == null) {
            return "";
        }
        return new Path(fUri.getPath()).lastSegment();
    }

    /**
     * The end offset is exclusive, and StringBuffer.substring throws
     * StringIndexOutOfBoundsException if startOffset + length exceeds length().
     */
    public String get(int startOffset, int length) {
        return fContents.substring(startOffset, startOffset + length);
    }

    public void setLangId(String langid) {
        this.fLangId = langid;
    }

    public char getChar(int offset) {
        return fContents.charAt(offset);
    }

    public void setLocationType(String type) {
        fLocationType = type;
    }

    public int length() {
        return fContents.length();
    }

    public String getScope() {
        return fScope;
    }

    public void setScope(String scope) {
        fScope = scope;
    }

    public void setURI(URI uri) {
        fUri = uri;
    }

    public URI getURI() {
        return fUri;
    }

    public IDocument asJFaceDocument() {
        if (fJFaceDocument != null) {
            return fJFaceDocument;
        }
        return fJFaceDocument = new Document(get());
    }

    public InputStream openInputStream() {
        return null;
    }

    public String getCharset() {
        return null;
    }

    public boolean isJavascript() {
        return "source.js".equals(getScope());
    }

    public boolean isCSS() {
        return "source.css".equals(getScope());
    }

    /**
     * Partition types beginning with "__js_" count as JavaScript; any exception, such as a bad
     * offset, is printed and treated as not JavaScript.
     */
    public boolean isJavascriptPartition(int offset) {
        try {
            return asJFaceDocument().getPartition(offset).getType().startsWith("__js_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isHTML() {
        return "text.html.basic".equals(getScope());
    }

    public boolean isVue() {
        return "source.vue.html".equals(getScope());
    }

    public IParseRootNode getAST() {
        return null;
    }

    public String getLocationType() {
        return fLocationType;
    }

    public void setFullCompletions(String fullCompletions) {
        this.fFullCompletions = fullCompletions;
    }

    public String getFullCompletions() {
        return fFullCompletions;
    }

    /**
     * Empty scopes are ignored, and each added scope is joined with a leading space: starting from
     * null, adding "a" then "b" gives " a b".
     */
    public void addLocationType(String scope) {
        if(StringUtil.isEmpty(scope)) {
            return;
        }
        if(fLocationType == null) {
            fLocationType = "";
        }
        fLocationType = fLocationType + " " + scope;
    }

    public String vscodeLangId() {
        // A non-empty explicit id set through setLangId wins over the scope mapping.
        return StringUtil.isEmpty(fLangId) ? LanguageServer.vscodeLangId(getScope()) : fLangId;
    }

    public TextDocumentIdentifier vscodeDocumentIdentifier() {
        TextDocumentIdentifier documentIdentifier = new TextDocumentIdentifier();
        // Needs a URI; a document built from a plain string has none unless setURI was called.
        documentIdentifier.setUri(getURI().toString());
        return documentIdentifier;
    }

}
