/*
 * Exception always built with code 100 and a null second argument to CodedException.
 */
package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.ix.lang.CodedException;

/**
 * NotFoundException.
 *
 */

public class NotFoundException extends CodedException {

/**
 * Class constructor.
 */ 

	public NotFoundException() {
		super(100, null);
		}

}
