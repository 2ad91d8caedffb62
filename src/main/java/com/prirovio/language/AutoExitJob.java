/*
 * Eclipse background job that watches the language server's own Thrift endpoint and shuts the
 * server down once it stops answering. run opens a client socket to LanguageServer.HOST and
 * hostPort and pings every three seconds until the monitor is canceled; a failed open or ping ends
 * the loop. The socket is closed in every case, and the job then returns OK.
 */
package com.prirovio.language;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TSocket;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AutoExitJob extends Job {
	
	private TServer fServer;
	
	private boolean force = false;
	
	private static final int MAX_TRY_COUNT = 0;
	private int tryCount = MAX_TRY_COUNT;

	public AutoExitJob(TServer server) {
		super("auto exit");
		fServer = server;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		TSocket transport = null;
		try {
			transport = new TSocket(LanguageServer.HOST,
					LanguageServer.hostPort);
			// Two-second timeout so a hung server makes the ping throw instead of blocking the
			// job.
			transport.setTimeout(2000);
			TProtocol protocol = new TBinaryProtocol(transport);
			com.prirovio.thrift.LanguageServer.Client client = new com.prirovio.thrift.LanguageServer.Client(protocol);
			transport.open();
			while (true) {
				try {
					Thread.sleep(3000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (monitor.isCanceled()) {
					break;
				}
				client.ping();
			}
		} catch (TException x) {
			x.printStackTrace();
			System.err.println(x.getMessage());
			// Reschedules while retries remain; after that, a failure not caused by cancellation
			// stops the server.
			if (tryCount > 0) {
				tryCount--;
				schedule();
				System.err.println("第" + (MAX_TRY_COUNT - tryCount) + "次连接重试。。。");
			} else {
				if (!monitor.isCanceled()) {
					stopServer();
				}
			}
		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return Status.OK_STATUS;
	}

	public void stopServer() {
		fServer.stop();
	}

}
