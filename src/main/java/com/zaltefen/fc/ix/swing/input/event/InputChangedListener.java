package com.zaltefen.fc.ix.swing.input.event;

import com.zaltefen.fc.ix.input.BaseInput;

/**
 * Both the replaced input and the replacing input are passed in a single call.
 */
public interface InputChangedListener {
	/**
	  * Invoked when input is changed.
	**/

	public void inputChanged(BaseInput oldInput, BaseInput newInput);
}
