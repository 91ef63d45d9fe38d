/*
 * Holds binary content in one of several places: a linked list of byte chunks in memory, a
 * temporary file, a caller-named file, or a memory prefix followed by a temporary file when memory
 * runs out while reading. A location must be chosen with locateInMemory or locateInFile before a
 * stream is set, or set throws. Content comes in through set or store as a stream, byte array or
 * string, and goes out through BlobInputStream, which reads location, data and currentFile
 * directly. close releases the storage and returns the blob to NOT_LOCATED. Most value
 * conversions, comparisons and formatting throw CodedException.
 */
package com.zaltefen.fc.ix.lang.blob;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Obj;
import com.zaltefen.fc.ix.lang.Str;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Blob implements I4GLType {
	public static final Class CLASS = Blob.class;


	/**
	 * Location codes. IN_MEMORY_AND_FILE is assigned only by storeInMemory's out-of-memory path,
	 * or copied from another blob in set.
	 */
	public static final int NOT_LOCATED = 0;
	public static final int IN_MEMORY = 1;
	public static final int IN_FILE = 2;
	public static final int IN_NAMED_FILE = 3;
	public static final int IN_MEMORY_AND_FILE = 4;

	/**
	 * Chunk size for every read loop, so each memory node holds at most this many valid bytes.
	 */
	protected static final int blockSize = 2048;

	/**
	 * Path of the backing file, or the empty string when no file is in use. clean resets it.
	 */
	protected String currentFile;
	protected int location;

	/**
	 * Chunks for IN_MEMORY, and also the leading part of the content for IN_MEMORY_AND_FILE.
	 */
	protected SimpleList data;
	protected boolean isnull = true; //Blob is null
	
	/**
	 * Total byte count, returned by length and used by BlobInputStream.available.
	 */
	protected int totalAmount;

	public Blob(){
		currentFile = "";
		location = NOT_LOCATED;
		data = new SimpleList();
		totalAmount = 0;
	}

	/**
	 * Passes false so that collection deletes temporary files but leaves a caller-named file in
	 * place.
	 */
	protected void finalize(){
		clean(false);
	}

	public String getFilename(){
		return currentFile;
	}


	/**
	 * Overwrites currentFile with the stream in blocks and counts the bytes into totalAmount from
	 * zero, so a caller that needs an earlier count must save it first. Both streams are closed
	 * whatever the outcome, and IOException is rethrown unchecked.
	 */
	private void storeInFile(InputStream s){
		byte[] buffer = new byte[blockSize];
		int amnt = 0;
		totalAmount = 0;
		FileOutputStream file = null;
		try{
			file = new FileOutputStream(currentFile);
			while((amnt = s.read(buffer)) > 0){
				totalAmount += amnt;
				file.write(buffer, 0, amnt);
			}
			// Closing inside the try lets a failed close surface as an exception. The quiet closes
			// in finally cover the error paths.
			file.close();
			s.close();
		}
		catch(IOException ex){
			throw new RuntimeException(ex);
		}
		finally{
			try{ if(file != null) file.close(); } catch(IOException ex){}
			try{ s.close(); } catch(IOException ex){}
		}
	}

	/**
	 * Builds a fresh chunk list. Reusing one buffer is fine because each SimpleNode clones what it
	 * is given.
	 */
	private void storeInMemory(InputStream s){
		byte[] buffer = new byte[blockSize];
		int amnt = 0;
		totalAmount = 0;
		data = new SimpleList();
		try{
			while((amnt = s.read(buffer)) > 0){
				totalAmount += amnt;
				data.add(buffer, amnt);
				// Set only once at least one byte has arrived.
				isnull = false;
			}
		}catch(OutOfMemoryError ex){
			try {
				currentFile = File.createTempFile("BLOB", null).getAbsolutePath();
				int inMemory = totalAmount;
				storeInFile(s);
				totalAmount += inMemory;
				location = IN_MEMORY_AND_FILE;
			} catch (IOException ex1) {
				throw new RuntimeException(ex1);
			}
		}
		catch(IOException ex){
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Dispatches on type: null goes to setNull, a Blob shares its state, a stream is stored
	 * according to the current location, and byte arrays and strings are wrapped as streams. Any
	 * other type leaves the blob unchanged.
	 */
	@Override
	public I4GLType set(Object o){
		if(o == null){
			setNull();
		}else
		if(o instanceof Blob){
			Blob b = (Blob)o;
			isnull	= b.isnull;
			currentFile	= b.currentFile;
			location	= b.location;
			// The chunk list reference is shared with b.
			data		= b.data;
			// Cleaning up either blob deletes a temp file, so this one gets its own copy.
			if(location == IN_FILE || location == IN_MEMORY_AND_FILE){
				try {
					currentFile = File.createTempFile("BLOB", null).getAbsolutePath();
					// For IN_MEMORY_AND_FILE this copies only b's file part, and the memory part
					// stays in the shared list.
					storeInFile(new FileInputStream(b.currentFile));
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			// Assigned after the copy because storeInFile leaves only the count of the file bytes
			// in totalAmount.
			totalAmount	= b.totalAmount;
		}
		else
		if(o instanceof InputStream){
			isnull = false;
			switch(location){
				// Fails here because no location has been chosen yet.
				case NOT_LOCATED: throw new CodedException(-100036, null);
				case IN_MEMORY: data = null; storeInMemory((InputStream)o); break;
				case IN_NAMED_FILE:
				case IN_FILE:

					// Recreates the file empty before writing. Failures at this step are ignored.
					try {
						File f = new File(currentFile);
						f.delete();
						f.createNewFile();
					} catch (IOException ex) {}

					storeInFile((InputStream)o);
					break;
				// Deletes the old file part and switches to pure memory. storeInMemory may split
				// the content again with a new temporary file.
				case IN_MEMORY_AND_FILE:
					File f = new File(currentFile);
					f.delete();
					location = IN_MEMORY;

					data = null; storeInMemory((InputStream)o);
			}
		}
		else
		if(o instanceof byte[]){
			set(new ByteArrayInputStream((byte[])o));
		}
		else
		if(o.getClass() == Str.CLASS){
			// The Str null value marks the blob null without touching storage. Any other string is
			// stored as its bytes in the default charset.
			if(Str.isNull((String)o))
				isnull = true;
			else
				set(new ByteArrayInputStream(((String)o).getBytes()));
		}
		return this;
	}

	@Override
	public Object toObject(){
		// Always returns null for blobs.
		return null;
	}

	public double doubleValue(){
		// Each numeric and boolean conversion throws -100035 with the target type name.
		throw new CodedException(-100035, "DOUBLE");
	}

	public float floatValue(){
		throw new CodedException(-100035, "FLOAT");
	}

	public int intValue(){
		throw new CodedException(-100035, "INTEGER");
	}
	public long longValue(){
		throw new CodedException(-100035, "LONG");
	}
	public short shortValue(){
		throw new CodedException(-100035, "SHORT");
	}

	public boolean booleanValue(){
		throw new CodedException(-100035, "BOOLEAN");
	}

	@Override
	public String toString(){
		// Text form is unsupported here. Clob overrides it.
		throw new CodedException(-100037, null);
	}

	@Override
	public int compareTo(Object value){
		// No ordering exists. notEquals also throws because it calls equals.
		throw new CodedException(-100031, null);
		}

	@Override
	public boolean equals(Object value){
		throw new CodedException(-100031, null);
	}

	@Override
	public int getDisplaySize(){
		throw new CodedException(-100034, null);
	}


	@Override
	public String format(String format){
		throw new CodedException(-100033, null);
	}

	public Blob newInstance(){
		// clone goes through this method, so it throws as well.
		throw new CodedException(-100032, null);
	}

	public Object clone(){
		return newInstance();
	}

	@Override
	public boolean store(Object value){
		boolean ret = true;
		if(value instanceof InputStream){
			set(value);
		}
		else if(value.getClass() == Str.CLASS){
			set(new ByteArrayInputStream(((String)value).getBytes()));
		}
		else{
			ret = false;
		}
		return ret;
	}

	public Object retrieve(){
		return this;
	}

	@Override
	public boolean isValidValue(Object value){
		if(value.getClass() == Str.CLASS)
			return true;
		else
			return false;
	}


	/**
	 * Only flips the flag. The location, file, chunks and length keep their old values.
	 */
	public void setNull(){
		isnull = true;
	}

	public boolean isNull(){
		return isnull;
	}


	public boolean lessOrEqual(Object value){
		throw new CodedException(-100031, null);
	}

	public boolean less(Object value){
		throw new CodedException(-100031, null);
	}

	public boolean greaterOrEqual(Object value){
		throw new CodedException(-100031, null);
	}

	public boolean greater(Object value){
		throw new CodedException(-100031, null);
	}

	public boolean notEquals(Object value){
		return !equals(value);
	}




	/**
	 * Always backs the result with a new temporary file. A null value leaves it located but null.
	 */
	public static Blob valueOf(Object value){
		Blob bl = new Blob();
		if(value instanceof byte[]){
			bl.locateInFile();
			bl.set(new ByteArrayInputStream((byte[])value));
		}
		else{
			bl.locateInFile();
			bl.set(value);
		}
		return bl;
	}

	public String substring(int start, int end){
		throw new CodedException(-100038, null);
	}

	/**
	 * Copies bytes from start up to end into a new file-backed Blob. For example, start 10 and end
	 * 30 give 20 bytes. If fewer bytes are read, the rest of the buffer stays zero.
	 */
	public Blob subset(int start, int end){
		int toRead = end - start;
		byte[] buffer = new byte[toRead];

		BlobInputStream temp = new BlobInputStream(this);
		// position the stream at start, then fill the buffer from its beginning
		try {
			if(start > 0)
				temp.skip(start);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		temp.read(buffer, 0, toRead);
		temp.close();

		return Blob.valueOf(buffer);
	}


	/**
	 * A named file cannot be relocated (-100030). Any other located state is closed first, which
	 * drops its content and deletes a temporary file.
	 */
	public void locateInMemory(){
		if(location == IN_NAMED_FILE)
			throw new CodedException(-100030, null);
		if(location != NOT_LOCATED)
			close();
		location = IN_MEMORY;
		totalAmount = 0;
	}

	public void locateInFile(){
		if(location == IN_NAMED_FILE)
			throw new CodedException(-100030, null);
		if(location != NOT_LOCATED)
			close();
		location = IN_FILE;
		totalAmount = 0;
		try {
			currentFile = File.createTempFile("BLOB", null).getAbsolutePath();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deletes any existing file and recreates it empty. close deletes it later, but finalize does
	 * not.
	 */
	public void locateInFile(String fileName){
		if(location == IN_NAMED_FILE)
			throw new CodedException(-100030, null);
		if(location != NOT_LOCATED)
			close();
		location = IN_NAMED_FILE;
		currentFile = fileName;
		File f = new File(fileName);
		totalAmount = 0;
		if(f.exists()){
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}


	public void close(){
		clean(true);
	}


	/**
	 * explicit separates close from finalize, so a named file is deleted only on close.
	 * totalAmount and isnull are not reset.
	 */
	private void clean(boolean explicit){
		if(location == IN_FILE || location == IN_MEMORY_AND_FILE){
			File f = new File(currentFile);
			f.delete();
		}else if(location == IN_MEMORY)
			data = null;
		else if(location == IN_NAMED_FILE && explicit){
			File f = new File(currentFile);
			f.delete();
		}

		location = NOT_LOCATED;
		currentFile = "";
	}


	public int length(){
		return totalAmount;
	}

	/**
	 * Each call returns a new stream that starts at the first byte.
	 */
	public InputStream getStream(){
		return new BlobInputStream(this);
	}

    public static void initialize(Blob... array){
        Obj.initI4GLType(array);
    }
    public static void initialize(Object... matrix){
        Obj.initI4GLType(matrix);
    }

    public static Blob[] allocate(Blob... array){
        Obj.allocate(array);
        return array;
    }

    /**
     * Walks nested arrays recursively, allocating each Blob[] it reaches. Other elements are
     * skipped.
     */
    public static Object[] allocate(Object... matrix){

        int len = matrix.length;
        for(int i = 0; i < len; i++){
            Object o = matrix[i];
            if(o instanceof Blob[])
                Blob.allocate((Blob[])o);
            else if(o instanceof Object[])
                Blob.allocate((Object[])o);
        }
        return matrix;
    }
}
