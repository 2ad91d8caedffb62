/*
 * Stands in for the IDE that starts the language server and talks to it over Thrift.
 *
 *   IdeHost host <hostPort> [server arguments]   listens on hostPort as the IDE does, answers the
 *                                                server's own calls and prints each of them; with
 *                                                server arguments it starts the server as its child
 *   IdeHost send <serverPort> <serviceName> [json]
 *                                                sends one request and prints the reply; the service
 *                                                names "version" and "ping" call those methods
 */
package standin;

import com.google.gson.JsonParser;
import com.prirovio.thrift.LanguageServer;
import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class IdeHost implements LanguageServer.Iface {

	/** The requests the server sent, in order. */
	public final List<Request> received = new ArrayList<Request>();
	private final String fPluginPath;
	private TServer fServer;

	public IdeHost(String pluginPath) {
		fPluginPath = pluginPath;
	}

	@Override
	public synchronized Response execute(Request request) {
		System.out.println("[host] " + request.serviceName + " " + request.jsonBody);
		received.add(request);
		Response response = new Response();
		response.requestId = request.uuid;
		response.status = 200;
		if ("workbench/propertity".equals(request.serviceName)) {
			response.jsonBody = "{\"value\":\"" + fPluginPath.replace("\\", "\\\\") + "\"}";
		} else if ("workspace/projectNature".equals(request.serviceName)) {
			String project = JsonParser.parseString(request.jsonBody).getAsJsonObject().get("projectPath").getAsString();
			response.jsonBody = "{\"nature\":\"" + (new File(project, "pages.json").exists() ? "UniApp_Vue" : "Web") + "\"}";
		} else {
			response.jsonBody = "{}";
		}
		return response;
	}

	@Override
	public int version() {
		return 20170821;
	}

	@Override
	public int ping() {
		return 0;
	}

	/**
	 * Starts listening on the loopback address; returns once the port is bound.
	 */
	public IdeHost listen(int port) throws Exception {
		TServerSocket socket = new TServerSocket(new java.net.InetSocketAddress("127.0.0.1", port));
		fServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(new LanguageServer.Processor<IdeHost>(this)));
		Thread thread = new Thread(fServer::serve, "ide host");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() {
		fServer.stop();
	}

	/**
	 * Sends one request to the server listening on the port.
	 */
	public static Response send(int port, String serviceName, String jsonBody) throws Exception {
		try (TTransport transport = new TSocket("127.0.0.1", port)) {
			transport.open();
			LanguageServer.Client client = new LanguageServer.Client(new TBinaryProtocol(transport));
			Request request = new Request();
			request.uuid = Long.toHexString(System.nanoTime());
			request.serviceName = serviceName;
			request.jsonBody = jsonBody;
			return client.execute(request);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[1]);
		if ("send".equals(args[0])) {
			if ("version".equals(args[2]) || "ping".equals(args[2])) {
				try (TTransport transport = new TSocket("127.0.0.1", port)) {
					transport.open();
					LanguageServer.Client client = new LanguageServer.Client(new TBinaryProtocol(transport));
					System.out.println("version".equals(args[2]) ? client.version() : client.ping());
				}
				return;
			}
			Response response = send(port, args[2], args.length > 3 ? args[3] : "{}");
			System.out.println("status: " + response.status);
			System.out.println("jsonBody: " + response.jsonBody);
			return;
		}
		List<String> serverArgs = Arrays.asList(args).subList(2, args.length);
		int install = serverArgs.indexOf("-installDir");
		String installDir = install >= 0 ? serverArgs.get(install + 1) : "";
		new IdeHost(new File(installDir, "plugins").getAbsolutePath()).listen(port);
		System.out.println("[host] listening on " + port);
		if (serverArgs.isEmpty()) {
			Thread.currentThread().join();
		}
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.prirovio.language.Main", "-hostPort", String.valueOf(port)));
		command.addAll(serverArgs);
		Process server = new ProcessBuilder(command).inheritIO().start();
		System.exit(server.waitFor());
	}
}
