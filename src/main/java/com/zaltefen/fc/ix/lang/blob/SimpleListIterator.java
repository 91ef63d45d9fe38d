package com.zaltefen.fc.ix.lang.blob;

public class SimpleListIterator{

	private SimpleNode currentNode;
	private int currentPos;
	private boolean exhausted = false;

	public SimpleListIterator(SimpleList baseList){
		currentNode = baseList.firstNode;
		currentPos = 0;
	}


	public int getNextByte(){
		// Moves to the next node only once the current one is fully consumed.
		if((currentNode != null) && (currentPos >= currentNode.count)){
			currentNode = currentNode.nextNode;
			currentPos = 0;
		}
		if(currentNode == null){
			// Only single-byte reads set this flag. skip and array reads never do.
			exhausted = true;
			return -1;
		}
		return currentNode.data[currentPos++] & 0xFF;
	}

	public boolean isExhausted(){
		return exhausted;
	}

	/**
	 * Returns n if everything fits in the list. Otherwise it returns the count actually skipped,
	 * or -1 if none was. For example, nodes of 2048 and 100 bytes with n = 3000 give 2148.
	 */
	public long skip(long n){
		long toSkip = n;
		while(currentNode != null){
			int available =  currentNode.count - currentPos;
			if(available >= toSkip){
				currentPos += toSkip;
				return n;
			}
			toSkip -= available;
			currentNode = currentNode.nextNode;
			currentPos = 0;
		}
		n -= toSkip;
		return n == 0 ? -1 : n;
	}

	public int getNextByteArray(byte[] arr, int off, int len){
// Non e' il dato da leggere dalla memoria a scandire la procedura
// ma il parametro len, lo stesso deve succedere per la lettura dal file
// Se rimane spazio dopo la lettura dalla memoria allora si interrogano
// entrambi i dati comunque elencati in modo corretto
		if(currentNode == null)
			return -1;

		int bytesRead = 0;
		while((bytesRead < len) && (currentNode != null)){
			if(currentPos == currentNode.count){
				currentPos = 0;
				currentNode = currentNode.nextNode;
				if(currentNode == null)
					break;
			}
			int available = Math.min(len - bytesRead, currentNode.count - currentPos);
			System.arraycopy(currentNode.data, currentPos, arr, off, available);
			off += available;
			bytesRead += available;
			currentPos += available;
		}
		// -1 only when nothing was copied.
		return bytesRead == 0 ? -1 : bytesRead;
	}

	public int getPosition(){
		return currentPos;
	}
}
