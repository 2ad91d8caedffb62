/*
 * Routes Thrift RPC calls from an editor client to the static operations of LanguageServer and a
 * few helpers, choosing the target by matching the request's service name against fixed strings.
 * Each branch reads the JSON body with Gson into a request type, makes one call, and writes the
 * JSON reply and status into a Response that carries the caller's uuid. While
 * LanguageServer.enable is false, document, javascript, workspace and workbench-event calls are
 * turned away with status 500 before any dispatch. Any Throwable escaping a branch becomes status
 * 403 with body "{}". The version and ping calls answer liveness queries, and setupAutoExit stores
 * and schedules an AutoExitJob.
 */
package com.prirovio.language;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.events.FileClosedEvent;
import com.prirovio.language.events.FileOpenEvent;
import com.prirovio.language.events.LanguageEvent;
import com.prirovio.language.events.PluginEvent;
import com.prirovio.language.events.RPCEvent;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.listener.DeviceStartupListener;
import com.prirovio.pack.core.PackageHandler;
import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import io.dcloud.parsing.lexer.Range;
import io.emmet.eclipse.EmmetRequest;
import io.emmet.eclipse.EmmetResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The handler keeps no language state of its own apart from the auto-exit job; every request is
 * served through static calls, so a single instance can answer all clients.
 */
public class RPCHandler implements com.prirovio.thrift.LanguageServer.Iface {

	/**
	 * Assigned and scheduled by setupAutoExit; execute never touches it.
	 */
	private AutoExitJob fAutoExitJob;

	public RPCHandler() {
	}

	@Override
	public Response execute(Request request) throws TException {
		Response resp = new Response();
		try {
			// The uuid is copied before anything can fail, so the 500 and 403 replies still carry
			// the id the client uses to match its pending call.
			resp.requestId = request.uuid;
			String method = request.serviceName;
			System.out.println(method);
			
			// Only these prefixes are gated. For example, "textDocument/completion" gets 500 while
			// the server is disabled, but "project/libraries", "launcher/…", "package/…" and
			// "server/close" are still served.
			if(!LanguageServer.enable && (method.startsWith("textDocument/") || method.startsWith("javascript/")
					    || method.startsWith("workspace/") || method.startsWith("workbench/onevent"))) {
				resp.status = 500;
				return resp;
			}
			// The new appData directory is taken only when the string is non-empty and the
			// directory already exists; otherwise appDataDir stays as it was and the reply is
			// still 200. If parsing throws, the trace is printed and control reaches the final
			// return with no status set.
			if("server/env".equals(method)) {
				try {
					Gson gson = new Gson();
					Environment env = gson.fromJson(request.jsonBody, Environment.class);
					if(StringUtil.isNotEmpty(env.appData)) {
						File dataDir = new File(env.appData);
						if(dataDir.exists()) {
							LanguageServer.appDataDir = env.appData;
						}
					}
					resp.status = 200;
					return resp;
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else if("fastapp/fetchurls".equals(method)) {
				try {
					Gson gson = new Gson();
					RemoteRequest params = gson.fromJson(request.jsonBody, RemoteRequest.class);
					// The project path from the body selects the project, and the resulting map of
					// lists is serialised as is.
					Map<String,List<FastAppParser.FetchUrl>> urls = FastAppParser.getFetchurls(params.projectPath);
					resp.jsonBody = new Gson().toJson(urls);
					resp.status = 200;
					return resp;
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else if("textDocument/foldStruct".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					ReconcilerRequest params = gson.fromJson(body, ReconcilerRequest.class);
					// The Gson built with excludeFieldsWithoutExposeAnnotation writes only the
					// @Expose-annotated fields of the fold structure; a plain Gson would write
					// every field.
					resp.jsonBody = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(LanguageServer.getFoldStruct(params));
					resp.status = 200;
				}
			} else if("textDocument/outline".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					ReconcilerRequest params = gson.fromJson(body, ReconcilerRequest.class);
					resp.jsonBody = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(LanguageServer.getOutline(params));
					resp.status = 200;
				}
			} else if("textDocument/supportOutline".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					ReconcilerRequest params = gson.fromJson(body, ReconcilerRequest.class);
					// The JSON is built by string concatenation of a boolean, giving for example
					// {"support":true}.
					resp.jsonBody = "{\"support\":" + LanguageServer.isSupportOutline(params.scope) + "}";
					resp.status = 200;
				}
			} else if("textDocument/supportFeatures".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					LanguageFeatures params = gson.fromJson(body, LanguageFeatures.class);
					// Support is the AND over every requested feature. A null list gives false,
					// while an empty list gives true because the loop never runs. Once one feature
					// fails, && stops calling isSupportFeature for the rest, e.g. ["a","b","c"]
					// with "b" unsupported never checks "c".
					boolean support = true;
					if(params.features == null) {
						support = false;
					} else {
						for(String feature : params.features) {
							support = support && LanguageServer.isSupportFeature(feature,params);
						}
					}
					resp.jsonBody = "{\"support\":"+ support + "}";
					resp.status = 200;
				}
			}  else if("textDocument/supportLanguage".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					ReconcilerRequest params = gson.fromJson(body, ReconcilerRequest.class);
					resp.jsonBody = "{\"support\":"+ LanguageServer.isSupportLanguage(params.scope) + "}";
					resp.status = 200;
				}
			} else if("javascript/metadata".equals(method)) {
				// No body is read; the metadata is always loaded with an empty string argument.
				ICompletionProposal[] proposals = LanguageServer.loadJavascriptMetadata("");
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				resp.jsonBody = gson.toJson(proposals);
				resp.status = 200;
			} else if("textDocument/completion".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					CompletionRequest params = gson.fromJson(body, CompletionRequest.class);
					// The scope from the request sets both the scope and the initial location
					// type, and the completion range covers the whole document, from 0 to its
					// length.
					TextDocument document = new TextDocument(params.contents);
					document.setScope(params.scope);
					document.setLocationType(params.scope);
					document.setURI((new File(params.filePath)).toURI());
					Options option = new Options();
					option.offset = params.offset;
					option.prefix = params.prefix;
					option.projectPath = params.projectPath;
					option.projectNature = params.nature;
					// The client sends the trigger character as a number, which is narrowed to a
					// char here.
					option.activeChar = (char)params.activeChar;
					option.range_start = 0;
					option.range_length = document.length();
					option.autoActivated = params.autoActivated;
					option.px2remDecimalLength = params.px2remDecimalLength;
					option.px2remEnabel = params.px2remEnabel;
					option.px2upxDecimalLength = params.px2upxDecimalLength;
					option.px2upxEnabel = params.px2upxEnabel;
					// If the proportion cannot be converted to a Double, px2rem conversion is
					// switched off for this request instead of failing the whole completion; the
					// px2upx block below does the same.
					try {
						option.px2remProportion = Double.valueOf(params.px2remProportion);
					} catch (Throwable e) {
						option.px2remEnabel = false;
						e.printStackTrace();
					}
					try {
						option.px2upxProportion = Double.valueOf(params.px2upxProportion);
					} catch (Throwable e) {
						option.px2upxEnabel = false;
						e.printStackTrace();
					}
					ICompletionProposal[] proposals = LanguageServer.computeCompletions(document, option);
					// Location type and prefix are read back after computeCompletions, so any
					// change it makes to the document's location type or to option.prefix reaches
					// the client as "locationType" and "updatedPrefix".
					Map<String,Object> result = new HashMap<String,Object>();
					result.put("completions", proposals);
					result.put("locationType", document.getLocationType());
					result.put("fullCompletions", document.getFullCompletions());
					result.put("updatedPrefix", option.prefix);
					resp.jsonBody = new Gson().toJson(result);
					resp.status = 200;
				}
			} else if("textDocument/getProposalInfo".equals(method)) {
				String body = request.jsonBody;
				Map<String,String> result = new HashMap<String,String>();
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					// Gson reads an untyped map's JSON numbers as Double, so only a Double id is
					// looked up in fAllCompletions. A missing, non-numeric or unknown id leaves
					// the map empty and returns {} with status 200.
					Map params = gson.fromJson(body, Map.class);
					if(params.containsKey("id")) {
						Object value = params.get("id");
						if(value instanceof Double) {
							Double id = (Double)value;
							if(Completion.fAllCompletions.containsKey(id)) {
								Completion c = Completion.fAllCompletions.get(id);
								if(c != null) {
						            if (c.info!=null) {
						    			// The proposal's HTML is parsed with Jsoup, every anchor
						    			// inside a code element is removed, and the remaining
						    			// markup is returned; a completion without info returns an
						    			// empty "content" string.
						    			Document html = Jsoup.parse(c.info.getProposalInfo());
						    			Elements els = html.select("code a");
						    			if(els != null) {
						    				els.remove();
						    			}
										result.put("content", html.html());
						            } else {
										result.put("content", "");
						            }
								}
							}
						}
					}
				}
				resp.jsonBody = new Gson().toJson(result);
				resp.status = 200;
			} else if("workspace/openProjects".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					// The body is a JSON array of project paths; the removeProjects and
					// rebuildproject branches read the same shape.
					String[] result = gson.fromJson(body, String[].class);
					LanguageServer.openProjects(result);
					resp.status = 200;
				}
			} else if("workspace/removeProjects".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					System.out.println(body);
					Gson gson = new Gson();
					String[] result = gson.fromJson(body, String[].class);
					LanguageServer.removeProjects(result);
					resp.status = 200;
				}
				
			} else if("textDocument/didChange".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					ReconcilerRequest params = gson.fromJson(body, ReconcilerRequest.class);
					// No reply body or status is set here. With a project path, a Project is built
					// from it and given the nature; without one, the project comes from
					// ExternalFileProjects, looked up by the file's URI.
					TextDocument document = new TextDocument(params.contents);
					document.setScope(params.scope);
					document.setURI((new File(params.filePath)).toURI());
					if(StringUtil.isNotEmpty(params.projectPath)) {
						Project project = new Project(params.projectPath);
						project.addNature(params.nature);
						LanguageServer.didChange(document, project);
					} else {
						Project project = ExternalFileProjects.get(document.getURI());
						LanguageServer.didChange(document, project);
					}
				}
			} else if("textDocument/didComment".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					CommentRequest params = gson.fromJson(body, CommentRequest.class);
					TextDocument document = new TextDocument(params.contents);
					document.setScope(params.scope);
					document.setURI((new File(params.filePath)).toURI());
					// The selection is passed as a start/end Range. A null result still answers
					// 200, just without a body.
					Range select = new Range(params.selectionStart, params.selectionEnd);
					CommentResult result = LanguageServer.didComment(document, select, new Project(params.projectPath));
					resp.status = 200;
					if(result != null) {
						resp.jsonBody = new Gson().toJson(result);
					}
				}
			}  else if("textDocument/emmet".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					EmmetRequest params = gson.fromJson(body, EmmetRequest.class);
					EmmetResponse result = LanguageServer.emmet(params);
					resp.status = 200;
					if(result != null) {
						resp.jsonBody = new Gson().toJson(result);
					}
				}
			} else if("workspace/rebuildproject".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					System.out.println(body);
					Gson gson = new Gson();
					String[] result = gson.fromJson(body, String[].class);
					LanguageServer.rebuildProjects(result);
					// Rebuild replies with an empty JSON object once rebuildProjects has run on
					// the given paths.
					resp.jsonBody = "{}";
					resp.status = 200;
				}
			} else if("project/libraries".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					LibraryRequest req = gson.fromJson(request.jsonBody, LibraryRequest.class);
					// The Map<String,Boolean> from LanguageServer is serialised directly; the add
					// and remove branches below set neither status nor body.
					Map<String,Boolean> result = LanguageServer.libraries(req);
					resp.status = 200;
					resp.jsonBody = new Gson().toJson(result);
				}
			} else if("project/addlibraries".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					LibraryRequest req = gson.fromJson(request.jsonBody, LibraryRequest.class);
					LanguageServer.addLibraries(req);
				}
			} else if("project/removelibraries".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					LibraryRequest req = gson.fromJson(request.jsonBody, LibraryRequest.class);
					LanguageServer.removeLibraries(req);
				}
			} else if("project/filechanged".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					FileChangeRequest req = gson.fromJson(request.jsonBody, FileChangeRequest.class);
					LanguageServer.fileChanged(req);
				}
			} else if("textDocument/gotoDefinition".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					GotoDefinitionRequest req = gson.fromJson(request.jsonBody, GotoDefinitionRequest.class);
					Definition[] result = LanguageServer.gotoDefinition(req);
					resp.status = 200;
					if(result != null) {
					    resp.jsonBody = new Gson().toJson(result);
					} else {
						// A missing definition is sent as "[]", so the client always receives an
						// array.
						resp.jsonBody =  "[]"; 
					}
				}
			} else if("textDocument/locateDOMNodeInFile".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					LocateDOMNodeRequest req = gson.fromJson(request.jsonBody, LocateDOMNodeRequest.class);
					Definition result = LanguageServer.locateDOMNodeInFile(req);
					resp.status = 200;
					if(result != null) {
					    resp.jsonBody = new Gson().toJson(result);
					} else {
						// A missing node is sent as an empty object instead of JSON null.
						resp.jsonBody =  "{}"; 
					}
				}
			} else if("textDocument/locateDOMNodeToPath".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					LocateDOMNodeRequest req = gson.fromJson(request.jsonBody, LocateDOMNodeRequest.class);
					String result = LanguageServer.locateDOMNodeToPath(req);
					resp.status = 200;
					if(result != null) {
						String json = "{\"nodePath\":";
						// gson.toJson quotes and escapes the path, so a result of a"b yields
						// {"nodePath":"a\"b"}.
						json = json + gson.toJson(result);
					    resp.jsonBody = json + "}";
					} else {
						resp.jsonBody =  "{}"; 
					}
				}
			} else if("textDocument/openHelp".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					OpenHelpRequest req = gson.fromJson(request.jsonBody, OpenHelpRequest.class);
					Help result = LanguageServer.openHelp(req);
					resp.status = 200;
					if(result != null) {
					    resp.jsonBody = new Gson().toJson(result);
					} else {
						resp.jsonBody =  "{}"; 
					}
				}
			} else if("file/getReferences".equals(method)) {
				if(StringUtil.isNotEmpty(request.jsonBody)) {
					Gson gson = new Gson();
					FileChangeRequest req = gson.fromJson(request.jsonBody, FileChangeRequest.class);
					resp.status = 200;
					resp.jsonBody = new Gson().toJson(LanguageServer.getUXReferences(req));
				}
			} else if("server/close".equals(method)) {
				// Only doExit runs here; the process is not ended with System.exit as closeServer
				// does.
				LanguageServer.doExit();
			} else if("launcher/getMobileList".equals(method)) {
				Gson gson = new Gson();
				resp.status = 200;
				// The reply is built from the current mobile list before the thread below runs, so
				// devices it finds appear only in later calls.
				resp.jsonBody = gson.toJson(LanguageServer.getMobileList());
				final String reqBody = request.jsonBody;
				// ADB setup and launcher start run on a separate named thread so that execute
				// returns without waiting; the captured gson and request body are effectively
				// final, and failures there are only printed because the reply has already been
				// built.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							LauncherRequest req = gson.fromJson(reqBody, LauncherRequest.class);
							LanguageServer.setADBAndPort(req);
							DeviceStartupListener.startAndroidLauncher();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}, "start new android listen").start();
			} else if("launcher/getBaseVersion".equals(method)) {
				Gson gson = new Gson();
				resp.status = 200;
				resp.jsonBody = gson.toJson(LanguageServer.getBaseVersion());
			} else if("launcher/runDevice".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.launch(req);
			} else if("launcher/debugDevice".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.debugLaunch(req);
			} else if("launcher/weexDebug".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.weexDebug(req);
			} else if("launcher/stopDevice".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.stopLaunch(req);
			} else if("launcher/setLaunchId".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.setLaunchId(req.uuid);
			} else if("launcher/setADBAndPort".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.setADBAndPort(req);
			} else if("launcher/startListeningDevice".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.startListeningDevice(req);
			} else if("launcher/pushResources".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.pushResources(req);
			} else if("launcher/restartApp".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.restartApp(req);
			} else if("launcher/testIP".equals(method)) {
				Gson gson = new Gson();
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				// If testIP throws OperateException, ip stays empty and the reply is
				// {"native_ip":""}.
				String ip = "";
				try {
					ip = LanguageServer.testIP(req);
				} catch (OperateException e) {
					e.printStackTrace();
				}
				resp.status = 200;
				HashMap<String,String> returnmap = new HashMap<String,String>();
				returnmap.put("native_ip", ip);
				resp.jsonBody = new Gson().toJson(returnmap);
			} else if("launcher/getRemoteDebugObject".equals(method)) {
				Gson gson = new Gson();
				resp.status = 200;
				// Unlike getMobileList, the ADB setup and launcher start below run on the calling
				// thread after the reply is built, so an exception from them goes to the outer
				// catch and replaces the reply with 403 and {}.
				resp.jsonBody = gson.toJson(LanguageServer.getMobileRemoteDebugObjects());
				LauncherRequest req = gson.fromJson(request.jsonBody, LauncherRequest.class);
				LanguageServer.setADBAndPort(req);
				DeviceStartupListener.startAndroidLauncher();
			} else if(method.startsWith("package/")) {
				// Every name with the package/ prefix goes to a new PackageHandler with the raw
				// body, whose string becomes the reply as is.
				resp.jsonBody = new PackageHandler().handleRequest(method, request.jsonBody);
				resp.status = 200;
			} else if("workbench/onevent".equals(method)) {
				Gson gson = new Gson();
				// The body is parsed twice: first as RPCEvent just to read its type, then again
				// into the matching event class. An unknown type is ignored but still answered
				// with 200 and {}.
				RPCEvent event = gson.fromJson(request.jsonBody,RPCEvent.class);
			    if("FileOpen".equals(event.type)) {
					FileOpenEvent openEvent = gson.fromJson(request.jsonBody,FileOpenEvent.class);
			    	LanguageServer.onEvent(openEvent);
			    } else if("FileClosed".equals(event.type)) {
			    	FileClosedEvent closedEvent = gson.fromJson(request.jsonBody,FileClosedEvent.class);
			    	LanguageServer.onEvent(closedEvent);
			    } else if("Language".equals(event.type)) {
			    	LanguageEvent langEvent = gson.fromJson(request.jsonBody,LanguageEvent.class);
			    	LanguageServer.onEvent(langEvent);
			    } else if("Plugin".equals(event.type)) {
			    	PluginEvent pluginEvent = gson.fromJson(request.jsonBody,PluginEvent.class);
			    	LanguageServer.onEvent(pluginEvent);
			    }
			    resp.jsonBody = "{}";
			    resp.status = 200;
			} else if("unicloud/printlog".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					Map<?,?> params = gson.fromJson(body, Map.class);
					// String.valueOf turns a missing key into the text "null" rather than
					// throwing.
					String requestId = String.valueOf(params.get("requestId"));
					String functionName = String.valueOf(params.get("functionName"));
					String log = String.valueOf(params.get("log"));
					Workbench.printRequestLog(requestId, functionName, log);
				}
				resp.jsonBody = "{}";
			    resp.status = 200;
			} else if("textDocument/jsfuncdetail".equals(method)) {
				String body = request.jsonBody;
				if(StringUtil.isNotEmpty(body)) {
					Gson gson = new Gson();
					CompletionRequest params = gson.fromJson(body, CompletionRequest.class);
					String contents = params.contents;
					int offset = params.offset;
					
					// Only the length of this statement is used below.
					String customSentence = "let db = uniCloud.database();"; // 替换自定义的参考语句
					String specificSuffix = ".jql"; 

					File file = new File(params.filePath);	
					// .jql 文件分析时前面会加上固定语句，偏移量需按其长度后移
					if (file.getName().endsWith(specificSuffix)){
						// The statement is 29 characters, so an offset of 10 in query.jql becomes
						// 39, while other files keep 10; the suffix test is case-sensitive, so
						// Query.JQL is not shifted.
						offset = offset + customSentence.length();
					}
					// The contents are passed unchanged; only the offset is shifted for .jql
					// files.
					TextDocument document = new TextDocument(contents);
					document.setScope(params.scope);
					document.setLocationType(params.scope);
					document.setURI((new File(params.filePath)).toURI());
					Options option = new Options();
					option.offset = offset;
					option.prefix = params.prefix;
					option.projectPath = params.projectPath;
					option.projectNature = params.nature;
					option.activeChar = (char)params.activeChar;
					option.range_start = 0;
					option.range_length = document.length();
					option.autoActivated = params.autoActivated;
					option.px2remDecimalLength = params.px2remDecimalLength;
					option.px2remEnabel = params.px2remEnabel;
					option.px2upxDecimalLength = params.px2upxDecimalLength;
					option.px2upxEnabel = params.px2upxEnabel;
					try {
						option.px2remProportion = Double.valueOf(params.px2remProportion);
					} catch (Throwable e) {
						option.px2remEnabel = false;
						e.printStackTrace();
					}
					try {
						option.px2upxProportion = Double.valueOf(params.px2upxProportion);
					} catch (Throwable e) {
						option.px2upxEnabel = false;
						e.printStackTrace();
					}
					// Apart from the shifted offset, the document and options are built the same
					// way as for completion, and the list of detail maps is returned under the
					// "funcdetail" key.
					List<HashMap<String,Object>> funcDetail = LanguageServer.getFuncDetail(document, option);
					Map<String,Object> result = new HashMap<String,Object>();
					result.put("funcdetail", funcDetail);
					resp.jsonBody = new Gson().toJson(result);
					resp.status = 200;
				}
			}
			
		} catch(Throwable e) {
			e.printStackTrace();
			resp.status = 403;
			resp.jsonBody = "{}";
		}
		return resp;
	}

	/**
	 * The finally block makes the JVM exit with code 0 even when doExit throws.
	 */
	private void closeServer() {
		try {
			LanguageServer.doExit();
		} finally {
			System.exit(0);
		}
	}

	@Override
	public int version() throws TException {
		return LanguageServer.VERSION;
	}

	@Override
	public int ping() throws TException {
		return 0;
	}

	/**
	 * The job is scheduled as soon as it is stored, so a null argument throws NullPointerException
	 * at the schedule call.
	 */
	public void setupAutoExit(AutoExitJob autoExitJob) {
		this.fAutoExitJob = autoExitJob;
		fAutoExitJob.schedule();
	}

}
