/*
 * Reads a Blob's bytes in sequence according to the location captured at construction. Memory is
 * read through SimpleListIterator and files through FileInputStream. For a split blob the memory
 * chunks come first, then the file, which is opened only when first needed. bytesRead counts
 * consumed bytes so that available can report what remains.
 */
package com.zaltefen.fc.ix.lang.blob;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlobInputStream extends InputStream{



	private Blob baseObject;
	/**
	 * A snapshot taken at construction. A later relocation of the blob is not seen by this stream.
	 */
	private int baseLocation;

	private FileInputStream dataFile;
	private SimpleListIterator dataIterator;
	/**
	 * Counts bytes returned plus bytes skipped.
	 */
	private int bytesRead;


	public BlobInputStream(Blob baseObject){
		this.baseObject = baseObject;
		// NOT_LOCATED throws -100029. For a split blob no file is opened yet.
		baseLocation = baseObject.location;
		switch(baseLocation){
			case Blob.NOT_LOCATED: throw new CodedException(-100029, null);
			case Blob.IN_MEMORY_AND_FILE: dataIterator = new SimpleListIterator(baseObject.data); break;
			case Blob.IN_FILE:
			case Blob.IN_NAMED_FILE:
				try {
					dataFile = new FileInputStream(baseObject.currentFile);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
				break;
			case Blob.IN_MEMORY: dataIterator = new SimpleListIterator(baseObject.data); break;
		}
	}

	@Override
	public int available(){
		return baseObject.length() - bytesRead ;
	}

	@Override
	public int read(){
		int byteRead = -1;
		switch(baseLocation){
			case Blob.NOT_LOCATED: throw new CodedException(-100029, null);
			case Blob.IN_MEMORY:
				byteRead = dataIterator.getNextByte();
				break;
			case Blob.IN_NAMED_FILE:
			case Blob.IN_FILE:
				try {
					byteRead = dataFile.read();
				} catch (IOException ex) {}
				break;
			case Blob.IN_MEMORY_AND_FILE:
				// Memory is read first. The file is opened only after the iterator runs out.
				if(!dataIterator.isExhausted()){
					byteRead = dataIterator.getNextByte();
					if(byteRead != -1)
						break;
				}
				try {
					if(dataFile == null)
						dataFile = new FileInputStream(baseObject.currentFile);
					byteRead = dataFile.read();
				} catch (IOException ex) {
					byteRead = -1;
				}
				break;
			}
		if(byteRead != -1)
			bytesRead++;
		return byteRead;
	}

	@Override
	public int read(byte... b){
		return read(b, 0, b.length);
	}

	@Override
	public long skip(long n) throws IOException{
		// The iterator returns -1 when it skips nothing, so the split case clamps that to 0. For
		// example, skipping 3000 with 2048 bytes left in memory skips 2048 there and 952 in the
		// file.
		long bytesSkipped = -1;
		switch(baseLocation){
			case Blob.NOT_LOCATED: throw new CodedException(-100029, null);
			case Blob.IN_MEMORY: bytesSkipped = dataIterator.skip(n); break;
			case Blob.IN_MEMORY_AND_FILE:
				long nn = dataIterator.skip(n);
				bytesSkipped = Math.max(nn, 0);
				if(bytesSkipped < n){
					if(dataFile == null)
						dataFile = new FileInputStream(baseObject.currentFile);
					if((nn =dataFile.skip(n - bytesSkipped)) > 0){
						bytesSkipped += nn;
					}
				}
				break;

			case Blob.IN_FILE:
			case Blob.IN_NAMED_FILE:
			bytesSkipped = dataFile.skip(n);
			break;
		}
		if(bytesSkipped > 0)
			bytesRead += bytesSkipped;
		return bytesSkipped;

	}

	@Override
	public int read(byte[] b, int off, int len){
		// This local shadows the field, which is updated through this below.
		int bytesRead = -1;
		switch(baseLocation){
			case Blob.NOT_LOCATED: throw new CodedException(-100029, null);
			case Blob.IN_MEMORY:
				bytesRead = dataIterator.getNextByteArray(b, off, len);
				break;
			case Blob.IN_NAMED_FILE:
			case Blob.IN_FILE:
				try {
					bytesRead = dataFile.read(b, off, len);
				} catch (IOException ex) {}
				break;
			case Blob.IN_MEMORY_AND_FILE:

				// Memory fills the buffer first, and any room left is filled from the file. For
				// example, len 4096 with 1000 bytes in memory gives 1000 plus up to 3096 from the
				// file. The result is -1 only when neither source gives bytes.
				if(!dataIterator.isExhausted()){
					int readFromMemory = dataIterator.getNextByteArray(b, off, len);
					if(readFromMemory > 0){
						bytesRead = readFromMemory;
						off += readFromMemory;
						len -= readFromMemory;
						if(len == 0){
							break;
						}
					}
				}
				try {
					if(dataFile == null)
						dataFile = new FileInputStream(baseObject.currentFile);
					int readFromFile = dataFile.read(b, off, len);
					if(readFromFile > 0)
						bytesRead = Math.max(bytesRead, 0) + readFromFile;
				} catch (IOException ex) {
					bytesRead = -1;
				}

				break;
			}
		if(bytesRead != -1)
			this.bytesRead += bytesRead;
		return bytesRead;
	}

	@Override
	public void close(){
		switch(baseLocation){
			case Blob.IN_MEMORY: break;
			case Blob.IN_MEMORY_AND_FILE:
				if(dataFile == null)
					break;
			case Blob.IN_FILE:
			case Blob.IN_NAMED_FILE:
				try {
					dataFile.close();
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
				break;
			}
	}
}
