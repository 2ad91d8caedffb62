package com.prirovio.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class IOUtil {

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String read(InputStream input) throws IOException {
		try (InputStream in = input) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * The first port from start on that can be bound on the loopback address.
	 */
	public static int findFreePort(int start) {
		for (int port = start; port < 65536; port++) {
			try (ServerSocket socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (IOException e) {
				// taken, try the next one
			}
		}
		return -1;
	}
}
