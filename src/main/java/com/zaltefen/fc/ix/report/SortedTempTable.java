/*
 * External merge sort of report rows. addRow inserts into the in-memory tree and, once
 * maxNodeCount rows are held, writes the tree out as a sorted temp-file run. closeOutput writes
 * the last run. filesList keeps the runs ordered by their head rows. getRow takes the head of the
 * first run and then moves that run to its place by its new head, so the rows come out merged
 * across all runs.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

class SortedTempTable implements ReportTempTable {
	private int maxNodeCount = 1000;
	private long nNodesInMem = 0;

	private List filesList = new ArrayList();
	private BinaryTree rowsTree;
	private Report.SortingKey[] sortingKeys;

	public SortedTempTable(Report.SortingKey... sortingKeys) {
		this.sortingKeys = sortingKeys;
		rowsTree = new BinaryTree(sortingKeys);
	}

	@Override
	public void closeOutput() {
		saveRows();
	}

	@Override
	public void closeInput() {
	}

	@Override
	public void addRow(Object... row) {
		// The check comes before the insert, so each full run holds exactly maxNodeCount rows, and
		// the next row starts a new tree.
		if (nNodesInMem >= maxNodeCount)
			saveRows();
		rowsTree.insert(row);
		nNodesInMem++;
	}

	@Override
	public Object[] getRow() {
		// Null once every run is used up.
		if (filesList.size() == 0)
			return null;

		Object [] temp = ((SortedTempFile)filesList.get(0)).takeHighestElement();

		repositionFirstElement();

		return temp;
	}

	/**
	 * Example: heads [6, 5, 7] after a take. findPosition from index 1 returns 2. The run is added
	 * at 2, giving [6, 5, 6, 7], and index 0 is removed, giving [5, 6, 7].
	 */
	private void repositionFirstElement() {
		SortedTempFile first = (SortedTempFile)filesList.get(0);

		if (first.isEmpty()) {
			filesList.remove(0);
		} else {
			int pos = findPosition(first, 1);
			// pos 1 means the first run still has the lowest head, so it stays.
			if (pos > 1) {
				filesList.add(pos, first);
				filesList.remove(0);
			}
		}
	}

	/**
	 * Returns the first index from start whose run head ranks above the element's, or the list
	 * size if none does. Runs with equal heads stay ahead of the element.
	 */
	private int findPosition(SortedTempFile element, int start) {
		int s = filesList.size();
		int i;
		for (i = start; i < s; i++) {
			int comparison = compareElements((SortedTempFile)filesList.get(i), element);
			if (comparison > 0) {
				break;
			}
		}
		return i;
	}

	protected void saveRows() {
		try {
			File file = File.createTempFile("rstt", ".tmp");
			file.deleteOnExit();
			FileOutputStream fileOutput = new FileOutputStream(file);
			try {
				ObjectOutputStream output = new ObjectOutputStream(fileOutput);

				// Writes the tree's rows in sorted order, so each file is a sorted run.
				rowsTree.saveInfo(output);

				output.close();
			} finally {
				fileOutput.close();
			}
			sortedInsert(new SortedTempFile(file));

			// The count and the tree are cleared only after the run is in filesList, so rows are
			// never dropped before they are saved.
			nNodesInMem = 0;
			rowsTree.init();
		} catch (IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	private int compareElements(SortedTempFile f1, SortedTempFile f2) {
		return Report.compareTuples(f1.getHighestElement(), f2.getHighestElement(), sortingKeys);
	}

	private void sortedInsert(SortedTempFile element) {
		if (filesList.size() == 0) {
			filesList.add(0, element);
		} else {
			int pos = findPosition(element, 0);
			filesList.add(pos, element);
		}
	}
}
