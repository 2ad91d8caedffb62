package com.prirovio.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a process stream line by line, printing each line with the stream's name.
 */
public class InputStreamRunnable implements Runnable {

	private final InputStream fInput;
	private final String fName;

	public InputStreamRunnable(InputStream input, String name) {
		fInput = input;
		fName = name;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fInput))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(fName + ": " + line);
			}
		} catch (IOException e) {
			// the process has ended
		}
	}
}
