/*
 * Treats Blob content as text. toString decodes the whole content with the default charset and
 * caches the result through a SoftReference, which set and setNull clear so that stale text is
 * never returned. substring reads a byte range, and valueOf makes a file-backed Clob.
 */
package com.zaltefen.fc.ix.lang.blob;

import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public final class Clob extends Blob{

	public static final Class CLASS = Clob.class;

	/**
	 * The garbage collector may clear this under memory pressure. toString then decodes again.
	 */
	private SoftReference str;



	public Clob(){
		super();
	}

	public I4GLType set(Object o){
		if(str != null){
			str.clear();
			str = null;
		}
		return super.set(o);
	}

	public void setNull(){
		if(str != null){
			str.clear();
			str = null;
		}
		super.setNull();
	}


	public String toString(){
		if(!isnull){
			String tmp;
			if(str != null){
				if((tmp = (String) str.get())!= null){
					return tmp;
				}

			}
			// A zero length gives a zero-size buffer, so the loop ends at once and an empty string
			// is cached.
			BlobInputStream tempStream = new BlobInputStream(this);
			int l = length();
			ByteArrayOutputStream temp = new ByteArrayOutputStream(l);
			// The buffer is never larger than the content. For example, 5000 bytes are read as
			// 2048, 2048 and 904, and the whole content is decoded once with the default charset.
			byte[] buffer = new byte[Math.min(blockSize, l)];
			int bytesRead = 0;

			try {
				while((bytesRead = tempStream.read(buffer)) > 0){
					temp.write(buffer, 0, bytesRead);
				}
			} finally {
				try { tempStream.close(); } catch (Exception e) {}
			}
			tmp = temp.toString();
			str = new SoftReference<String>(tmp);
			return tmp;
		}
		else
			return Str.getNull();
	}

	/**
	 * Offsets count bytes, not characters. Returns the Str null value when end is not past start,
	 * when the skip falls short, or when nothing is read. For example, start 4 and end 10 read 6
	 * bytes.
	 */
	public String substring(int start, int end){
		BlobInputStream temp = new BlobInputStream(this);
		try {
			int len = end - start;
			if(len > 0)
				try {
					long n = temp.skip(start);
					if(n == start){
						byte[] buffer = new byte[len];
						int effectiveRead = temp.read(buffer, 0, len);
						if(effectiveRead >= 0)
							return new String(buffer, 0, effectiveRead);
					}
				} catch (IOException ex) {}
			return Str.getNull();
		} finally {
			try { temp.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Hides Blob.valueOf and returns a Clob typed as Blob.
	 */
	public static Blob valueOf(Object value){
		Clob cl = new Clob();
		if(value instanceof byte[]){
			cl.locateInFile();
			cl.set(new ByteArrayInputStream((byte[])value));
		}
		else{
			cl.locateInFile();
			cl.set(value);
		}
		return cl;
	}


}
