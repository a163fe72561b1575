/*
 * Thread that drains one process stream into a string. Running one per stream lets stdout and
 * stderr be read at the same time while the caller waits for the process.
 */
package com.draritra.cmp.connector.cloud.script.powershell;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessStreamReader extends Thread {

	private InputStream inputStream;
	private String processOutput;
	private final Logger fLogger = LoggerFactory.getLogger(ProcessStreamReader.class);

	public ProcessStreamReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void run() {
		try {
			// Reads until the stream ends, decoding the bytes as UTF-8.
			processOutput = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
		} catch (Exception e) {
			// On a read failure the contents stay null.
			fLogger.error("Error reading stream - {}", e.getMessage());
		}
	}

	/**
	 * Meaningful only after join(); before the thread finishes it may still return null.
	 */
	public String getStreamContents() {
		return processOutput;
	}
}
