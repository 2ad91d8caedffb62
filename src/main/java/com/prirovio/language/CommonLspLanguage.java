/*
 * Connects the editor to an external language server over JSON-RPC streams and turns its answers
 * into completion proposals, signature details and go-to-definition targets. A subclass supplies
 * the streams through getTransport and detects its plugin in checkInstalled. startLSPServer then
 * builds the LSP channel, starts its reader thread, sends initialize and, once that is answered,
 * the initialized notification. Each editor feature first calls ensureDocumentOpen to push the
 * current text, then asks the server through LSP, whose request method blocks on a shared id-keyed
 * map until the reader thread stores the reply or five seconds pass. Server line and column
 * positions are mapped back to editor offsets, with range_start added when only an embedded region
 * was sent.
 */
package com.prirovio.language;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.css.CSSContentProcessor;
import com.prirovio.language.lsp.LinkSupportDefinitionCapabilities;

import io.dcloud.index.core.BuildContextType;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.index.core.Index;
import io.dcloud.index.core.build.BuildContext;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.MapResultMessage;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage;
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;

public class CommonLspLanguage implements ILanguage {
	private static final Logger LOG = Logger.getLogger(CommonLspLanguage.class.getName());
	public static final String NODE_PLUGIN = "node";
	/**
	 * Capabilities the server reported in its initialize answer; stays null if that request got no
	 * answer or was interrupted.
	 */
	private ServerCapabilities fServerCapabilities;
	/**
	 * Channel to the running server; null until startLSPServer reaches createLSP, and the
	 * completion, signature and definition paths return no result while it is null.
	 */
	private CommonLspLanguage.LSP fLanguageServer;
	/**
	 * Language id given to the fragment documents built for embedded regions.
	 */
	protected String fLangId;
	/**
	 * Starts true and is replaced after initialize by whether the server's workspace capabilities
	 * report workspace folders as supported.
	 */
	private boolean fInitiallySupportsWorkspaceFolders;

	/**
	 * Receives the server's notifications and requests on the reader thread; it only prints the
	 * method name and the params as JSON to standard output.
	 */
	private static class LanguageClient {
		/**
		 * RPC method that's delegated by the message consumer.
		 */
		public void invokeRpc(String method, Object params) {
			System.out.println(method);
			System.out.println(new Gson().toJson(params));
		}
	}
	
	/**
	 * Gson target for a whole serialized response envelope: its "result" member fills result, and
	 * Gson ignores the other members such as id and jsonrpc, which lets completion parse the text
	 * from invoke directly.
	 */
	public static class CompletionResult {
		Either<List<CompletionItem>, CompletionList> result;

		public Either<List<CompletionItem>, CompletionList> getResult() {
			return result;
		}

		public void setResult(Either<List<CompletionItem>, CompletionList> result) {
			this.result = result;
		}
	}

	/**
	 * Pair of streams to the server process: input carries the server's output to the reader,
	 * output carries client messages to the server.
	 */
	protected static class Transport {
		public InputStream input;
		public OutputStream output;
	}

	/**
	 * JSON-RPC endpoint: one reader thread parses incoming messages and dispatches them, while
	 * callers on other threads write requests and block in request until their reply arrives.
	 */
	public static class LSP {
		/**
		 * Request ids go out as the strings "1", "2" and so on, because incrementAndGet runs
		 * before the first use.
		 */
		private final AtomicInteger nextRequestId = new AtomicInteger();
		/**
		 * Maps a request id to either the empty placeholder a waiting caller sleeps on or the
		 * server's reply; shared by the reader thread and requesting threads, which lock it while
		 * they check and insert.
		 */
		private Map<String, ResponseMessage> fRequestLocks = new HashMap<String, ResponseMessage>();
		private LanguageClient fClient;
		private StreamMessageProducer fReader;
		private StreamMessageConsumer fWriter;
		private MessageConsumer fMessageConsumer;
		private MessageJsonHandler fJsonHandler;

		/**
		 * Reader and writer share one handler; nothing is read until listening starts the thread.
		 */
		public LSP(LanguageClient client, InputStream input, OutputStream output) {
			this.fClient = client;
			// The handler is built with no registered methods; callers below convert results into
			// concrete types through the handler's Gson.
			fJsonHandler = new MessageJsonHandler(Collections.emptyMap());
			this.fReader = new StreamMessageProducer(input, fJsonHandler);
			this.fWriter = new StreamMessageConsumer(output, fJsonHandler);
			// Dispatch runs on the reader thread, so a handler that blocks here stops all further
			// messages, including replies that request is waiting for.
			this.fMessageConsumer = new MessageConsumer() {
				public void consume(Message message) throws JsonRpcException {
					if (message instanceof MapResultMessage) {
						MapResultMessage mapResult = (MapResultMessage) message;
						// An id-less MapResultMessage is rebuilt as a notification from its body's
						// method and params, so the typed branches below treat it as one.
						if (mapResult.getId() == null) {
							NotificationMessage msg = new NotificationMessage();
							msg.setJsonrpc(mapResult.getJsonrpc());
							msg.setMethod(mapResult.getBody().get("method").toString());
							msg.setParams(mapResult.getBody().get("params"));
							message = msg;
						}
					}
					if (message instanceof NotificationMessage) {
						NotificationMessage notificationMessage = (NotificationMessage) message;
						LSP.this.handleNotification(notificationMessage);
					} else if (message instanceof RequestMessage) {
						RequestMessage requestMessage = (RequestMessage) message;
						LSP.this.handleRequest(requestMessage);
					} else if (message instanceof ResponseMessage) {
						ResponseMessage responseMessage = (ResponseMessage) message;
						LSP.this.handleResponse(responseMessage);
					} else if (message instanceof MapResultMessage) {
						MapResultMessage result = (MapResultMessage) message;
						ResponseMessage responseMessage = new ResponseMessage();
						responseMessage.setId(result.getId());
						responseMessage.setJsonrpc(result.getJsonrpc());
						responseMessage.setResult(result.getResult());
						LSP.this.handleResponse(responseMessage);
					} else {
						LOG.log(Level.WARNING, "Unkown message type.", message);
					}
				}
			};
		}

		/**
		 * Must run before any request, or no reply is ever read and each request waits out its
		 * five second limit; the thread stays in listen while the input stream delivers messages.
		 */
		public void listening() {
			new Thread(new Runnable() {
				public void run() {
					LSP.this.fReader.listen(fMessageConsumer);
				}
			}, "Thread for lsp").start();
		}

		/**
		 * Stores the reply under its id whether or not a caller is waiting yet. If request already
		 * left a placeholder under that id, the placeholder is swapped for the reply and the
		 * caller sleeping on it is woken. If not, request finds the stored reply right after
		 * sending and returns it without waiting.
		 */
		protected void handleResponse(ResponseMessage responseMessage) {
			ResponseMessage lock = null;
			synchronized (fRequestLocks) {
				if (fRequestLocks.containsKey(responseMessage.getId())) {
					lock = fRequestLocks.get(responseMessage.getId());
				}
				fRequestLocks.put(responseMessage.getId(), responseMessage);
			}
			if (lock != null) {
				// notifyAll needs the placeholder's monitor, the same one request holds while it
				// waits.
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}

		protected void handleNotification(NotificationMessage notificationMessage) {
			fClient.invokeRpc(notificationMessage.getMethod(), notificationMessage.getParams());
		}

		protected void handleRequest(RequestMessage requestMessage) {
			fClient.invokeRpc(requestMessage.getMethod(), requestMessage.getParams());
			// The client carries out no request, so each is answered as unsupported and the server
			// does not wait for a reply.
			ResponseMessage response = new ResponseMessage();
			// Reusing the raw id echoes a numeric or string id exactly as the server sent it.
			response.setRawId(requestMessage.getRawId());
			response.setJsonrpc("2.0");
			response.setError(new ResponseError(ResponseErrorCode.MethodNotFound, "Unsupported request method: " + requestMessage.getMethod(), null));
			fWriter.consume(response);
		}

		/**
		 * Notifications carry no id, and nothing waits for an answer.
		 */
		public void notify(String method, Object params) {
			NotificationMessage notify = createNotificationMessage(method, params);
			fWriter.consume(notify);
		}

		/**
		 * Returns the whole response envelope as JSON text, not only the result; null if the wait
		 * is interrupted.
		 */
		private String invoke(String method, Object params) {
			RequestMessage reqMsg = createRequestMessage(method, params);
			ResponseMessage resp;
			try {
				resp = request(reqMsg);
				return fJsonHandler.serialize(resp);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Round-trips the result through JSON text so the generic object from the handler becomes
		 * an instance of clazz; a missing result serializes to "null" and comes back as null.
		 */
		public <T> T getObject(String method, Object params, Class<T> clazz) {
			RequestMessage reqMsg = createRequestMessage(method, params);
			ResponseMessage resp;
			try {
				resp = request(reqMsg);
				Object result = resp.getResult();
				String body = fJsonHandler.getGson().toJson(result);
				return fJsonHandler.getGson().fromJson(body, clazz);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Definition-style answers may be a single object or an array, so the array form is tried
		 * first; when Gson rejects it, the single object is wrapped in a one-element list.
		 * Example: a lone {"uri":...,"range":...} fails as List<Location> and becomes a list of
		 * one Location. A null result gives a null list.
		 */
		public <T> List<T> getList(String method, Object params, Class<T> clazz) {
			RequestMessage reqMsg = createRequestMessage(method, params);
			List<T> list = new ArrayList<T>();
			ResponseMessage resp;
			try {
				resp = request(reqMsg);
				Object result = resp.getResult();
				String body = fJsonHandler.getGson().toJson(result);
				// Hand-built List<clazz> type, because a class parameter alone cannot form a
				// generic type literal at runtime.
				ParameterizedType type = new ParameterizedType() {
					public Type getRawType() {
						return List.class;
					}

					public Type getOwnerType() {
						return null;
					}

					public Type[] getActualTypeArguments() {
						return new Type[] { clazz };
					}
				};
				try {
					list = fJsonHandler.getGson().fromJson(body, type);
				} catch (JsonSyntaxException e) {
					list.add(fJsonHandler.getGson().fromJson(body, clazz));
				}
				return list;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Sends first, then registers, so the reply can arrive in between; the map is checked for
		 * a stored reply under this id before a placeholder is added. Otherwise the caller sleeps
		 * on the placeholder for at most 5000 ms, and handleResponse replaces the map entry and
		 * wakes it. The final remove returns the reply, or the empty placeholder itself if none
		 * came in time, so callers then see a message with no result.
		 */
		public ResponseMessage request(RequestMessage request) throws InterruptedException {
			fWriter.consume(request);
			ResponseMessage resp = new ResponseMessage();
			synchronized (fRequestLocks) {
				if (fRequestLocks.containsKey(request.getId())) {
					return fRequestLocks.remove(request.getId());
				}
				fRequestLocks.put(request.getId(), resp);
			}
			synchronized (resp) {
				// The placeholder's id is not set anywhere, so this check holds and the wait
				// starts; it ends on notifyAll, after 5000 ms, or on a spurious wakeup.
				if (StringUtil.isEmpty(resp.getId())) {
					resp.wait(5000L);
				}
			}
			return fRequestLocks.remove(request.getId());
		}
		
		protected NotificationMessage createNotificationMessage(String method, Object parameter) {
			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.setJsonrpc("2.0");
			notificationMessage.setMethod(method);
			notificationMessage.setParams(parameter);
			return notificationMessage;
		}
		
		protected RequestMessage createRequestMessage(String method, Object parameter) {
			RequestMessage requestMessage = new RequestMessage();
			requestMessage.setId(String.valueOf(nextRequestId.incrementAndGet()));
			requestMessage.setMethod(method);
			requestMessage.setParams(parameter);
			return requestMessage;
		}

		/**
		 * Parses the serialized envelope from invoke into CompletionResult, whose Either field the
		 * handler's Gson fills as a plain list or a CompletionList. When invoke returns null, Gson
		 * yields null and so does this method.
		 */
		public Either<List<CompletionItem>, CompletionList> completion(CompletionParams params){
			String jsonContent = invoke("textDocument/completion", params);
			CompletionResult result = fJsonHandler.getGson().fromJson(jsonContent, CompletionResult.class);
			if (result != null) {
				return result.getResult();
			}
			return null;
		}
		
		/**
		 * Builds one map per signature: "returnTypes" holds the text after the last colon of the
		 * label for TypeScript scopes and "" otherwise, and "parametersInfo" holds strings of the
		 * form name~~~type~~~description. A JSONException stops parsing and returns the signatures
		 * finished so far.
		 */
		public List<HashMap<String, Object>> signatureHelp(TextDocumentPositionParams params, String scope) {
			String jsonContent = invoke("textDocument/signatureHelp", params);
			List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonContent);
				JSONObject resultObject = jsonObject.getJSONObject("result");
				JSONArray signatures = resultObject.getJSONArray("signatures");
				for(int i = 0; i < signatures.length(); i++) {
					JSONObject signature = signatures.getJSONObject(i);
					String label = signature.getString("label");
					String[] labels;	
					String parameterName;
					String parameterType;
					String returnType = "";
					// Example: "foo(a: number): string" splits on ":" into "foo(a", " number)" and
					// " string", so the return type is " string" with its leading space; a label
					// without a colon is taken whole.
					if(scope.equals("source.ts") || scope.equals("source.tsx")) {
						labels = label.split(":");
						if (labels.length != 0) {
							returnType = labels[labels.length - 1];
						}
					}
					JSONArray parameters = signature.getJSONArray("parameters");
					HashMap<String, Object> funcInfo = new HashMap<String, Object>();
					List<String> parametersInfo = new ArrayList<String>();
					for(int j = 0; j < parameters.length(); j++) {
						JSONObject parameter = parameters.getJSONObject(j);
						String paraLabel = parameter.getString("label");
						labels = paraLabel.split(" ");
						parameterType = "";
						parameterName = "";
						// For scopes other than TypeScript and PHP, name and type stay empty and
						// only the description is filled.
						if (labels.length != 0) {
							if(scope.equals("source.ts") || scope.equals("source.tsx")) {
								// A TypeScript label such as "a: number" splits on spaces into
								// "a:" and "number"; a label without a space has no type.
								parameterType = labels.length > 1 ? labels[1] : "";
								parameterName = labels[0];
							}
							else if(scope.equals("source.php")) {
								parameterType = labels[0].contains("$") ? "" : labels[0];
								// A PHP label such as "int $x" gives type "int" and name "$x", the
								// rest after the first space; an untyped "$x" or "$x = 5" has no
								// type and is all name.
								parameterName = parameterType.isEmpty() ? paraLabel : paraLabel.substring(paraLabel.indexOf(' ') + 1);
							}
						}
						String parameterDesc = "";
						// Only paragraph and bold tags are stripped; any other markup in the
						// documentation text passes through.
						if(parameter.has("documentation")) {
							parameterDesc = parameter.getString("documentation");
							parameterDesc = parameterDesc.replaceAll("<p>", "");
							parameterDesc = parameterDesc.replaceAll("</p>", "");
							parameterDesc = parameterDesc.replaceAll("<b>", "");
							parameterDesc = parameterDesc.replaceAll("</b>", "");
						}
						// Example: TypeScript label "a: number" with documentation "The count"
						// gives "a:~~~number~~~The count".
						parametersInfo.add(parameterName + "~~~" + parameterType + "~~~" + parameterDesc);
					}
					funcInfo.put("parametersInfo", parametersInfo);
					funcInfo.put("returnTypes", returnType);
					results.add(funcInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return results;
		}
	}

	/**
	 * Set by checkInstalled or setInstalled; startLSPServer refuses to start while it is false.
	 */
	private boolean fInstalled;
	/**
	 * Incompleteness flag of the most recent CompletionList; a plain-list answer leaves the
	 * previous value, and the flag chooses how the next items become proposals.
	 */
	private boolean isIncomplete;
	/**
	 * URI string to the last document version sent to the server, kept by ensureDocumentOpen.
	 */
	private Map<String, Integer> docVersions = new HashMap<String, Integer>();

	/**
	 * checkInstalled runs during construction, so an override runs before the subclass's own field
	 * initializers and constructor body.
	 */
	public CommonLspLanguage(String langId) {
		this.fInitiallySupportsWorkspaceFolders = true;
		this.fInstalled = false;
		this.fLangId = langId;
		this.checkInstalled();
	}
	
	/**
	 * startLSPServer calls this first, so with this base version a prior setInstalled(true) is
	 * undone and starting always fails.
	 */
	protected void checkInstalled() { // sub class should check when plugin has installed
		this.fInstalled = false;
	}
	
	public String getPluginPath() {
		return LanguageServer.getPluginPath();
	}
	
	/**
	 * projectPath must not be null; an empty path leaves rootPath and rootUri unset.
	 */
	public void startLSPServer(String projectPath) throws Exception {
		checkInstalled();
		if (!isInstalled()) {
			throw new IllegalArgumentException("插件路径不存在");
		}
		// getTransport throws in this class, so its exception reaches the caller unless a subclass
		// supplies streams.
		Transport trans = this.getTransport();
		fLanguageServer = createLSP(new LanguageClient(), trans.input, trans.output);
		InitializeParams initParams = new InitializeParams();
		initParams.setProcessId(LanguageServer.getCurrentProcessId());
		WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
		workspaceClientCapabilities.setApplyEdit(Boolean.TRUE);
		workspaceClientCapabilities.setExecuteCommand(new ExecuteCommandCapabilities(Boolean.TRUE));
		workspaceClientCapabilities.setSymbol(new SymbolCapabilities());
		workspaceClientCapabilities.setWorkspaceFolders(Boolean.TRUE);
		WorkspaceEditCapabilities editCapabilities = new WorkspaceEditCapabilities();
		editCapabilities.setDocumentChanges(Boolean.TRUE);
		editCapabilities.setResourceOperations(Arrays.asList("create", "delete", "rename"));
		editCapabilities.setFailureHandling("undo");
		workspaceClientCapabilities.setWorkspaceEdit(editCapabilities);
		TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();

		textDocumentClientCapabilities.setCodeAction(new CodeActionCapabilities(
				new CodeActionLiteralSupportCapabilities(new CodeActionKindCapabilities()), Boolean.valueOf(true)));
		textDocumentClientCapabilities.setCodeLens(new CodeLensCapabilities());

		textDocumentClientCapabilities.setColorProvider(new ColorProviderCapabilities());
		// Completion items are declared without snippet support.
		textDocumentClientCapabilities.setCompletion(new CompletionCapabilities(new CompletionItemCapabilities(Boolean.FALSE)));
		textDocumentClientCapabilities.setDefinition(new LinkSupportDefinitionCapabilities(Boolean.FALSE));
		textDocumentClientCapabilities.setDocumentHighlight(new DocumentHighlightCapabilities());
		textDocumentClientCapabilities.setDocumentLink(new DocumentLinkCapabilities());
		DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
		documentSymbol.setHierarchicalDocumentSymbolSupport(true);
		documentSymbol.setSymbolKind(new SymbolKindCapabilities(Arrays.asList(SymbolKind.Array, SymbolKind.Boolean,
				SymbolKind.Class, SymbolKind.Constant, SymbolKind.Constructor, SymbolKind.Enum, SymbolKind.EnumMember,
				SymbolKind.Event, SymbolKind.Field, SymbolKind.File, SymbolKind.Function, SymbolKind.Interface,
				SymbolKind.Key, SymbolKind.Method, SymbolKind.Module, SymbolKind.Namespace, SymbolKind.Null,
				SymbolKind.Number, SymbolKind.Object, SymbolKind.Operator, SymbolKind.Package, SymbolKind.Property,
				SymbolKind.String, SymbolKind.Struct, SymbolKind.TypeParameter, SymbolKind.Variable)));
		textDocumentClientCapabilities.setDocumentSymbol(documentSymbol);
		textDocumentClientCapabilities.setFormatting(new FormattingCapabilities());
		textDocumentClientCapabilities.setHover(new HoverCapabilities());
		textDocumentClientCapabilities.setOnTypeFormatting(null);
		textDocumentClientCapabilities.setRangeFormatting(new RangeFormattingCapabilities());
		textDocumentClientCapabilities.setReferences(new ReferencesCapabilities());
		textDocumentClientCapabilities.setRename(new RenameCapabilities());
		textDocumentClientCapabilities.setSignatureHelp(new SignatureHelpCapabilities());
		// Declares willSave, willSaveWaitUntil and didSave support.
		textDocumentClientCapabilities
				.setSynchronization(new SynchronizationCapabilities(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE));

		initParams.setCapabilities(
				new ClientCapabilities(workspaceClientCapabilities, textDocumentClientCapabilities, null));

		if (!projectPath.isEmpty()) {
			initParams.setRootPath(projectPath);
			// The root goes out twice, as the plain path and as a file: URI built by File.toURI.
			initParams.setRootUri(new File(projectPath).toURI().toString());
		}
		// Blocks up to five seconds; on timeout the empty result parses to null, and on interrupt
		// getObject returns null.
		InitializeResult res = fLanguageServer.getObject("initialize", initParams, InitializeResult.class);
		// Without an answer the capabilities stay unset and initialized is not sent, yet
		// fLanguageServer is already set, so isServerStarted reports true.
		if (res != null) {
			this.fServerCapabilities = res.getCapabilities();
			this.fInitiallySupportsWorkspaceFolders = supportsWorkspaceFolders(this.fServerCapabilities);
			fLanguageServer.notify("initialized", new InitializedParams());
		}
	}

	/**
	 * The reader thread is started before the channel is returned, so it is listening when the
	 * first request is written.
	 */
	private LSP createLSP(LanguageClient client, InputStream input, OutputStream output) {
		LSP lsp = new LSP(client, input, output);
		lsp.listening();
		return lsp;
	}
	
	/**
	 * Base implementation always throws IllegalAccessException; a subclass must override it to
	 * return the server's streams.
	 */
	protected Transport getTransport() throws Exception {
        throw new IllegalAccessException();
    }

	/**
	 * Walks down to workspace.workspaceFolders.supported; any missing level counts as unsupported.
	 */
	private static boolean supportsWorkspaceFolders(ServerCapabilities serverCapabilities) {
		return serverCapabilities != null && serverCapabilities.getWorkspace() != null
				&& serverCapabilities.getWorkspace().getWorkspaceFolders() != null
				&& Boolean.TRUE.equals(serverCapabilities.getWorkspace().getWorkspaceFolders().getSupported());
	}

	/**
	 * Signature help picks its label rules from the scope of the processor's own document.
	 */
	public IContentProcessor getContentProcessor(String scope) {
		return new CommonContentProcessor() {
			public ICompletionProposal[] computeCompletions(Options option) {
				Set<ICompletionProposal> lsProposals = new HashSet<ICompletionProposal>();
				if (fLanguageServer != null) {
					try {
						int start = option.offset;
						TextDocument textDocument = getDocument();
						IDocument jfaceDoc = getJFaceDocument();
						// When range_length is positive, only the embedded region is sent: its
						// text becomes a standalone document under the same URI and the offset is
						// made relative to it. Example: range_start 100 and offset 130 give start
						// 30 in the fragment.
						if (option.range_length > 0) {
							String sub_code = jfaceDoc.get(option.range_start, option.range_length);
							jfaceDoc = new Document(sub_code);
							start -= option.range_start;
							
							textDocument = new TextDocument(sub_code);
							textDocument.setScope(getDocument().getScope());
							textDocument.setURI(getDocument().getURI());
							textDocument.setLangId(fLangId);
						}
						try {
							// The server receives the current text before it is asked about a
							// position in it.
							ensureDocumentOpen(textDocument);
							CompletionParams params = new CompletionParams();
							// LSP positions are zero-based line and column; for example, start 30
							// on a line beginning at offset 25 gives column 5.
							int line = jfaceDoc.getLineOfOffset(start);
							int linestart = jfaceDoc.getLineOffset(line);
							int lineoffset = start - linestart;
							params.setPosition(new Position(line, lineoffset));
							params.setTextDocument(textDocument.vscodeDocumentIdentifier());
							Either<List<CompletionItem>, CompletionList> items = fLanguageServer.completion(params);
							// range_start is passed so edit ranges, which are relative to the
							// fragment, map back to full-document offsets.
							lsProposals.addAll(toProposals(option, start, items, jfaceDoc, option.range_start));
						} catch (Exception ex) {
							// A JSON-RPC failure unregisters this language from LanguageServer;
							// any failure is also shown as a status message.
							if(ex instanceof JsonRpcException) {
								LanguageServer.removeLanguage(CommonLspLanguage.this);
							}
							ex.printStackTrace();
							Workbench.showStatusMessage(ex.getMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Proposals are collected in a HashSet, so the array has no fixed order and equal
				// proposals appear once.
				return lsProposals.toArray(new ICompletionProposal[0]);
			}

			// Two modes chosen by isIncomplete. For an incomplete list, each item becomes a
			// proposal with only a replace offset and a detail joining the item's detail and
			// documentation. Otherwise the proposal also gets a replace length, insert format and
			// trigger-suggest flag, and pixel-unit items are expanded by the CSS processor
			// instead.
			private List<ICompletionProposal> toProposals(Options option, int start,
					Either<List<CompletionItem>, CompletionList> completionList, IDocument jfaceDoc, int range_start) {
				if(completionList == null) {
					return Collections.emptyList();
				}
				List<CompletionItem> items = Collections.emptyList();
				if (completionList.isLeft()) {
					items = completionList.getLeft();
				}
				else if (completionList.isRight()) {
					isIncomplete = completionList.getRight().isIncomplete();
					items = completionList.getRight().getItems();
				}

				List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
				for (CompletionItem item : items) {
					if(item == null) {
						continue;
					}
					// Labels that StringUtil.isSpecPrefixProperty accepts are not offered.
					if(StringUtil.isSpecPrefixProperty(item.getLabel())) {
						continue;
					}
					if(isIncomplete) {
						Completion completion = Completion.create(toCompletionType(item.getKind()), item.getLabel(), 
								item.getTextEdit() == null ? item.getInsertText() : item.getTextEdit().getNewText(), null);	
						if(item.getTextEdit() != null) {
							Position pos = item.getTextEdit().getRange().getStart();
							try {
								if(pos != null) {
									int line = pos.getLine();
									int lineStart = jfaceDoc.getLineOffset(line);
									int replaceOffset = lineStart + pos.getCharacter() + range_start;
									completion.replaceOffset = replaceOffset;
								}
							} catch (BadLocationException e) {
								e.printStackTrace();
							}
						}
						String doc = "";
						Either<String,MarkupContent> documentation = item.getDocumentation();
						if(null != documentation) {
							if(documentation.isLeft()) {
								doc = documentation.getLeft();
							}
							else if(documentation.isRight()) {
								MarkupContent content = documentation.getRight();
								doc = content != null ? content.getValue() : "";
							}
						} 
						// Detail and documentation are joined with an HTML line break.
						completion.detail = item.getDetail() + "<br />" + doc;
						proposals.add(completion);
					}else {
						String doc = null;
						Either<String,MarkupContent> documentation = item.getDocumentation();
						if(documentation != null) {
							if(documentation.isLeft()) {
								doc = documentation.getLeft();
							}
							else if(documentation.isRight()) {
								MarkupContent content = documentation.getRight();
								if(content != null) {
									doc = content.getValue();
								}
							}
						}
						// pixel unit items get numeric proposals from the CSS processor
						if(item.getKind() == CompletionItemKind.Unit && item.getLabel().endsWith("px")) {
							try {
								Range range = item.getTextEdit().getRange();
								int replaceOffset = jfaceDoc.getLineOffset(range.getStart().getLine()) +
										range.getStart().getCharacter() + range_start;
								// Length comes from the columns alone: start column 4 and end
								// column 7 give 3.
								int replaceLength = range.getEnd().getCharacter() - range.getStart().getCharacter();
								CSSContentProcessor processor = new CSSContentProcessor();
								processor.init(getDocument(), getProject());
								processor.setOptions(option);
								// With replace offset 124 and length 3, the range handed over is
								// 124 to 126.
								processor.checkAndAddNumProposals(proposals, item.getLabel(), 
										new io.dcloud.parsing.lexer.Range(replaceOffset, replaceOffset + replaceLength - 1));
								// continue skips the generic proposal, so a matching px item
								// appears only through the numbers the CSS processor adds; on
								// BadLocationException it falls through and is added as a normal
								// proposal.
								continue;
							} catch (BadLocationException e) {
								e.printStackTrace();
							}
						}
						Completion completion = Completion.create(toCompletionType(item.getKind()), item.getLabel(), 
								item.getTextEdit() == null ? item.getInsertText() : item.getTextEdit().getNewText(), null);	
						completion.detail = doc;
						// A missing format defaults to plain text, LSP value 1; snippet is value
						// 2.
						completion.replaceStringFormat = item.getInsertTextFormat() != null ? item.getInsertTextFormat().getValue() : InsertTextFormat.PlainText.getValue();
						if(completion.replaceStringFormat == InsertTextFormat.Snippet.getValue()) {
							// A snippet with no text to insert falls back to inserting its label.
							if(StringUtil.isEmpty(completion.replaceString)) {
								completion.replaceString = item.getLabel();
							}
						}
						if(item.getCommand() != null) {
							String commandId = item.getCommand().getCommand();
							// Items whose command reopens suggestions mark the proposal with
							// triggerAssist.
							if("editor.action.triggerSuggest".equals(commandId)) {
								completion.triggerAssist = true;
							}
						}
						if(item.getTextEdit() != null) {
							try {
								Range range = item.getTextEdit().getRange();
								completion.replaceOffset = jfaceDoc.getLineOffset(range.getStart().getLine()) +
										range.getStart().getCharacter() + range_start;
								completion.replaceLength = range.getEnd().getCharacter() - range.getStart().getCharacter();
							} catch (BadLocationException e) { }
						}
						proposals.add(completion);
					}
				}
				return proposals;
			}

			// A missing kind and any kind not listed fall back to ATTRIBUTE; constructor, method
			// and function all map to FUNCTION, and operator maps to KEYWORD.
			private Completion.Type toCompletionType(CompletionItemKind kind) {
				if(kind == null) {
					return Completion.Type.ATTRIBUTE;
				}
				switch (kind) {
				case Color:
					return Completion.Type.COLOR;
				case Snippet:
					return Completion.Type.SNIPPET;
				case Constructor:
					return Completion.Type.FUNCTION;
				case File:
					return Completion.Type.FILE;
				case Folder:
					return Completion.Type.FOLDER;
				case Function:
					return Completion.Type.FUNCTION;
				case Keyword:
					return Completion.Type.KEYWORD;
				case Method:
					return Completion.Type.FUNCTION;
				case Operator:
					return Completion.Type.KEYWORD;
				default:
					return Completion.Type.ATTRIBUTE;
				}
			}

			// Same fragment handling and position math as computeCompletions, but returns the list
			// from signatureHelp, or null when no server is running or any step throws.
			public List<HashMap<String, Object>> getFuncDetail(Options option) {
				if (fLanguageServer != null) {
					try {
						int start = option.offset;
						TextDocument textDocument = getDocument();
						IDocument jfaceDoc = getJFaceDocument();
						if (option.range_length > 0) {
							String sub_code = jfaceDoc.get(option.range_start, option.range_length);
							jfaceDoc = new Document(sub_code);
							start -= option.range_start;
							
							textDocument = new TextDocument(sub_code);
							textDocument.setScope(getDocument().getScope());
							textDocument.setURI(getDocument().getURI());
							textDocument.setLangId(fLangId);
						}
						try {
							ensureDocumentOpen(textDocument);
							TextDocumentPositionParams params = new TextDocumentPositionParams();
							int line = jfaceDoc.getLineOfOffset(start);
							int linestart = jfaceDoc.getLineOffset(line);
							int lineoffset = start - linestart;
							params.setPosition(new Position(line, lineoffset));
							params.setTextDocument(textDocument.vscodeDocumentIdentifier());
							// The document scope decides how signatureHelp splits labels into
							// names, types and return type.
							return fLanguageServer.signatureHelp(params, getDocument().getScope());
						} catch (Exception ex) {
							if(ex instanceof JsonRpcException) {
								LanguageServer.removeLanguage(CommonLspLanguage.this);
							}
							ex.printStackTrace();
							Workbench.showStatusMessage(ex.getMessage());
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}else {
					return null;
				}
			}
		};
	}

	/**
	 * Returns a participant that reports false for every build context and indexes nothing, so
	 * this language adds no index entries.
	 */
	public IFileStoreIndexingParticipant createIndexingParticipant(String filename) {
		return new IFileStoreIndexingParticipant() {
			public boolean isEnableType(BuildContextType contextType) {
				return false;
			}

			public void index(BuildContext context, Index index, IProgressMonitor monitor) throws CoreException {
				
			}

			public int getPriority() {
				return 0;
			}
		};
	}

	public IHyperlinkDetector getHyperlinkDetector(String scope) {
		return new IHyperlinkDetector() {
			// Asks the server for definitions at an offset in the whole document, not a fragment,
			// and turns each returned Location into start and end offsets.
			public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
				Set<Definition> results = new HashSet<Definition>();
				if (fLanguageServer != null) {
					try {
						TextDocumentPositionParams params = new TextDocumentPositionParams();
						IDocument jfaceDoc = new Document(doc.get());
						int line = jfaceDoc.getLineOfOffset(offset);
						int linestart = jfaceDoc.getLineOffset(line);
						int lineoffset = offset - linestart;
						params.setPosition(new Position(line, lineoffset));
						params.setTextDocument(doc.vscodeDocumentIdentifier());
						try {
							ensureDocumentOpen(doc);
							List<? extends Location> locations = fLanguageServer.getList(
									"textDocument/definition", params, Location.class);
							if(locations != null && locations.size() > 0) {
								for (Location loc : locations) {
									Definition def = new Definition();
									def.filePath = FileUtil.ajust(loc.getUri());
									Position startPos = loc.getRange().getStart();
									Position endPos = loc.getRange().getEnd();
									File targetFile = new File(def.filePath);
									// A target in the same file is measured against the text just
									// sent to the server; any other target is read through a new
									// TextDocument for the target file.
									if(targetFile.getAbsolutePath().equals(new File(doc.getURI()).getAbsolutePath())) {
										def.targetStartOffset = jfaceDoc.getLineOffset(startPos.getLine()) + startPos.getCharacter();
										def.targetEndOffset = jfaceDoc.getLineOffset(endPos.getLine()) + endPos.getCharacter();
									}
									else {
										IDocument targetDoc = new TextDocument(targetFile).asJFaceDocument();
										def.targetStartOffset = targetDoc.getLineOffset(startPos.getLine()) + startPos.getCharacter();
										def.targetEndOffset = targetDoc.getLineOffset(endPos.getLine()) + endPos.getCharacter();
									}
									def.startOffset = -2;
									results.add(def);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Workbench.showStatusMessage(ex.getMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return results.toArray(new Definition[0]);
			}	
		};
	}
	
	/**
	 * Brings the server's copy in line with the editor. It first sends didClose, then drops the
	 * stored version. With the entry just removed, the open branch sends the whole text as version
	 * 1 and records it; a stored version would instead be bumped by one and sent as a full-text
	 * didChange.
	 */
	protected void ensureDocumentOpen(TextDocument doc) {
		TextDocumentItem docItem = new TextDocumentItem();
		docItem.setUri(doc.getURI().toString());
		docItem.setText(doc.get());
		docItem.setLanguageId(doc.vscodeLangId());
		DidCloseTextDocumentParams close = new DidCloseTextDocumentParams();
		close.setTextDocument(doc.vscodeDocumentIdentifier());
		fLanguageServer.notify("textDocument/didClose", close);
		// Keyed by the same URI string as docItem, so the lookup below sees this removal.
		docVersions.remove(doc.getURI().toString());
		
		if(docVersions.containsKey(docItem.getUri())) {
			Integer version = docVersions.get(docItem.getUri());
			docItem.setVersion(version + 1);
			//change doc
			DidChangeTextDocumentParams changeDocParams = new DidChangeTextDocumentParams();
			VersionedTextDocumentIdentifier vdoc = new VersionedTextDocumentIdentifier(docItem.getUri(), docItem.getVersion());
			changeDocParams.setTextDocument(vdoc);
			List< TextDocumentContentChangeEvent> contentChanges = new ArrayList<>();
			TextDocumentContentChangeEvent changeEv = new TextDocumentContentChangeEvent(doc.get());
			contentChanges.add(changeEv);
			changeDocParams.setContentChanges(contentChanges );
			fLanguageServer.notify("textDocument/didChange", changeDocParams);
		}
		else {
			DidOpenTextDocumentParams openTextParams = new DidOpenTextDocumentParams();
			docItem.setVersion(1);
			openTextParams.setTextDocument(docItem);
			fLanguageServer.notify("textDocument/didOpen", openTextParams);
		}
		// The version sent is recorded for the next call.
		docVersions.put(docItem.getUri(), docItem.getVersion());
	}

	/**
	 * No AST is built here; callers get null.
	 */
	public IParseRootNode createAST(String contents) {
		return null;
	}

	/**
	 * No outline is built here; callers get null.
	 */
	public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
		return null;
	}

	public void setInstalled(boolean installed) {
		this.fInstalled = installed;
	}
	
	public boolean isInstalled() {
		return fInstalled;
	}
	
	/**
	 * Sends exit with no params; fLanguageServer stays set, so isServerStarted still returns true
	 * afterwards.
	 */
	public void unInstall() {
		if(fLanguageServer != null) {
			fLanguageServer.notify("exit", null);
		}
	}
	
	/**
	 * True once startLSPServer has created the channel, whatever name is passed, even if
	 * initialize got no answer or exit was sent.
	 */
	public boolean isServerStarted(String serverName) {
		return fLanguageServer != null;
	}
}
