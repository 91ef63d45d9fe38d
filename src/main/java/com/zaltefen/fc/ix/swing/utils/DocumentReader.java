/*
 * Serves a Swing Document's text through the Reader interface, fetching at most 4096 characters at
 * a time into a Segment. When the platform line separator is not "\n", that separator is written
 * in place of each newline. docOffset marks the next unread document position, and text holds
 * fetched characters not yet returned. lineSeparatorOff records how much of a separator is still
 * owed, so a read can stop partway through a separator and resume on the next call.
 */
package com.zaltefen.fc.ix.swing.utils;

import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

public class DocumentReader extends Reader{
	protected Document doc;
	protected int docOffset;
	protected Segment text;
	protected String lineSeparator;
	protected int lineSeparatorOff;
	public DocumentReader(Document doc)
	{
		this.doc = doc;
		text = new Segment();
		// With partial return on, getText may hand back fewer characters than asked, without
		// copying them.
		if (JDKSpec.get() >= JDKSpec.JDK_1_4)
			text.setPartialReturn(true);
		lineSeparator = (String)AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				return System.getProperty("line.separator");
			}
		});
		// null means newlines pass through untranslated.
		if("\n".equals(lineSeparator))
			lineSeparator = null;
	}

	/**
	* Reads a portion of the document.
	*/
	public int read(char cbuf[], int off, int len)
	{
		synchronized(this.doc)
		{
			try
			{
				int docLen = this.doc.getLength() - this.docOffset;
				int avail = len;

				while(avail > 0 && (this.lineSeparatorOff != 0
					|| docLen > 0 || this.text.count > 0))
				{
					if(this.lineSeparatorOff != 0)
					{
						int n = copyLineSeparator(cbuf,off,avail);
						off += n;
						avail -= n;
					}
					else
					{
						if(this.text.count == 0)
						{
							// Refills only once the segment is used up, asking for at most
							// min(avail, remaining, 4096) characters.
							this.doc.getText(this.docOffset,
								Math.min(Math.min(avail,docLen),4096),
								this.text);
							this.docOffset += this.text.count;
							docLen -= this.text.count;
						}

						int copied;

						if(this.lineSeparator != null)
						{
							char[] buffer = this.text.array;
							int start = this.text.offset;
							int end = start + this.text.count;

							for(int i = start; i < end; i++)
							{
								if(buffer[i] == '\n')
								{
									// A newline that won't fit stops the scan; the copy below
									// fills the buffer and leaves the newline for the next call,
									// e.g. avail 3 with a newline 5 characters in copies 3.
									if(avail <= i - start)
										break;
									copied = Math.min(
										avail,i - start);
									System.arraycopy(buffer,
										this.text.offset,
										cbuf,off,copied);
									// The extra 1 skips the newline itself.
									this.text.offset += copied + 1;
									this.text.count -= copied + 1;
									off += copied;
									avail -= copied;

									if(avail == 0)
										return len;
									else
									{
										start = i + 1;
										// May copy only part of the separator; lineSeparatorOff
										// carries the rest to the next call.
										copied = copyLineSeparator(
											cbuf,off,
											avail);
										off += copied;
										avail -= copied;
										if(avail == 0)
											return len;
									}
								}
							}
						}

						copied = Math.min(avail,
							this.text.count);
						System.arraycopy(this.text.array,
							this.text.offset,cbuf,
							off,copied);
						off += copied;
						avail -= copied;
						this.text.offset += copied;
						this.text.count -= copied;
					}
				}
				// Returns -1 as end of stream only when nothing was copied.
				return (len == avail ? -1 : len - avail);
			}
			catch(BadLocationException e)
			{
				return -1;
			}
		}
	}

	/** Close the stream.*/
	public void close() {}

	/**
	 * Copies the owed part of the separator, e.g. "\r\n" with avail 1 writes '\r' and sets the
	 * offset to 1; the next call writes '\n' and resets it to 0.
	 */
	int copyLineSeparator(char cbuf[], int off, int avail){
		int len = this.lineSeparator.length();
		int copied = Math.min(len - this.lineSeparatorOff, avail);
		this.lineSeparator.getChars(this.lineSeparatorOff,
			this.lineSeparatorOff + copied,
			cbuf,off);
		this.lineSeparatorOff += copied;
		if (this.lineSeparatorOff == len)
			this.lineSeparatorOff = 0;
		return copied;
	}
}
