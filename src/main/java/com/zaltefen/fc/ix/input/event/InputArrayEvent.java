package com.zaltefen.fc.ix.input.event;

/**
 * Class to define the {@link InputArray}-specific events like {@link #BEFORE_ROW} or {@link #AFTER_DELETE}.
 * 
 * @see InputArray
 */

public class InputArrayEvent extends InputEvent {

	/**
	 * The ids 1008 to 1013 are contiguous so that a FIRST..LAST range test covers exactly these
	 * events.
	 */
	public static final int BEFORE_ROW                                      = 1008;
	public static final int AFTER_ROW                                       = 1009;
	public static final int BEFORE_INSERT                                   = 1010;
	public static final int AFTER_INSERT                                    = 1011;
	public static final int BEFORE_DELETE                                   = 1012;
	public static final int AFTER_DELETE                                    = 1013;
	
	/**
	 * A new array event id must lie in this range, or INPUT_ARRAY_EVENT_LAST must move with it.
	 */
	public static final int INPUT_ARRAY_EVENT_FIRST                         = BEFORE_ROW;
	public static final int INPUT_ARRAY_EVENT_LAST                          = AFTER_DELETE;
	
	/**
	 * Constructs an {@code InputArrayEvent} object.
	 */
	public InputArrayEvent(Object source, final int id) {

		super(source, id);
	}
}
