package com.zaltefen.fc.ix.report.output;

import com.zaltefen.fc.utils.Util;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * This output sends the data to the standard input of a consumer command.
 */
public class PipeOutput extends StreamOutput {

	Process consumer;

	/**
	 * The command starts here in the constructor, before startReport. Report text goes to its
	 * standard input through a 1024-byte buffer.
	 */
	public PipeOutput(final String command, final String charsetName) throws IOException {
		consumer = Runtime.getRuntime().exec(Util.tokenizeCommandLine(command));
		Util.drain(consumer.getInputStream());
		Util.drain(consumer.getErrorStream());
		setOutputStream(new BufferedOutputStream(consumer.getOutputStream(), 1024), charsetName);
	}

	/**
	 * Abort the consumer command.
	 */
	public void cancelReport() {
		// Text still in the buffers is not flushed before the process is killed.
		this.consumer.destroy();
	}

}
