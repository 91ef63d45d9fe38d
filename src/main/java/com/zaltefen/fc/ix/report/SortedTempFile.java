/*
 * Reads one sorted run of Object[] rows back from a temp file. It keeps the next unread row in
 * highestElement so a merge can compare the heads of runs. The constructor reads the first row at
 * once, and takeHighestElement returns the current head and reads the next one.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class SortedTempFile {
	Object [] highestElement;
	File inputFile;
	ObjectInputStream input;

	SortedTempFile(File inputFile) throws IOException {
		input = new ObjectInputStream(new FileInputStream(inputFile));
		this.inputFile = inputFile;
		advance();
	}

	boolean isEmpty() {
		if (highestElement == null)
			return true;
		else 
			return false;
	}

	void advance() {
		if (input == null)
			return;
		try {
			// The end of the file shows up as an IOException. The head becomes null, isEmpty turns
			// true, and the run's file is closed and deleted.
			highestElement = (Object[])input.readObject();
		} catch (IOException ex) {
			highestElement = null;
			try {
				input.close();
				inputFile.delete();
				input = null;
			} catch (IOException e) {
			}
		} catch (ClassNotFoundException e) {
			throw new CodedException(-100000, e.getClass().getName() + ": " + e.getMessage());
		}
	}

	Object [] getHighestElement() {
		return highestElement;
	}

	/**
	 * The head must be taken before advance overwrites it.
	 */
	Object [] takeHighestElement() {
		Object[] temp = highestElement;
		advance();
		return temp;
	}

}
