package com.zaltefen.fc.ix.swing.utils;

import java.io.ByteArrayOutputStream;

/**
 * Avoids the copy made by ByteArrayOutputStream.toByteArray.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream{
	/**
	* Constructs a new byte array output stream with an initial
	* size.  Dynamically resizes if necessary.
	*/
	public FastByteArrayOutputStream(int initSize)
	{
		super(initSize);
	}

	/**
	* Returns the internal buffer of the stream.
	*/
	public byte[] toByteArray()
	{
		// Returns the live buffer, which may be longer than the data. Only the first getCount()
		// bytes are valid.
		return this.buf;
	}

	/**
	* Gets the count of bytes in this array.
	*/
	public int getCount()
	{
		return this.count;
	}
}
