/*
 * Acts as the static entry point of a language and device service. Editor requests for completion,
 * function details, folding, outline, definitions, help, commenting and Emmet are routed by scope
 * name through the `languages` map to an ILanguage and its content processor. Launcher requests
 * drive HMobileDeviceLauncher instances kept per device uuid in `launchers`. getLanguage reads the
 * map that initLanguages fills, so initialization has to run before any scope lookup;
 * startLspServer later swaps LSP-backed languages into that same map. Project indexes are kept
 * through IndexManager, with jobs scheduled on file changes, opens and library additions, and all
 * state sits in static fields touched from several threads.
 */
package com.prirovio.language;

import com.google.gson.annotations.Expose;
import com.prirovio.console.core.ConsoleThreadStartup;
import com.prirovio.core.Platform;
import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.language.css.CSSLanguage;
import com.prirovio.language.events.FileClosedEvent;
import com.prirovio.language.events.FileOpenEvent;
import com.prirovio.language.events.LanguageEvent;
import com.prirovio.language.events.PluginEvent;
import com.prirovio.language.events.RPCEvent;
import com.prirovio.language.html.HTMLLanguage;
import com.prirovio.language.js.JSLanguage;
import com.prirovio.language.rpc.IMsgConnection;
import com.prirovio.language.rpc.IRPCHandler;
import com.prirovio.language.rpc.RPC;
import com.prirovio.language.rpc.StdIO;
import com.prirovio.launcher.core.ADBExitListener;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.factory.LauncherFactory;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;
import com.prirovio.launcher.core.listener.DeviceStartupListener;
import com.prirovio.launcher.tools.LauncherTools;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.internal.commands.CommentActionKeyCommandHandler;
import io.dcloud.editor.css.parsing.ast.CSSCommentNode;
import io.dcloud.editor.css.parsing.ast.CSSFontFaceNode;
import io.dcloud.editor.css.parsing.ast.CSSKeyFramesNode;
import io.dcloud.editor.css.parsing.ast.CSSMediaNode;
import io.dcloud.editor.css.parsing.ast.CSSPageNode;
import io.dcloud.editor.css.parsing.ast.CSSRuleNode;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.html.parsing.ast.HTMLNode;
import io.dcloud.editor.html.parsing.ast.HTMLTextNode;
import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSCommentNode;
import io.dcloud.editor.js.parsing.ast.JSForNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGroupNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSStatementsNode;
import io.dcloud.editor.js.parsing.ast.JSSwitchNode;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.index.core.IndexManager;
import io.dcloud.index.core.IndexUrisJob;
import io.dcloud.index.core.build.BuildContext;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.Range;
import io.dcloud.parsing.util.ParseUtil;
import io.emmet.Emmet;
import io.emmet.eclipse.EclipseEmmet;
import io.emmet.eclipse.EmmetRequest;
import io.emmet.eclipse.EmmetResponse;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class LanguageServer {
	public static final String HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 9191;
	/*
	 * 索引数据库的版本号。
	 */
	public static final int VERSION = 20170821;
	/**
	 * File extension of the predefined library files under getPredefinedLibrariesPath; libraries,
	 * addLibraries and removeLibraries build or strip file names with it, so "vue.2.x" maps to
	 * "vue.2.x.sdocml".
	 */
	public static String FRAMEWORK_FILE_EXTENSIONS = "sdocml";
	/**
	 * Scope name to language. One shared instance serves a whole family of scopes, and
	 * startLspServer or a plugin uninstall can replace the value for a single scope at run time.
	 */
	private static Map<String, ILanguage> languages;

	/**
	 * LSP-backed languages keyed by scope. They only serve requests after startLspServer has
	 * copied them into `languages`.
	 */
	private static Map<String, CommonLspLanguage> fLspLanguages;
	/**
	 * Scope name to the language id handed to LSP languages. Scopes missing here resolve to "text"
	 * in vscodeLangId.
	 */
	private static Map<String, String> vscodeLanguageIdMap;

	public static String appDataDir;

	/**
	 * Declared true, so getPluginPath takes the Workbench property branch unless a caller clears
	 * this first.
	 */
	public static boolean DEBUG = true;

	/*
	 * HBuildeX 的端口
	 */
	public static int hostPort = 9292;
	public static String installDir;
	public static String applicationPath;

	public static Map<String, Set<String>> langProjects = new HashMap<String, Set<String>>();

	/* key: uuid 的launcher */
	public static Map<String, HMobileDeviceLauncher> launchers = new HashMap<String, HMobileDeviceLauncher>();

	public static ITransportProtocol transport = null;

	public static String hostPid;

	/**
	 * Set only as the last step of initLanguages, so a call that throws partway leaves it false
	 * and a later call starts over.
	 */
	private static boolean fInitedLanguages = false;

	private static ILanguage jsLanguage;
	private static ILanguage htmlLanguage;
	private static ILanguage cssLanguage;
	/**
	 * Stays null until the node helper reports that it has started; see startNodeLanguangeServer.
	 */
	private static IMsgConnection fNodeMsgConnection;

	/**
	 * Language setup, the auto-save job and Emmet run only when `enable` is set, while the
	 * launcher starts whenever installDir is known, so device features work even with languages
	 * off. Any exception is reduced to its message on stderr.
	 */
	public static void init() {
		try {
			if (isEnable()) {
				initLanguages();
				AutoSaveJob autoSave = new AutoSaveJob();
				// The first save waits one gap from AutoSaveJob.getSaveTimeGap after startup.
				autoSave.schedule(AutoSaveJob.getSaveTimeGap());
				/*
				 * 初始化Emmet
				 */
				@SuppressWarnings("unused")
				Emmet emmet = Emmet.getSingleton();
			}
			if (StringUtil.isNotBlank(installDir)) {
				initLauncher();
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The device listener starts only when a launcher plugin folder exists under installDir;
	 * startListeningDevice starts the same listener without this check.
	 */
	public static void initLauncher() {
		File launcherDir = new File(installDir, "plugins/launcher");
		if (launcherDir.exists()) {
			DeviceStartupListener listener = new DeviceStartupListener();
			listener.earlyStartup();
		}
	}

	/**
	 * 初始化语言，只执行一次。
	 */
	private synchronized static void initLanguages() {
		// Holding the class lock plus this flag makes the body run at most once even when init and
		// onEvent race. It also returns early while disabled, which leaves the maps null.
		if (fInitedLanguages || !isEnable()) {
			return;
		}
		if (languages == null) {
			languages = new HashMap<String, ILanguage>();
			vscodeLanguageIdMap = new HashMap<String, String>();
		}

		/** node lang server */
		startNodeLanguangeServer();

		// The same JSLanguage object is registered for six scopes, so removeLanguage or an LSP
		// swap on one scope leaves the other five pointing at it.
		jsLanguage = new JSLanguage();
		languages.put("source.js", jsLanguage);
		languages.put("source.js.jsx", jsLanguage);
		languages.put("source.json", jsLanguage);
		languages.put("source.njs", jsLanguage);
		languages.put("source.ts", jsLanguage);
		languages.put("source.tsx", jsLanguage);

		htmlLanguage = new HTMLLanguage();
		languages.put("text.html.basic", htmlLanguage);
		languages.put("source.nml", htmlLanguage);
		languages.put("source.ux.html", htmlLanguage);
		languages.put("source.vue.html", htmlLanguage);
		languages.put("source.wx.html", htmlLanguage);
		languages.put("source.php", htmlLanguage);
		languages.put("source.asp", htmlLanguage);

		cssLanguage = new CSSLanguage();
		languages.put("source.css", cssLanguage);
		languages.put("source.stylus", cssLanguage);
		languages.put("source.nss", cssLanguage);
		languages.put("source.css.less", cssLanguage);
		languages.put("source.css.scss", cssLanguage);

		// Only some scopes get an id. For example, source.js.jsx, source.stylus and source.asp
		// fall back to "text" in vscodeLangId.
		vscodeLanguageIdMap.put("source.js", "javascript");
		vscodeLanguageIdMap.put("source.json", "json");
		vscodeLanguageIdMap.put("source.njs", "njs");
		vscodeLanguageIdMap.put("source.ts", "typescript");
		vscodeLanguageIdMap.put("source.tsx", "tsx");

		vscodeLanguageIdMap.put("text.html.basic", "html");
		vscodeLanguageIdMap.put("source.nml", "nml");
		vscodeLanguageIdMap.put("source.ux.html", "ux");
		vscodeLanguageIdMap.put("source.vue.html", "vue");
		vscodeLanguageIdMap.put("source.wx.html", "wxml");

		vscodeLanguageIdMap.put("source.css", "css");
		vscodeLanguageIdMap.put("source.nss", "nss");
		vscodeLanguageIdMap.put("source.css.less", "less");
		vscodeLanguageIdMap.put("source.css.scss", "scss");

		vscodeLanguageIdMap.put("source.php", "php");

		fLspLanguages = new HashMap<String, CommonLspLanguage>();
		/* lsp initialize */
		TSLspLanguage ts = new TSLspLanguage(vscodeLangId("source.ts"));
		fLspLanguages.put("source.ts", ts);

		// PHP goes through MultiCommonLspLanguage, which builds PHPLspLanguage instances through
		// this factory. onEvent asks it, on each file open, whether a server has to start.
		fLspLanguages.put("source.php", new MultiCommonLspLanguage(
				vscodeLangId("source.php"), new MultiCommonLspLanguage.NewInstance() {

					@Override
					public CommonLspLanguage create(String langId) {
						return new PHPLspLanguage(langId);
					}

					@Override
					public boolean isInstalled() {
						// Counts as installed when a "php-intellisense" folder exists under the
						// plugin path; a PluginEvent can later flip the installed state by hand.
						String pluginPath = getPluginPath();
						File phpPlugin = new File(pluginPath, "php-intellisense");
						return phpPlugin.exists();
					}

					@Override
					public boolean matches(String filePath) {
						// Only paths ending exactly in lowercase ".php" match; a null path never
						// matches.
						return filePath != null && filePath.endsWith(".php");
					}
				}));

		fInitedLanguages = true;
	}

	/**
	 * Launches the bundled node runtime on the helper script through standard I/O and opens an RPC
	 * connection over it. The connection is published only when the helper sends its start
	 * notification. An IOException is printed, and the connection then stays null for the rest of
	 * the run.
	 */
	private static void startNodeLanguangeServer() {
		try {
			String pluginPath = getPluginPath();
			String nodepath = getNodePath();
			StdIO stdio = new StdIO(nodepath, pluginPath + "/ls/node-ls/out/index.js");
			IMsgConnection conn = RPC.createMessageConnection(stdio, true);
			conn.onNotify("NodeLanguageServerStarted", new IRPCHandler() {

				@Override
				public Object handle(Object params) {
					System.out.println(params);
					// Publishing from inside the notify handler means callers never see a
					// connection whose peer has not yet reported ready.
					setNodeMsgConnection(conn);
					return null;
				}
			});
			conn.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected static void setNodeMsgConnection(IMsgConnection conn) {
		fNodeMsgConnection = conn;
	}

	public static IMsgConnection getNodeConnection() {
		return fNodeMsgConnection;
	}

	/**
	 * The runtime bean name usually has the form "pid@host". For "12345@box" the part before "@"
	 * gives 12345, and a name without a numeric prefix yields null instead of throwing.
	 */
	public static Integer getCurrentProcessId() {
		String segment = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		try {
			return Integer.valueOf(segment);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * 本地插件的安装路径。
	 * 
	 * @return
	 */
	public static String getPluginPath() {
		String pluginPath = installDir + "/plugins";
		if (DEBUG) {
			pluginPath = Workbench.getPropertity("plugin.path");
		}
		return pluginPath;
	}

	public static String getNodePath() {
		// Builds "<plugins>/node/node" with the platform separator. No extension is appended, so
		// the path is used exactly as built.
		String pluginPath = getPluginPath();
		return pluginPath + File.separatorChar + "node" + File.separatorChar + "node";
	}

	/**
	 * Rewrites a member completion whose name holds "-" into bracket form, because such a name
	 * cannot follow a dot. With "obj.my" and the cursor at 6, prefix "my" gives offset 6-2-1=3,
	 * which is the '.'. So "my-prop" becomes ["my-prop"], and replacement starts at 3 so the dot
	 * itself is replaced.
	 */
	private static void transferCompletion(Completion c, Options option, TextDocument doc) {
		int offset = option.offset - option.prefix.length() - 1;
		if (offset >= 0 && doc.getChar(offset) == '.') {
			/* 点号之后的名称 */
			if (c.displayName.contains("-")) {
				/* 包含-符号，改用["name"]的形式 */
				c.replaceString = "[\"" + c.displayName + "\"]";
				c.replaceOffset = offset;
			}
		}
	}

	/**
	 * Filters and ranks the processor's proposals against option.prefix. It returns null when the
	 * scope has no language, and returns the processor's raw result when an exception is printed
	 * partway.
	 */
	public static ICompletionProposal[] computeCompletions(TextDocument textDocument, Options option) {
		ICompletionProposal[] result = null;
		try {
			// Clears the shared completion table of the ids the previous request registered (keys
			// begin+1 up to the counter) and resets the counter, so ids restart for this request.
			for (double i = Completion.USER_COMPLETION_BEGIN_ID; i < Completion.increaseId; i++) {
				Completion.fAllCompletions.remove(i + 1.0);
			}
			Completion.increaseId = Completion.USER_COMPLETION_BEGIN_ID;
			ILanguage lang = getLanguage(
					textDocument.getScope().equals("source.php") ? "text.html.basic" : textDocument.getScope());
			if (lang == null) {
				return null;
			}
			IContentProcessor processor = lang.getContentProcessor(textDocument.getScope());
			// project.addNature and processor.init must run before computeCompletions, because the
			// processor reads the document and project set up here.
			Project project = ProjectBuilder.build(option.projectPath, textDocument.getURI());
			/* 设置工程的工程性质 */
			project.addNature(option.projectNature);
			processor.init(textDocument, project);
			result = processor.computeCompletions(option);

			/* 再按前缀进行一次过滤。 */
			String prefix = option.prefix;
			String prefixnocase = prefix.toLowerCase();
			// Proposals go into a HashSet, so the returned array has no defined order. Ranking
			// travels only through each Completion's priority.
			Collection<ICompletionProposal> proposals = new HashSet<ICompletionProposal>();
			if (result != null) {
				boolean isEmpty = StringUtil.isEmpty(prefix);
				Set<String> addedProposals = new HashSet<String>();
				for (ICompletionProposal proposal : result) {
					String proposalName = proposal.getDisplayString();
					// Blank names are dropped, and names are compared after trimming, so "foo" and
					// " foo" count as duplicates and only the first one seen is kept.
					if (StringUtil.isBlank(proposalName)) {
						continue;
					}
					proposalName = proposalName.trim();
					if (addedProposals.contains(proposalName)) {
						/* 重复的不处理 */
						continue;
					}
					addedProposals.add(proposalName);
					// With an empty prefix, or when the processor already marked a Completion as
					// filtered, the proposal is kept unchecked with a flat bonus of 9999.
					if (isEmpty || (proposal instanceof Completion && ((Completion) proposal).filtered)) {
						/* 直接加入到proposals中 */
						if (proposal instanceof Completion) {
							Completion c = (Completion) proposal;
							c.priority += 9999;
						}
						transferCompletion((Completion) proposal, option, textDocument);
						proposals.add(proposal);
					} else {
						// The prefix passed here is already lowercased. A score of 0 means not
						// every prefix character was found in order, and such a proposal is
						// dropped.
						int index = checkPrefix(proposalName, prefixnocase);
						if (index > 0) {
							/* 按匹配程度增加priority */
							if (proposal instanceof Completion) {
								Completion c = (Completion) proposal;
								c.priority += index;
							}
							transferCompletion((Completion) proposal, option, textDocument);
							proposals.add(proposal);
						}

					}
				}
			}
			try {
				result = proposals.toArray(new ICompletionProposal[0]);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
			// Printed count of the proposals kept after filtering.
			System.out.println("[COMPLETIONS：]" + result.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Resolves the language and processor the same way computeCompletions does, then asks the
	 * processor for function details at option's position. Null means the scope has no language.
	 */
	public static List<HashMap<String, Object>> getFuncDetail(TextDocument textDocument, Options option) {
		ILanguage lang = getLanguage(
				textDocument.getScope().equals("source.php") ? "text.html.basic" : textDocument.getScope());
		if (lang == null) {
			return null;
		}
		IContentProcessor processor = lang.getContentProcessor(textDocument.getScope());
		Project project = ProjectBuilder.build(option.projectPath, textDocument.getURI());

		/* 设置工程的工程性质 */
		project.addNature(option.projectNature);
		System.out.println("projectpath:" + option.projectPath + ",filepath:" + textDocument.getURI().toString()
				+ ",ProjectNature:" + option.projectNature);
		processor.init(textDocument, project);
		return processor.getFuncDetail(option);
	}

	/**
	 * Returns a match score, higher being better. Exact match gives 9999, case-insensitive match
	 * 9990, startsWith 9680, case-insensitive startsWith 9630, and a substring 9380 minus its
	 * 1-based position, doubled when the substring only matches ignoring case. For example,
	 * "setName" with prefix "name" has a lowercase hit at 3, giving 9380-2*4=9372.
	 */
	private static int checkPrefix(String displayName, String prefix) {
		if (displayName.equals(prefix)) {
			return 9999;
		}
		if (displayName.toLowerCase().equals(prefix.toLowerCase())) {
			return 9990;
		}
		if (displayName.startsWith(prefix)) {
			return 9680;
		}
		if (displayName.toLowerCase().startsWith(prefix.toLowerCase())) {
			return 9630;
		}
		int indexOf = displayName.indexOf(prefix);
		if (indexOf > -1) {
			return 9380 - (indexOf + 1);
		}
		indexOf = displayName.toLowerCase().indexOf(prefix.toLowerCase());
		if (indexOf > -1) {
			return 9380 - 2 * (indexOf + 1);
		}

		// The fallback is an in-order subsequence match. Each hit subtracts its 1-based position,
		// and a case-insensitive hit subtracts one more. "getName" with "gn": 'g' at 0 gives
		// 9000-1=8999, and 'n' is found only at lowercase index 3, giving 8999-4-1=8994. Any
		// missing character gives 0.
		int index = 0;
		int priority = 9000;
		int from = 0;
		for (int i = 0; i < prefix.length(); i++) {
			index = displayName.indexOf(prefix.charAt(i), from);
			if (index > -1) {
				from = index + 1;
				priority -= from;
			} else {
				index = displayName.toLowerCase().indexOf(prefix.toLowerCase().charAt(i), from);
				if (index > -1) {
					from = index + 1;
					priority = priority - from - 1;
				} else {
					priority = 0;
					break;
				}
			}
		}
		return priority;
	}

	public static void openProject(Project project) {

	}

	/**
	 * Returns null for unknown scopes. It throws before initLanguages has run, because the map is
	 * still null then.
	 */
	public static ILanguage getLanguage(String scope) {
		return languages.get(scope);
	}

	/**
	 * Removes every scope mapped to this exact instance, compared by identity. The iterator's
	 * remove is used so the key set is not changed while it is being walked.
	 */
	public static void removeLanguage(CommonLspLanguage lang) {
		if (languages == null) {
			return;
		}
		if (languages.containsValue(lang)) {
			for (Iterator<String> iterator = languages.keySet().iterator(); iterator.hasNext();) {
				if (languages.get(iterator.next()) == lang) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Falls back to "text" for scopes not registered in initLanguages.
	 */
	public static String vscodeLangId(String scope) {
		if (vscodeLanguageIdMap.containsKey(scope)) {
			return vscodeLanguageIdMap.get(scope);
		}
		return "text";
	}

	/**
	 * A job scheduled five seconds ahead calls System.exit, so the process still ends if the
	 * cleanup below blocks. When cleanup finishes first, the final System.exit ends the process at
	 * once.
	 */
	public synchronized static void doExit() {
		new Job("auto exit") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				System.exit(0);
				return Status.OK_STATUS;
			}
		}.schedule(5 * 1000);
		System.out.println("------------------SERVER SESSION END-------------------");
		/*
		 * 退出前进行清扫，关闭打开的资源
		 */
		ADBExitListener.exit();
		if (LanguageServer.isEnable()) {
			// Index caches are saved, and each registered LSP language is uninstalled, only when
			// languages were enabled. Otherwise the maps were never filled.
			JSIndexCacher.getInstance().saveALL();

			/*
			 * 关闭其它的LSP Server
			 */
			for (Iterator<ILanguage> iterator = languages.values().iterator(); iterator.hasNext();) {
				ILanguage ilanguage = iterator.next();
				if (ilanguage instanceof CommonLspLanguage) {
					((CommonLspLanguage) ilanguage).unInstall();
				}
			}
		}
		System.exit(0);
	}

	/**
	 * Dropping the index and then asking for it again makes IndexManager rebuild each existing
	 * project from scratch. Missing paths are skipped.
	 */
	public static void rebuildProjects(String[] result) {
		for (String path : result) {
			File project = new File(path);
			if (project.exists()) {
				IndexManager.instance().removeIndex(project.toURI());
				IndexManager.instance().getIndex(project.toURI());
			}
		}
	}

	/**
	 * Only the first path, taken as the active project, gets its index ensured. Any further paths
	 * are ignored here.
	 */
	public static void openProjects(String[] result) {
		if (result != null && result.length > 0) {
			String activeProject = result[0];
			File project = new File(activeProject);
			if (project.exists()) {
				ensureProjectIndex(activeProject);
			}
		}
	}

	/**
	 * No existence check, so indexes of deleted folders or external files can still be dropped.
	 */
	public static void removeProjects(String[] result) {
		for (String path : result) {
			File project = new File(path);
			IndexManager.instance().removeIndex(project.toURI());
		}
	}

	/**
	 * Reindexes one file and hands the job the caller's in-memory TextDocument along with the
	 * file's URI.
	 */
	public static void didChange(TextDocument document, Project project) {
		Set<URI> fileUris = new HashSet<URI>();
		fileUris.add(document.getURI());
		IndexUrisJob indexJob = new IndexUrisJob(project.getURI(), fileUris);
		indexJob.setCurrentDocument(document);
		indexJob.schedule();
	}

	/**
	 * 更新变更文件的索引，并把变更推送到运行该工程的设备。
	 * 
	 * @param req
	 */
	public static void fileChanged(FileChangeRequest req) {
		String projectPath = req.projectPath;
		String[] files = req.files;
		Project project = new Project(projectPath);
		// The nature from the request decides below whether the project counts as a quick app or
		// uni-app.
		project.addNature(req.projectNatureId);
		URI projectURI = project.getLocationURI();
		Set<URI> fileUris = new HashSet<URI>();
		Set<File> fileList = new HashSet<File>();
		for (String file : files) {
			File f = new File(file);
			fileList.add(f);
			fileUris.add(f.toURI());
		}
		// Indexing runs only while languages are enabled, but pushing to devices below runs either
		// way.
		if (isEnable()) {
			IndexUrisJob urisIndex = new IndexUrisJob(projectURI, fileUris);
			urisIndex.schedule();
		}

		if (project.isQuickApp() || project.isUniApp() || project.isUniAppVue()) {
			/*
			 * 这几类应用只有在允许推送时才推送资源。
			 */
			if (!req.canPush) {
				return;
			}
		}

		Collection<HMobileDeviceLauncher> hLaunchers = null;
		if (launchers != null && !launchers.isEmpty()) {
			hLaunchers = launchers.values();
		}
		Set<HMobileDeviceLauncher> list = new HashSet<HMobileDeviceLauncher>();
		if (hLaunchers != null) {
			for (HMobileDeviceLauncher launcher : hLaunchers) {
				if (launcher == null) {
					continue;
				}
				Mobile mobile = launcher.getMobile();
				if (mobile == null) {
					continue;
				}
				Project p = mobile.getProject();
				if (p == null) {
					continue;
				}
				URI mURI = p.getLocationURI();
				if (mURI.equals(projectURI)) {
					list.add(launcher);
					// The device's own Project replaces the one built from the request, so
					// resourceChanged sees the appid and page settings the app was launched with.
					// When several launchers run the same project, the last one matched supplies
					// it.
					project = p;
				}
			}
		}
		if (!list.isEmpty()) {
			// Each changed file is sent to every launcher running the same project location, files
			// in the outer loop.
			for (File file : fileList) {
				for (HMobileDeviceLauncher launcher : list) {
					launcher.resourceChanged(project, file);
				}
			}
			System.out.println("fileChanged::::::end");
		}
	}

	/**
	 * Maps each library file name without its last extension to whether the project already uses
	 * it. For example, "vue.2.x.sdocml" gives key "vue.2.x". The result is empty when the folder
	 * is missing or cannot be listed.
	 */
	public static Map<String, Boolean> libraries(LibraryRequest req) {
		Map<String, Boolean> results = new HashMap<String, Boolean>();
		File libPath = new File(getPredefinedLibrariesPath());
		if (libPath.isDirectory()) {
			File[] children = libPath.listFiles();
			if (children != null) {
				Project project = ProjectBuilder.build(req.projectPath, req.filePath);
				List<String> libraries = Arrays.asList(project.libraries());
				for (File child : children) {
					if (child.getName().endsWith("." + FRAMEWORK_FILE_EXTENSIONS)) {
						String libName = child.getName().substring(0, child.getName().lastIndexOf("."));
						results.put(libName, libraries.contains(libName));
					}
				}
			}
		}
		return results;
	}

	public static void removeLibraries(LibraryRequest req) {
		File libPath = new File(getPredefinedLibrariesPath());
		if (libPath.isDirectory()) {
			Project project = ProjectBuilder.build(req.projectPath, req.filePath);
			// The project's library list is updated first, then each library's cached JS index
			// entries are removed by the file URI they were indexed under.
			project.removeLibraries(req.libraries);
			for (String lib : req.libraries) {
				File file = new File(libPath, lib + "." + FRAMEWORK_FILE_EXTENSIONS);
				JSIndexCacher.getInstance().removeCache(project.getIndex(), file.toURI().toString());
			}
		}
	}

	/**
	 * Library index jobs still pending or running, keyed by project path plus the joined file
	 * list. This stops the same set from being indexed twice at once.
	 */
	private static Map<String, Job> fAddLibsJobs = Collections.synchronizedMap(new HashMap<String, Job>());
	public static boolean enable;

	/**
	 * Adds predefined libraries to a project and indexes them in a background job. A library is
	 * taken when the project lacks it or its file has no index yet, and only if its file exists.
	 * Nothing happens for a null or empty list.
	 */
	public static void addLibraries(LibraryRequest req) {

		String projectPath = req.projectPath;
		String[] libraries = req.libraries;
		if (libraries == null || libraries.length == 0) {
			return;
		}
		File libPath = new File(getPredefinedLibrariesPath());
		Project project = ProjectBuilder.build(projectPath, req.filePath);
		List<String> aboutToIndexs = new ArrayList<String>();
		List<String> aboutToAdds = new ArrayList<String>();
		List<String> curLibraries = Arrays.asList(project.libraries());
		for (String lib : libraries) {
			File file = new File(libPath, lib + "." + FRAMEWORK_FILE_EXTENSIONS);
			/*
			 * 尚未加入工程或者还没有索引的库。
			 */
			if (!curLibraries.contains(lib)
					|| !JSIndexCacher.getInstance().hasFileIndex(project.getIndex(), file.toURI().toString())) {
				if (file.exists()) {
					aboutToIndexs.add(file.getAbsolutePath());
					aboutToAdds.add(lib);
				}
			}
		}
		if (aboutToIndexs.isEmpty()) {
			return;
		}
		// The libraries are recorded on the project before indexing starts, and this happens even
		// when an equal job is already queued and the method returns below.
		project.addLibraries(aboutToAdds.toArray(new String[0]));
		final String key = projectPath + "=>" + StringUtil.join(",", aboutToIndexs);
		if (fAddLibsJobs.containsKey(key)) {
			return;
		}
		Job libJob = new Job("addLibraries for" + projectPath) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Library files are indexed with the JS language's participants, whatever the
					// request's file type.
					ILanguage lang = getLanguage("source.js");
					for (String lib : aboutToIndexs) {
						IFileStoreIndexingParticipant part = lang.createIndexingParticipant(lib);
						if (part != null) {
							BuildContext context = new BuildContext(project, new TextDocument(new File(lib)));
							try {
								part.index(context, project.getIndex(), new NullProgressMonitor());
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
					}
					return Status.OK_STATUS;
				} finally {
					// The key is released in finally, so a failed or cancelled run does not block
					// later requests for the same set.
					fAddLibsJobs.remove(key);
				}
			}
		};
		fAddLibsJobs.put(key, libJob);
		libJob.schedule();
	}

	public static ICompletionProposal[] loadJavascriptMetadata(String scope) {
		return JSLanguage.loadMetadataCompletions(scope);
	}

	/**
	 * Toggles comments over the selected range through the shared comment command. It only works
	 * for CommonContentProcessor, whose JFace document backs the selection; other processors and
	 * unknown scopes return null.
	 */
	public static CommentResult didComment(TextDocument document, Range select, Project project) {
		ILanguage lang = getLanguage(document.getScope());
		if (lang == null) {
			return null;
		}
		CommentActionKeyCommandHandler handler = new CommentActionKeyCommandHandler();
		IContentProcessor processor = lang.getContentProcessor(document.getScope());
		if (processor instanceof CommonContentProcessor) {
			CommonContentProcessor p = (CommonContentProcessor) processor;
			p.init(document, project);
			IDocument jfaceDocument = p.getJFaceDocument();
			ITextSelection selection = new TextSelection(jfaceDocument, select.getStartingOffset(),
					select.getLength() - 1);
			return handler.execute(jfaceDocument, selection, select.getStartingOffset(), document.getScope());
		}
		return null;
	}

	public static EmmetResponse emmet(EmmetRequest request) {
		return EclipseEmmet.expandAbbreviation(request);
	}

	public static String getPredefinedLibrariesPath() {
		return getPluginPath() + "/ls/data/javascript/libraries";
	}

	/**
	 * Registers a fresh launcher for the uuid, replacing any earlier one, and makes it the console
	 * thread's current id.
	 */
	public static void setLaunchId(String uuid) {
		HMobileDeviceLauncher launcher = new HMobileDeviceLauncher(uuid);
		if (launchers == null) {
			launchers = new HashMap<String, HMobileDeviceLauncher>();
		}
		launchers.put(uuid, launcher);
		ConsoleThreadStartup.id = uuid;
	}

	/**
	 * Runs the project on a device. The request sets the adb path and simulator port, the node
	 * path and an optional custom base package, then the device's launcher is reused or created.
	 * When the device is no longer found, a disconnect message is printed and the console is
	 * closed.
	 */
	public static void launch(LauncherRequest req) {
		try {
			setADBAndPort(req);

			if (StringUtil.isNotBlank(req.nodePath)) {
				File nodeFile = new File(req.nodePath);
				if (nodeFile.exists()) {
					String nodePath = nodeFile.getAbsolutePath();
					// Overwrites the shared node path only when the new one differs or none is set
					// yet; a path that does not exist leaves it untouched.
					if (StringUtil.isBlank(LauncherTools.NODE_PATH) || !nodePath.equals(LauncherTools.NODE_PATH))
						LauncherTools.NODE_PATH = nodePath;
				}
			}

			// The custom base package flag is reset for every launch, so a custom package chosen
			// earlier does not carry over unless this request supplies one for the matching
			// platform.
			DefaultMobileManager.setCustom(false);
			String uuid = req.uuid;
			Platform platform = getPlatForm(req);
			Mobile mobile = LauncherCore.getMobile(platform, uuid);
			DefaultMobileManager.setCustom(false);
			if (StringUtil.isNotBlank(req.androidBasePath)) {
				File bFile = new File(req.androidBasePath);
				if (bFile.exists()) {
					if (platform.equals(Platform.ANDROID)) {
						DefaultMobileManager.setCustom(true);
						DefaultMobileManager.setCustomPackageFile(bFile.getAbsolutePath());
					}
				}
			}
			if (StringUtil.isNotBlank(req.iOSBasePath)) {
				File bFile = new File(req.iOSBasePath);
				if (bFile.exists()) {
					// For launch the iOS custom base also applies to the iOS simulator;
					// debugLaunch accepts only iPhone and iPad.
					if (platform.equals(Platform.IPHONE) || platform.equals(Platform.IPAD)
							|| platform.equals(Platform.IOS_SIMULATOR)) {
						DefaultMobileManager.setCustom(true);
						DefaultMobileManager.setCustomPackageFile(bFile.getAbsolutePath());
					}
				}
			}

			Project project = getProject(req);
			if (project.isUniAppVue() && StringUtil.isBlank(project.getAppid())) {
				// A uni-app Vue project without an appid gets a fixed appid so the launcher has
				// one to use.
				project.setAppid("__UNI__temp__");
			}
			HMobileDeviceLauncher launcher = null;
			if (launchers != null) {
				launcher = launchers.get(uuid);
			}
			if (launcher == null) {
				launcher = new HMobileDeviceLauncher(uuid);
				if (launchers == null) {
					launchers = new HashMap<String, HMobileDeviceLauncher>();
				}
				launchers.put(uuid, launcher);
			}
			// The launcher is registered before this check, so even a disconnected device leaves
			// an entry in `launchers` for later calls.
			if (mobile == null) {
				launcher.printlnToConsole("此设备已断开连接，请确认", null);
				launcher.closeConsole();
				return;
			}
			mobile.setProject(project);
			launcher.runDevice(mobile, project);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a weex debug session on the device with the proxy address, channel and ip list from
	 * the request. It skips the node path and custom base steps that launch performs.
	 */
	public static void weexDebug(LauncherRequest req) {
		try {
			setADBAndPort(req);
			String uuid = req.uuid;
			Platform platform = getPlatForm(req);
			Mobile mobile = LauncherCore.getMobile(platform, uuid);

			Project project = getProject(req);
			if (project.isUniAppVue() && StringUtil.isBlank(project.getAppid())) {
				project.setAppid("__UNI__temp__");
			}
			HMobileDeviceLauncher launcher = null;
			if (launchers != null) {
				launcher = launchers.get(uuid);
			}
			if (launcher == null) {
				launcher = new HMobileDeviceLauncher(uuid);
				if (launchers == null) {
					launchers = new HashMap<String, HMobileDeviceLauncher>();
				}
				launchers.put(uuid, launcher);
			}
			if (mobile == null) {
				launcher.printlnToConsole("此设备已断开连接，请确认", null);
				return;
			}
			mobile.setProject(project);
			launcher.weexDebug(mobile, project, req.proxyIp, req.proxyPort, req.proxyChannelId, req.ips);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as launch but ends in debugDevice with the request's proxy info. On a disconnected
	 * device it prints the message without closing the console.
	 */
	public static void debugLaunch(LauncherRequest req) {
		try {
			setADBAndPort(req);
			if (StringUtil.isNotBlank(req.nodePath)) {
				File nodeFile = new File(req.nodePath);
				if (nodeFile.exists()) {
					String nodePath = nodeFile.getAbsolutePath();
					if (StringUtil.isBlank(LauncherTools.NODE_PATH) || !nodePath.equals(LauncherTools.NODE_PATH))
						LauncherTools.NODE_PATH = nodePath;
				}
			}
			String uuid = req.uuid;
			Platform platform = getPlatForm(req);
			Mobile mobile = LauncherCore.getMobile(platform, uuid);

			DefaultMobileManager.setCustom(false);
			if (StringUtil.isNotBlank(req.androidBasePath)) {
				File bFile = new File(req.androidBasePath);
				if (bFile.exists()) {
					if (platform.equals(Platform.ANDROID)) {
						DefaultMobileManager.setCustom(true);
						DefaultMobileManager.setCustomPackageFile(bFile.getAbsolutePath());
					}
				}
			}

			if (StringUtil.isNotBlank(req.iOSBasePath)) {
				File bFile = new File(req.iOSBasePath);
				if (bFile.exists()) {
					if (platform.equals(Platform.IPHONE) || platform.equals(Platform.IPAD)) {
						DefaultMobileManager.setCustom(true);
						DefaultMobileManager.setCustomPackageFile(bFile.getAbsolutePath());
					}
				}
			}

			Project project = getProject(req);
			if (project.isUniAppVue() && StringUtil.isBlank(project.getAppid())) {
				project.setAppid("__UNI__temp__");
			}

			HMobileDeviceLauncher launcher = null;
			if (launchers != null) {
				launcher = launchers.get(uuid);
			}
			if (launcher == null) {
				launcher = new HMobileDeviceLauncher(uuid);
				if (launchers == null) {
					launchers = new HashMap<String, HMobileDeviceLauncher>();
				}
				launchers.put(uuid, launcher);
			}
			if (mobile == null) {
				launcher.printlnToConsole("此设备已断开连接，请确认", null);
				return;
			}
			mobile.setProject(project);
			launcher.debugDevice(mobile, project, req.proxyinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches in the order android, iphone, ipad, simulator, defaulting to ANDROID. So "iPhone
	 * Simulator" gives IPHONE, because "iphone" is tested before "simulator".
	 */
	private static Platform getPlatForm(LauncherRequest req) {
		Platform platform = Platform.ANDROID;
		if (req.platform.toLowerCase().contains("android")) {
			platform = Platform.ANDROID;
		} else if (req.platform.toLowerCase().contains("iphone")) {
			platform = Platform.IPHONE;
		} else if (req.platform.toLowerCase().contains("ipad")) {
			platform = Platform.IPAD;
		} else if (req.platform.toLowerCase().contains("simulator")) {
			platform = Platform.IOS_SIMULATOR;
		}
		return platform;
	}

	/**
	 * Builds a fresh Project from the request on every call. It is never the instance a running
	 * device holds, which is why pushResources compares by location.
	 */
	private static Project getProject(LauncherRequest req) {
		String projectPath = req.projectPath;
		Project project = new Project(projectPath);
		project.addNature(req.projectNatureId);
		project.setAppid(req.appid);
		project.setAppName(req.appName);
		project.setCompilePath(req.compilePath);
		project.setPagePath(req.pagePath);
		project.setPageQuery(req.pageQuery);
		return project;
	}

	/**
	 * Does nothing when no launcher is registered for the uuid; restart failures are only reported
	 * on stderr.
	 */
	public static void restartApp(LauncherRequest req) {
		HMobileDeviceLauncher launcher = null;
		if (launchers != null) {
			launcher = launchers.get(req.uuid);
		}
		if (launcher == null) {
			return;
		}
		try {
			launcher.restartApp(false);
		} catch (OperateException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Pushes resources only when the launcher's running project has the same location as the
	 * request. The running project's compile files and page are updated, then the app is
	 * refreshed.
	 */
	public static void pushResources(LauncherRequest req) {
		HMobileDeviceLauncher launcher = null;
		if (launchers != null) {
			launcher = launchers.get(req.uuid);
		}
		if (launcher == null) {
			return;
		}
		Mobile mobile = launcher.getMobile();
		if (mobile == null) {
			return;
		}
		Project p = mobile.getProject();
		if (p == null) {
			return;
		}
		URI mURI = p.getLocationURI();
		Project project = getProject(req);
		if (!project.getLocationURI().equals(mURI)) {
			return;
		}
		if (project.isUniAppVue() && StringUtil.isBlank(project.getAppid())) {
			project.setAppid("__UNI__temp__");
		}
		p.setCompileFiles(req.changeFiles);
		p.setPagePath(req.pagePath);
		p.setPageQuery(req.pageQuery);
		boolean hotRefresh = launcher.supportHotRefresh();
		try {
			System.out.println("pushPackage::::::begin");
			// A uni-app Vue project with changed files sends just those files; an empty change
			// list or any other project type sends the full package.
			boolean justRefreshPage = project.isUniAppVue() && req.changeFiles.length > 0;
			if (justRefreshPage) {
				// uni-app vue 只推送改动的文件，其他情况全量推送。
				launcher.pushResources(req.changeFiles);
			} else {
				launcher.pushPackage(null, true);
			}
			// 仅支持这几个应用的资源刷新
			if (project.isQuickApp() || project.isUniApp() || project.isUniAppVue()) {
				// Quick apps and uni-apps refresh after the push. A partial Vue push writes a
				// refresh file unless changeType is 1; otherwise a hot refresh is used when the
				// launcher supports it, else a restart. Other project types are pushed without a
				// refresh.
				if (justRefreshPage && req.changeType != 1) {
					launcher.wirteRefreshFile("", req.changeFiles);
				} else if (hotRefresh) {
					launcher.debugRefreshApp();
				} else {
					launcher.restartApp(false);
				}
			}
			System.out.println("pushPackage::::::end");
		} catch (OperateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when no launcher is registered or the device is gone; otherwise the launcher's
	 * result for the request's ip list.
	 */
	public static String testIP(LauncherRequest req) throws OperateException {
		HMobileDeviceLauncher launcher = null;
		if (launchers != null) {
			launcher = launchers.get(req.uuid);
		}
		if (launcher == null) {
			return "";
		}

		Platform platform = getPlatForm(req);
		Mobile mobile = LauncherCore.getMobile(platform, req.uuid);
		if (mobile == null) {
			launcher.printlnToConsole("此设备已断开连接，请确认", null);
			return "";
		}
		return launcher.testIP(req.ips, mobile);
	}

	/**
	 * Applies the adb path and Android simulator port from a request to the shared launcher
	 * settings. A blank or missing adb path clears the custom path, and a null request changes
	 * nothing.
	 */
	public static void setADBAndPort(LauncherRequest req) {
		try {
			if (req == null) {
				return;
			}
			// 设置adb路径
			if (StringUtil.isNotBlank(req.adbPath)) {
				File cFile = new File(req.adbPath);
				if (cFile.exists()) {
					String adbPath = cFile.getAbsolutePath();
					if (!adbPath.equals(LauncherTools.getCustomADBPath()))
						LauncherTools.setCustomADBPath(req.adbPath);
				} else {
					LauncherTools.setCustomADBPath("");
				}

			} else {
				LauncherTools.setCustomADBPath("");
			}

			// 设置安卓模拟器端口
			if (StringUtil.isNotBlank(req.androidSimulatorPort)) {
				try {
					// The port is trimmed and parsed; " 5555 " becomes 5555. Zero or negative
					// values are ignored, and a value already in use is not set again. A
					// non-numeric value is printed and skipped.
					int port = Integer.valueOf(req.androidSimulatorPort.trim());
					if (port > 0) {
						if (!LauncherCore.ANDROID_SIM_PORT.equals(port + ""))
							LauncherCore.setAndroidSimPort(port);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startListeningDevice(LauncherRequest req) {
		try {
			setADBAndPort(req);
			DeviceStartupListener listener = new DeviceStartupListener();
			listener.earlyStartup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the app on the device when it is still found. The uuid's launcher is removed in
	 * finally, so it is dropped even if the device is gone or stopping fails.
	 */
	public static void stopLaunch(LauncherRequest req) {
		String uuid = req.uuid;
		try {
			Platform platform = getPlatForm(req);
			Mobile mobile = LauncherCore.getMobile(platform, uuid);
			if (mobile == null) {
				return;
			}
			DefaultMobileManager.getInstance().stoped(mobile.getProject(), mobile);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			launchers.remove(uuid);
		}
	}

	/**
	 * Loads the package paths only when either base version is still blank, then reports both
	 * under the keys "android" and "ios".
	 */
	public static Map<String, String> getBaseVersion() {
		if (StringUtil.isBlank(LauncherTools.ANDROID_BASE_VERSION)
				|| StringUtil.isBlank(LauncherTools.IPHONE_BASE_VERSION)) {
			LauncherTools.initPackagePath();
		}
		Map<String, String> versions = new HashMap<String, String>();
		versions.put("android", LauncherTools.ANDROID_BASE_VERSION);
		versions.put("ios", LauncherTools.IPHONE_BASE_VERSION);
		return versions;
	}

	/**
	 * Marks exactly one device as needing the binding key. If the current device is in the list,
	 * the first entry equal to it is marked and every other entry is cleared. Otherwise the first
	 * entry is marked and the others keep whatever flag they had.
	 */
	public static List<Mobile> getMobileList() {

		List<Mobile> mobiles = LauncherCore.getMachineList();
		try {
			Mobile preMobile = DefaultMobileManager.getCurrentMobile();
			if (mobiles.size() > 0) {
				if (preMobile != null && mobiles.contains(preMobile)) {
					boolean isBinding = false;
					for (Mobile mobile : mobiles) {
						if (mobile == null) {
							continue;
						}
						if (isBinding) {
							mobile.setNeedBindingKey(false);
							continue;
						}
						if (mobile.equals(preMobile)) {
							mobile.setNeedBindingKey(true);
							isBinding = true;
						} else {
							mobile.setNeedBindingKey(false);
						}
					}
				} else {
					Mobile mobile = mobiles.get(0);
					if (mobile != null) {
						mobile.setNeedBindingKey(true);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobiles;
	}

	public static List<RemoteDebugObjectUI> getMobileRemoteDebugObjects() {
		List<RemoteDebugObjectUI> remoteDebugObjectUIs = new ArrayList<RemoteDebugObjectUI>();
		List<Mobile> mobiles = LauncherCore.getMachineList();
		Mobile currentMobile = DefaultMobileManager.getCurrentMobile();
		try {
			// iPhone debug targets are fetched once for all iOS devices, then looked up per device
			// by uuid below.
			List<Mobile> iOSMobiles = LauncherCore.getMachineList(Platform.IPHONE);
			Map<String, List<RemoteDebugObject>> iPhoneRemoteDebugObjects = null;
			if (iOSMobiles != null && iOSMobiles.size() > 0) {
				ILauncher iPhoneLauncher = LauncherFactory.buildLauncher(Platform.IPHONE);
				iPhoneRemoteDebugObjects = iPhoneLauncher.getRemoteDebugUrls(null);
			}
			if (currentMobile != null && mobiles.contains(currentMobile)) {
				if (currentMobile.getPlatform() == Platform.ANDROID) {
					ILauncher mobileLauncher = LauncherFactory.buildLauncher(currentMobile.getPlatform());
					Map<String, List<RemoteDebugObject>> remoteDebugObjects = mobileLauncher
							.getRemoteDebugUrls(currentMobile);
					remoteDebugObjectUIs.add(new RemoteDebugObjectUI(currentMobile, remoteDebugObjects));
					// The current Android device is listed first and taken out of the list, so the
					// loop below does not add it a second time.
					mobiles.remove(currentMobile);
				} else if (currentMobile.getPlatform() == Platform.IPHONE) {
				}
			}
			for (Mobile mobile : mobiles) {
				// Each device has its own try, so one failing device is reported and the rest are
				// still listed.
				try {
					if (mobile.getPlatform() == Platform.ANDROID) {
						ILauncher launcher = LauncherFactory.buildLauncher(mobile.getPlatform());
						Map<String, List<RemoteDebugObject>> remoteDebugObjects = launcher
								.getRemoteDebugUrls(mobile);
						remoteDebugObjectUIs.add(new RemoteDebugObjectUI(mobile, remoteDebugObjects));
					} else if (mobile.getPlatform() == Platform.IPHONE) {
						String uuid = mobile.getUuid();
						if (iPhoneRemoteDebugObjects != null && iPhoneRemoteDebugObjects.containsKey(uuid)) {
							// An iPhone whose uuid appears in the shared result gets the whole
							// shared map; one without entries gets an empty map.
							remoteDebugObjectUIs.add(new RemoteDebugObjectUI(mobile, iPhoneRemoteDebugObjects));
						} else {
							remoteDebugObjectUIs
									.add(new RemoteDebugObjectUI(mobile, new HashMap<String, List<RemoteDebugObject>>()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return remoteDebugObjectUIs;
	}

	/**
	 * Lists the changed files as project-relative paths, followed by every page file that
	 * references them directly or indirectly. Without an index or any reference data, only the
	 * changed files are returned.
	 */
	public static List<String> getUXReferences(FileChangeRequest req) {
		String[] files = req.files;
		List<String> list = new ArrayList<String>();
		if (files.length < 1)
			return list;
		Set<String> fileSet = new HashSet<String>();
		Collections.addAll(fileSet, files);
		Project project = new Project(req.projectPath);
		project.addNature(req.projectNatureId);

		HTMLIndexQueryHelper query = HTMLIndexQueryHelper.createIndexHelper(project, null);
		IndexManager indexManager = IndexManager.instance();
		String projectPath = project.getLocation();
		if (!indexManager.isExistsUri(project.getLocationURI())) {
			addFilesToList(list, fileSet, projectPath);
			return list;
		}
		Map<String, Set<String>> references = query.getUxPageReferences(indexManager.getIndex(project.getLocationURI()));
		if (references == null || references.isEmpty()) {
			addFilesToList(list, fileSet, projectPath);
			return list;
		}
		// Only files with this extension are followed through references: ".ux" for quick apps and
		// ".nml" otherwise.
		String uxExtend = ".nml";
		if (project.isQuickApp())
			uxExtend = ".ux";

		for (String fpath : fileSet) {
			addFileToList(list, projectPath, fpath);
			getUXFileFromReferences(list, references, uxExtend, projectPath, fpath, false);
		}

		return list;
	}

	private static void addFilesToList(List<String> list, Set<String> fileSet, String projectPath) {
		for (String fpath : fileSet) {
			addFileToList(list, projectPath, fpath);
		}

	}

	private static void addFileToList(List<String> list, String projectPath, String fpath) {
		if (StringUtil.isBlank(fpath))
			return;
		// Makes the path project-relative by cutting out projectPath wherever it occurs in the
		// absolute path.
		list.add(new File(fpath).getAbsolutePath().replace(projectPath, ""));
	}

	/**
	 * 递归收集引用了该页面的页面文件。
	 */
	private static void getUXFileFromReferences(List<String> list, Map<String, Set<String>> references, String uxExtend,
			String projectPath, String fpath, boolean needAdd) {

		if (StringUtil.isBlank(fpath))
			return;

		if (!fpath.toLowerCase().endsWith(uxExtend))
			return;
		if (list.contains(fpath))
			return;
		if (needAdd)
			list.add(fpath);
		// References are keyed by the file's URI string; a referencing page's path is project-relative.
		Set<String> set = references.get(new File(needAdd ? projectPath + fpath : fpath).toURI().toString());
		if (set == null || set.isEmpty())
			return;
		for (String rPath : set) {
			if (StringUtil.isBlank(rPath))
				continue;
			if (!rPath.toLowerCase().endsWith(uxExtend))
				continue;
			if (list.contains(rPath))
				continue;
			getUXFileFromReferences(list, references, uxExtend, projectPath, rPath, true);
		}
	}

	/**
	 * Builds a document from the request's text and asks the scope's processor for help at the
	 * offset. A NullProject stands in when no project path is given; an unknown scope or missing
	 * processor returns null.
	 */
	public static Help openHelp(OpenHelpRequest req) {
		ILanguage lang = getLanguage(req.scope);
		if (lang == null) {
			return null;
		}
		IContentProcessor detector = lang.getContentProcessor(req.scope);
		if (detector == null) {
			return null;
		}
		TextDocument doc = new TextDocument(req.contents);
		doc.setURI(new File(req.filePath).toURI());
		doc.setScope(req.scope);
		Project project = null;
		if (StringUtil.isNotBlank(req.projectPath)) {
			project = new Project(new File(req.projectPath).toURI());
			project.addNature(req.nature);
		} else {
			project = new NullProject();
		}
		detector.init(doc, project);
		return detector.openHelp(doc, req.offset, project);
	}

	/**
	 * Like openHelp, but uses the hyperlink detector and always builds the project through
	 * ProjectBuilder.
	 */
	public static Definition[] gotoDefinition(GotoDefinitionRequest req) {
		ILanguage lang = getLanguage(req.scope);
		if (lang == null) {
			return null;
		}
		IHyperlinkDetector detector = lang.getHyperlinkDetector(req.scope);
		if (detector == null) {
			return null;
		}
		TextDocument doc = new TextDocument(req.contents);
		doc.setURI(new File(req.filePath).toURI());
		doc.setScope(req.scope);
		Project project = ProjectBuilder.build(req.projectPath, req.filePath);
		project.addNature(req.nature);
		return detector.gotoDefinitions(doc, req.offset, project);
	}

	/**
	 * @param req
	 * @return locate DOM NODE
	 */
	public static Definition locateDOMNodeInFile(LocateDOMNodeRequest req) {
		ILanguage lang = getLanguage(req.scope);
		if (lang == null) {
			return null;
		}
		if (req.scope.equals("text.html.basic")) {
			try {
				String contents = FileUtils.readFileToString(new File(req.filePath));
				IParseRootNode root = lang.createAST(contents);
				if (root.hasChildren()) {
					Definition def = new Definition();
					IParseNode node = root;
					int i;
					for (i = 0; i < req.nodeIndexs.size(); i++) {
						int index = req.nodeIndexs.get(i);
						IParseNode[] children = node.getChildren();
						node = null;
						for (int k = 0; k < children.length; k++) {
							if (children[k] instanceof HTMLTextNode) {
								continue;
							}
							// Decrementing before the test picks the child at zero-based position
							// index: index 1 skips one non-text child and stops on the next.
							index--;
							if (index < 0) {
								node = children[k];
								break;
							}
						}
						if (node == null) {
							break;
						}
					}
					if (node != null) {
						def.startOffset = node.getStartingOffset();
						def.endOffset = node.getEndingOffset();
						def.filePath = req.filePath;
						return def;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				IdeLog.logError(e);
				return null;
			}
		}
		return null;
	}

	/**
	 * @param req
	 * @return locate DOM NODE
	 */
	public static String locateDOMNodeToPath(LocateDOMNodeRequest req) {
		ILanguage lang = getLanguage(req.scope);
		if (lang == null) {
			return null;
		}
		if (req.scope.equals("text.html.basic")) {
			StringBuilder cache = new StringBuilder();
			try {
				// Reading as ISO-8859-1 maps each byte to one character, so the offsets compared
				// below count bytes of the file.
				String contents = FileUtils.readFileToString(new File(req.filePath), "ISO8859-1");
				IParseRootNode root = lang.createAST(contents);
				if (root.hasChildren()) {
					IParseNode node = root;
					boolean first = true;
					while (node != null) {
						IParseNode[] children = node.getChildren();
						node = null;
						int index = 0;
						for (int i = 0; i < children.length; i++) {
							IParseNode temp = children[i];
							if (temp instanceof HTMLTextNode) {
								continue;
							}
							String name = "#";
							if (temp instanceof HTMLElementNode) {
								name = ((HTMLElementNode) temp).getName();
							}
							if (temp.getStartingOffset() <= req.startOffset
									&& temp.getEndingOffset() >= req.startOffset) {
								if (!first) {
									cache.append(',');
								}
								first = false;
								cache.append(index);
								cache.append(',');
								cache.append(name);
								node = temp;
								break;
							}
							index++;
						}
					}
					return cache.toString();
				} else {
					return null;
				}
			} catch (Exception e) {
				IdeLog.logError(e);
				return null;
			}
		}
		return null;
	}

	public static class FoldingStruct {
		FoldingStruct parent;
		@Expose
		int startline;
		@Expose
		int endline;
		@Expose
		List<FoldingStruct> children;

		public void addChild(FoldingStruct child) {
			if (this.children == null) {
				this.children = new ArrayList<FoldingStruct>();
			}
			this.children.add(child);
		}
	}

	/**
	 * Walks the AST once, keeping a stack of open regions through `parent` links. A sentinel root
	 * collects the top-level regions, and its child list is returned, which is null when nothing
	 * can fold.
	 */
	public static Object getFoldStruct(ReconcilerRequest params) {
		ILanguage lang = getLanguage(params.scope);
		if (lang == null) {
			return null;
		}
		IDocument document = new Document(params.contents);
		IParseRootNode root = lang.createAST(document.get());
		if (root != null) {
			// A one-element array lets the anonymous visitor move the current region pointer.
			final FoldingStruct[] current = new FoldingStruct[1];
			current[0] = new FoldingStruct();
			ParseUtil.treeApply(root, new ParseUtil.IASTVisitor() {

				@Override
				public boolean exitNode(IParseNode node) {
					if (isFoldable(node)) {
						try {
							int startLine = document.getLineOfOffset(node.getStartingOffset());
							int endLine = document.getLineOfOffset(node.getEndingOffset());
							// Uses the same foldable and multi-line test as enterNode, so each pop
							// matches exactly one earlier push.
							if (endLine > startLine) {
								/* 可以折叠的节点 */
								current[0] = current[0].parent;
							}
						} catch (BadLocationException e) {
							e.printStackTrace();
						}
					}
					return true;
				}

				@Override
				public boolean enterNode(IParseNode node) {
					if (isFoldable(node)) {
						try {
							int startLine = document.getLineOfOffset(node.getStartingOffset());
							int endLine = document.getLineOfOffset(node.getEndingOffset());
							// Nodes that start and end on the same line are skipped, as folding
							// them would hide nothing.
							if (endLine > startLine) {
								/* 可以折叠的节点 */
								FoldingStruct child = new FoldingStruct();
								child.startline = startLine;
								child.endline = endLine;
								child.parent = current[0];
								current[0].addChild(child);
								current[0] = child;
							}
						} catch (BadLocationException e) {
							e.printStackTrace();
						}
					}
					return true;
				}

				private boolean isFoldable(IParseNode child) {
					return child instanceof CSSCommentNode || child instanceof CSSRuleNode
							|| child instanceof CSSMediaNode || child instanceof CSSPageNode
							|| child instanceof CSSFontFaceNode || child instanceof CSSKeyFramesNode
							|| child instanceof JSCommentNode || (child instanceof JSFunctionNode)
							|| child instanceof JSObjectNode || child instanceof JSSwitchNode
							|| ((child instanceof JSStatementsNode)
									&& !(child.getParent() instanceof JSFunctionNode)
									&& !(child.getParent() instanceof JSForNode))
							|| child instanceof JSArrayNode || child instanceof JSGroupNode
							|| child instanceof JSArgumentsNode || child instanceof JSParametersNode
							|| child instanceof JSForNode || (child instanceof HTMLNode
									&& !(child instanceof HTMLTextNode));
				}
			});
			return current[0].children;
		}
		return null;
	}

	public static class OutlineItem {
		public OutlineItem parent;
		@Expose
		public String name;
		@Expose
		public int startoffset = -1;
		@Expose
		public int endoffset = -1;
		@Expose
		public int range_start = -1;
		@Expose
		public int range_end = -1;
		@Expose
		public Completion.Type type;
		@Expose
		public List<OutlineItem> children;

		/**
		 * Null children are ignored, and the list is created on the first real child.
		 */
		public void addChild(OutlineItem child) {
			if (child == null) {
				return;
			}
			if (children == null) {
				children = new ArrayList<OutlineItem>();
			}
			children.add(child);
		}
	}

	/**
	 * Returns whatever the scope's language reports as outline items for the given text, with no
	 * project.
	 */
	public static Object getOutline(ReconcilerRequest params) {
		ILanguage lang = getLanguage(params.scope);
		if (lang == null) {
			return null;
		}
		TextDocument document = new TextDocument(params.contents);
		document.setScope(params.scope);
		File file = new File(params.filePath);
		document.setURI(file.toURI());
		return lang.getOutlineItems(document, null);
	}

	public static boolean isSupportOutline(String scope) {
		if (StringUtil.isNotEmpty(scope)) {
			ILanguage lang = getLanguage(scope);
			return lang != null;
		}
		return false;
	}

	public static boolean isSupportLanguage(String scope) {
		if (StringUtil.isNotEmpty(scope)) {
			ILanguage lang = getLanguage(scope);
			return lang != null;
		}
		return false;
	}

	/**
	 * Handles client events. File opens add Vue libraries to Vue files, start matching LSP servers
	 * and ensure the project index. Closing an external file drops its index. Plugin events
	 * install or uninstall an LSP language, and language events start one.
	 */
	public static void onEvent(RPCEvent event) {
		// Events can arrive before init has run, so initialization is forced here; it does nothing
		// when already done or disabled.
		initLanguages();
		if (event instanceof FileOpenEvent) {
			FileOpenEvent openEvent = (FileOpenEvent) event;
			if (StringUtil.isNotEmpty(openEvent.projectPath) && StringUtil.isNotEmpty(openEvent.filePath)) {
				/*
				 * 如果打开的是vue文件，加入vue的相关库
				 */
				if (openEvent.filePath.endsWith(".vue") || openEvent.filePath.endsWith(".nvue")) {
					// No filePath is set on this request, so ProjectBuilder builds the project
					// from projectPath alone.
					LibraryRequest req = new LibraryRequest();
					req.projectPath = openEvent.projectPath;
					req.libraries = new String[] { "vue.2.x", "vue.3.x", "vuex.3.x", "vuerouter.3.x" };
					addLibraries(req);
				}

				for (Map.Entry<String, CommonLspLanguage> lang : fLspLanguages.entrySet()) {
					if (lang.getValue() instanceof MultiCommonLspLanguage) {
						MultiCommonLspLanguage multiLang = (MultiCommonLspLanguage) lang.getValue();
						if (multiLang.onFileOpen(openEvent.filePath, openEvent.projectPath)) {
							startLspServer(lang.getKey());
						}
					}
				}

				ensureProjectIndex(openEvent.projectPath);
			}
		} else if (event instanceof FileClosedEvent) {
			FileClosedEvent closedEvent = (FileClosedEvent) event;
			/*
			 * 如果是外部文件，则清除工程
			 */
			if (StringUtil.isEmpty(closedEvent.projectPath)) {
				URI proUri = new File(closedEvent.filePath).toURI();
				if (ExternalFileProjects.contains(proUri)) {
					removeProjects(new String[] { closedEvent.filePath });
				}
			}

		} else if (event instanceof PluginEvent) {
			PluginEvent pEvent = (PluginEvent) event;

			ILanguage fallbackLang = null;
			List<String> langIds = new ArrayList<String>();
			if ("typescript-server".equals(pEvent.plugin)) {
				langIds.add("source.ts");
				fallbackLang = jsLanguage;
			} else if ("php-intellisense".equals(pEvent.plugin)) {
				langIds.add("source.php");
				fallbackLang = htmlLanguage;
			}
			for (String langId : langIds) {
				CommonLspLanguage lang = fLspLanguages.get(langId);
				/* 1 为安装，-1 为卸载 */
				if (pEvent.operator == 1 && !lang.isInstalled()) {
					lang.setInstalled(true);
					startLspServer(langId);
				} else if (pEvent.operator == -1) {
					lang.setInstalled(false);
					lang.unInstall();
					if (fallbackLang != null) {
						languages.put(langId, fallbackLang);
					}
				}
			}

		} else if (event instanceof LanguageEvent) {
			LanguageEvent langEvent = (LanguageEvent) event;
			// Only scopes with an LSP language are started; other language ids are ignored.
			if (fLspLanguages.containsKey(langEvent.language)) {
				startLspServer(langEvent.language);
			}
		}
	}

	/**
	 * @param langName
	 */
	private static void startLspServer(final String langName) {
		final CommonLspLanguage lang = fLspLanguages.get(langName);
		if (lang == null || !lang.isInstalled()) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Locking on the language object serializes concurrent starts for the same
					// scope. The second caller sees the started server and returns.
					synchronized (lang) {
						if (languages.containsKey(langName)) {
							ILanguage registered = languages.get(langName);
							if (registered instanceof CommonLspLanguage) {
								CommonLspLanguage lspLang = (CommonLspLanguage) registered;
								if (lspLang.isServerStarted("")) {
									return;
								}
							}
						}
						lang.startLSPServer("");
						// Registering after the start routes later getLanguage calls for this
						// scope to the LSP language instead of the built-in one.
						languages.put(langName, lang);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "start lang server for " + langName).start();
	}

	/**
	 * @param projectPath
	 */
	protected static void ensureProjectIndex(String projectPath) {
		final Project project = new Project(projectPath);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (project.exists()) {
					IndexManager.instance().getIndex(project.getURI());
				}
			}
		}).start();
	}

	/**
	 * Runs init on a new thread after a 50 ms pause, so the transport's start callback is not
	 * blocked by language and launcher setup.
	 */
	public static void onTransportStarted() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {// 等待50ms即可
					e.printStackTrace();
				}
				init();
			}
		}).start();
	}

	private static boolean isEnable() {
		return LanguageServer.enable;
	}

	/**
	 * On Windows a missing app data folder is replaced by a fixed folder under the user's Roaming
	 * directory. On other systems the given path is kept even if missing, and null or empty is
	 * stored as given.
	 */
	public static void setAppData(String appdata) {
		if (StringUtil.isNotEmpty(appdata)) {
			File homeDir = new File(appdata);
			if (!homeDir.exists() && PlatformUtil.isWindows()) {
				appdata = System.getProperty("user.home") + File.separatorChar + "AppData" + File.separatorChar
						+ "Roaming" + File.separatorChar + "HBuilder X";
			}
		}
		LanguageServer.appDataDir = appdata;
	}

	/**
	 * Keeps the index database only when its .version file holds exactly VERSION. Otherwise the
	 * folder is deleted and a fresh version file is written; FileUtils recreates the parent folder
	 * for it. A failed read leaves the version "", which also wipes the database, and nothing
	 * happens when the folder does not exist.
	 */
	public static void upgradeIndexDB() {
		String location = System.getProperty("user.appdata");
		location = location + File.separatorChar + "indexdb";
		File dbDir = new File(location);
		if (dbDir.exists()) {
			File verFile = new File(dbDir, ".version");
			if (verFile.exists()) {
				String ver = "";
				try {
					ver = FileUtils.readFileToString(verFile);
				} catch (IOException e) {
				}
				if (String.valueOf(VERSION).equals(ver)) {
					return;
				}
			}
			try {
				FileUtils.deleteDirectory(dbDir);
				FileUtils.writeStringToFile(verFile, String.valueOf(VERSION));
			} catch (IOException e) {

			}
		}

	}

	/**
	 * IndexFeature depends on whether any indexing participant exists for the file's name. The
	 * outline, fold, hover, definition and completion features only need a registered language for
	 * the scope. Any other feature name returns false.
	 */
	public static boolean isSupportFeature(String feature, LanguageFeatures params) {
		if ("IndexFeature".equals(feature)) {
			List<IFileStoreIndexingParticipant> handlers = IndexManager.instance()
					.getIndexParticipants(new File(params.filePath).getName());
			return CollectionsUtil.isNotEmpty(handlers);
		} else if ("OutlineFeature".equals(feature)) {
			return isSupportOutline(params.scope);
		} else if ("FoldFeature".equals(feature)) {
			return getLanguage(params.scope) != null;
		} else if ("HoverFeature".equals(feature)) {
			return getLanguage(params.scope) != null;
		} else if ("DefinitionFeature".equals(feature)) {
			return getLanguage(params.scope) != null;
		} else if ("CompletionFeature".equals(feature)) {
			return getLanguage(params.scope) != null;
		}
		return false;
	}

}
