/*
 * Node of a self-balancing tree of Object[] rows, ordered by Report.compareTuples under the
 * sorting keys. insert recurses down, puts rows that rank lower to the left and equal or higher
 * ones to the right, and reports whether the subtree grew. A node that becomes two levels out of
 * balance rotates in balance(). The rotation swaps row values between nodes instead of relinking
 * this node, so the parent's reference stays valid. saveInfo writes the rows in order, lowest
 * first, and calcFirstNode finds the leftmost node.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

//BinaryTreeNode
//
//BinaryTreeNode is a constituent of the BinaryTree object and it stores
//information about an individual tree node.
//
public class BinaryTreeNode {
	public static final int STRUCTURE_SIZE = 14;
	public static final int TO_LEFT = -1;
	/**
	 * balanceStatus is the right subtree height minus the left one: -1, 0 or +1 between
	 * operations, and briefly -2 or +2 just before balance().
	 */
	public static final int BALANCED = 0;
	public static final int TO_RIGHT = +1;

	int balanceStatus = BALANCED;
	Object info;
	BinaryTreeNode leftSon = null;
	BinaryTreeNode rightSon = null;

	public BinaryTreeNode(final Object obj) {
		info = obj;
	}

	int getBalanceStatus() {
		return balanceStatus;
	}

	Object getInfo() {
		return info;
	}

	BinaryTreeNode getLeftSon() {
		return leftSon;
	}

	BinaryTreeNode getRightSon() {
		return rightSon;
	}

	void setBalanceStatus(final int iv) {
		balanceStatus = iv;
	}

	/**
	 * Past -1 or +1 the node rotates at once through balance().
	 */
	void moveBalanceStatus(int delta) {
		balanceStatus += delta;
		if ((balanceStatus > TO_RIGHT) || (balanceStatus < TO_LEFT)) {
			balance();
		}
	}

	/**
	 * Positive when this node's row ranks above data. Both values must be Object[] rows.
	 */
	int compare(Object data, Report.SortingKey... keys) {
		return Report.compareTuples((Object[]) info, (Object[]) data, keys);
	}

	/**
	 * Sets the statuses after a double rotation from the old status of the middle node. If that
	 * node was TO_LEFT, its left part went under the left child, which is now level, and its
	 * shorter right part went under the right child, which now leans right. Any value other than
	 * -1, 0 or +1 throws.
	 */
	void calcBalances(int balanceStatus) {
		this.balanceStatus = BALANCED;
		if (balanceStatus == TO_LEFT) {
			this.leftSon.setBalanceStatus(BALANCED);
			this.rightSon.setBalanceStatus(TO_RIGHT);
		} else if (balanceStatus == TO_RIGHT) {
			this.leftSon.setBalanceStatus(TO_LEFT);
			this.rightSon.setBalanceStatus(BALANCED);
		} else if (balanceStatus == BALANCED) {
			this.leftSon.setBalanceStatus(BALANCED);
			this.rightSon.setBalanceStatus(BALANCED);
		} else {
			throw new CodedException(-100072, null);
		}
	}

	protected void balance() {
		if (balanceStatus < TO_LEFT) {
			// Left-right case: the left child's right child G moves to the top. This node takes
			// G's row, the old row of this node moves into G's node, and that node becomes the
			// right child with G's right subtree and the old right subtree. G's old left subtree
			// stays under the left child.
			if (leftSon.getBalanceStatus() == TO_RIGHT) {
				BinaryTreeNode temp = leftSon.getRightSon();
				Object infoTemp = temp.getInfo();
				temp.info = info;
				info = infoTemp;
				leftSon.rightSon = temp.leftSon;
				temp.leftSon = temp.rightSon;
				temp.rightSon = rightSon;
				rightSon = temp;
				calcBalances(temp.getBalanceStatus());
			} else {
				// Left-left case: single right rotation. The rows of this node and its left child
				// are swapped. The left child node becomes the right child, holding its old right
				// subtree and this node's old right subtree, and its old left subtree becomes this
				// node's left. Both nodes end level.
				Object infoTemp = leftSon.getInfo();
				leftSon.info = info;
				info = infoTemp;
				BinaryTreeNode temp = leftSon.getLeftSon();
				leftSon.leftSon = leftSon.rightSon;
				leftSon.rightSon = rightSon;
				rightSon = leftSon;
				leftSon = temp;
				balanceStatus = BALANCED;
				rightSon.setBalanceStatus(BALANCED);
			}
		} else if (balanceStatus > TO_RIGHT) {
			// Mirror of the left-right case: the right child's left child moves to the top by
			// swapping row values.
			if (rightSon.getBalanceStatus() == TO_LEFT) {
				BinaryTreeNode temp = rightSon.getLeftSon();
				Object infoTemp = temp.getInfo();
				temp.info = info;
				info = infoTemp;
				rightSon.leftSon = temp.rightSon;
				temp.rightSon = temp.leftSon;
				temp.leftSon = leftSon;
				leftSon = temp;
				calcBalances(temp.getBalanceStatus());
			} else {
				// Mirror single left rotation: the rows of this node and its right child are
				// swapped.
				Object infoTemp = rightSon.getInfo();
				rightSon.info = info;
				info = infoTemp;
				BinaryTreeNode temp = rightSon.getRightSon();
				rightSon.rightSon = rightSon.leftSon;
				rightSon.leftSon = leftSon;
				leftSon = rightSon;
				rightSon = temp;
				balanceStatus = BALANCED;
				leftSon.setBalanceStatus(BALANCED);
			}
		}
	}

	public boolean insert(final Object obj, Report.SortingKey... sortingKeys) {
		boolean hasGrown = false;

		// Equal rows take the else branch and go right, so rows that tie keep their insertion
		// order in the written output.
		if (compare(obj, sortingKeys) > 0) {
			if (leftSon == null) {
				leftSon = new BinaryTreeNode(obj);
				// Example: a level node whose left side grows goes to -1 and is one level taller,
				// so it reports true. A node at +1 goes to 0 and keeps its height, so it reports
				// false.
				if (balanceStatus <= BALANCED)
					hasGrown = true;
				--balanceStatus;
			} else {
				if ((leftSon.insert(obj, sortingKeys))) {
					if (balanceStatus <= BALANCED)
						hasGrown = true;
					--balanceStatus;
				}
			}
			// At -2 the rotation brings the subtree back to its height from before this insert, so
			// the parents see no growth.
			if (balanceStatus < TO_LEFT) {
				balance();
				hasGrown = false;
			}
		} else {
			if (rightSon == null) {
				rightSon = new BinaryTreeNode(obj);
				if (balanceStatus >= BALANCED)
					hasGrown = true;
				++balanceStatus;
			} else {
				if ((rightSon.insert(obj, sortingKeys))) {
					if (balanceStatus >= BALANCED)
						hasGrown = true;
					++balanceStatus;
				}
			}
			if (balanceStatus > TO_RIGHT) {
				balance();
				hasGrown = false;
			}
		}
		return hasGrown;
	}

	/**
	 * In-order walk: left subtree, this row, then right subtree.
	 */
	public void saveInfo(ObjectOutputStream output) {
		if (leftSon != null)
			leftSon.saveInfo(output);
		try {
			output.writeObject(info);
			// reset after each row clears the stream's table of written objects, so each row is
			// written in full and the table does not grow with the run.
			output.reset();
		} catch (IOException e) {
			throw new CodedException(-100024, e.getMessage());
		}
		if (rightSon != null)
			rightSon.saveInfo(output);
	}

	/**
	 * Walks to the leftmost node, the first row in order, and pushes each ancestor onto the front
	 * of stack so the caller can go back up in order.
	 */
	BinaryTreeNode calcFirstNode(LinkedList stack) {
		if (leftSon != null) {
			stack.addFirst(this);
			return leftSon.calcFirstNode(stack);
		} else {
			return this;
		}
	}
}
