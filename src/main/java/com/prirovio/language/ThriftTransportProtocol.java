/*
 * Carries language-server requests over Apache Thrift's binary protocol. write opens a new socket
 * to LanguageServer.HOST and hostPort for each request, calls execute and closes the socket. read
 * starts a thread-pool server on HOST, making up to three attempts starting from DEFAULT_PORT.
 * Once bound, it records the port, prints it on stdout and notifies LanguageServer, then hands the
 * server to the auto-exit job. It blocks in serve until the server stops and then calls
 * LanguageServer.doExit, so read does not return while serving.
 */
package com.prirovio.language;

import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ThriftTransportProtocol implements ITransportProtocol {
    /**
     * Stays -1 until a server socket is bound; emitStartedEvent reports it.
     */
    private int fServerPort = -1;

    @Override
    public void read(RPCHandler handler) {
        startThriftServer(handler);
    }

    @Override
    public Response write(Request request) throws Exception {
        TTransport transport = new TSocket(LanguageServer.HOST,LanguageServer.hostPort);
        TProtocol protocol = new TBinaryProtocol(transport);
        com.prirovio.thrift.LanguageServer.Client client = new com.prirovio.thrift.LanguageServer.Client(protocol);
        transport.open();
        Response resp = client.execute(request);
        transport.close();
        return resp;
    }

    protected void startThriftServer(RPCHandler handler) {

        TProcessor processor = new com.prirovio.thrift.LanguageServer.Processor<RPCHandler>(handler);
        try {
            InetSocketAddress address = null;
            TServerTransport serverTransport = null;
            // Each failed attempt moves the candidate port up by one and waits 200 ms; after three
            // failures serverTransport stays null and nothing is started.
            int tryCount = 3;
            int tryPort = LanguageServer.DEFAULT_PORT;
            while(tryCount >0) {
                try{
                    tryCount --;
                    // findFreePort may return a different port than tryPort, so the bound address,
                    // not tryPort, is the source of the recorded port.
                    address = new InetSocketAddress(LanguageServer.HOST,findFreePort(tryPort));
                    serverTransport = new TServerSocket(address);
                    break;
                }catch(Exception e){
                    tryPort ++;
                    System.err.println(e.getMessage());
                    Thread.sleep(200);
                }
            }
            if(serverTransport != null && address != null){
                TServer server =new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport).processor(processor));
                fServerPort = address.getPort();
                emitStartedEvent();
                System.out.println("设置自动退出监听...");
                // The auto-exit job gets the server so it can stop it, which makes serve return
                // and leads to doExit below.
                handler.setupAutoExit(new AutoExitJob(server));
                server.serve();
                System.err.println("Stoped the language server");
                LanguageServer.doExit();
            }
        } catch (Throwable e) {
            System.err.println("=========================");
            System.err.println(e.getMessage());
            System.err.println("=========================");
            e.printStackTrace();
        }
    }
    /**
     * Checks a port by binding and then closing a socket, so the returned port is only known to be
     * free at check time.
     */
    private int findFreePort(int defaultPort) {
        ServerSocket socket = null;
        try {
            InetAddress ip = InetAddress.getByName(LanguageServer.HOST);
            // Try the given port first, then let the OS pick one
            if(defaultPort > 0){
                try{
                    socket = new ServerSocket(defaultPort,0,ip);
                    socket.setReuseAddress(true);
                    return defaultPort;
                }catch(IOException ignore){
                    if(socket != null){
                        try{
                            socket.close();
                        }catch(IOException ignored){
                        }
                    }
                }
            }
            // Port 0 asks the OS for any free port.
            socket = new ServerSocket(0,0,ip);
            socket.setReuseAddress(true);
            // Return the LocalPort we are listening on.
            return socket.getLocalPort();
        } catch (Throwable e) {
            // On any other failure, such as the host lookup, the requested port is returned
            // unchecked.
            return defaultPort;
        } finally {
            if(socket != null){
                try{
                    socket.close();
                }catch(IOException ignored){
                }
            }
        }
    }

    public void emitStartedEvent(){
        // The prefixed stdout line, the flag followed by the port number, lets a process reading
        // this output learn where the server listens.
        String flag = "_STARTED_SUCESSED_:";
        System.out.println(flag + fServerPort);
        LanguageServer.onTransportStarted();
    }
    
}
