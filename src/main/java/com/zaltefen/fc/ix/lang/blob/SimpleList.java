/*
 * A singly linked list of byte chunks, appended at the tail and read from firstNode by
 * SimpleListIterator.
 */
package com.zaltefen.fc.ix.lang.blob;

public class SimpleList{

	protected SimpleNode firstNode;
	protected SimpleNode lastNode;

	public SimpleList(){
		this.firstNode = null;
		this.lastNode = null;
	}

	public void add(byte[] b, int amount){
		SimpleNode node = new SimpleNode(b, amount);
		if(lastNode != null){
			lastNode.nextNode = node;
		}
		else
			firstNode = node;
		lastNode = node;
	}

}
