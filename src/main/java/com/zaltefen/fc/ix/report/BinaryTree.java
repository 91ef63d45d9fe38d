/*
 * Holds rows in a height-balanced tree ordered by the sorting keys. insert hands each row to the
 * root node and raises height when the node reports that its subtree grew. saveInfo writes the
 * rows in sorted order, and init empties the tree for the next batch.
 */
package com.zaltefen.fc.ix.report;

import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class BinaryTree {
	BinaryTree(Report.SortingKey... sortingKeys) {
		this.sortingKeys = sortingKeys;
	}

	BinaryTreeNode root;
	BinaryTreeNode firstNode;
	int height = 0;
	LinkedList stack;
	Report.SortingKey[] sortingKeys;

	{
		root = null;
		firstNode = null;
		stack = new LinkedList();
	}

	void init() {
		root = null;
		firstNode = null;
		stack.clear();
	}

	void insert(Object info) {
		if (root == null) {
			firstNode = root = new BinaryTreeNode(info);
			height = 1;
		} else {
			// The root node rebalances itself in place, so the root reference never changes after
			// the first insert.
			if (root.insert(info, sortingKeys))
				height++;
		}
	}

	void saveInfo(ObjectOutputStream output) {
		if (root != null)
			root.saveInfo(output);
	}
}
