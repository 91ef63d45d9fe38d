package com.zaltefen.fc.ix.swing.input;

/**
 * The reference manager of an input array: the references of every row
 * of the program array, and which of those rows hold data.
 *
 * @see InputArray.DefaultArrayReferenceManager
 */
interface ArrayReferenceManager extends Input.ReferenceManager {
    public int getRows();
    public int getCount();
    public boolean isRowInserted(int row);
    public void setRowInserted(int row);
    public void insertRow(int row);
    public void deleteRow(int row);
    public boolean scroll(int rows);
}
