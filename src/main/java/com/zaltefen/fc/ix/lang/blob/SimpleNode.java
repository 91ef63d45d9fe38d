/*
 * Holds its own copy of one chunk, the count of valid bytes, and the next link.
 */
package com.zaltefen.fc.ix.lang.blob;

class SimpleNode{

	public byte[] data;
	public SimpleNode nextNode;
	public int count;


	public SimpleNode(byte[] d, int amount){
		data = d.clone();
		nextNode = null;
		count = amount;
	}

}
