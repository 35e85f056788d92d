/*
 * Checked exception thrown by CSVParser.parse, carrying the offending line in its message.
 */
package com.mo8.andashi.utils;

/**
 * A CSV line that cannot be parsed (a quoted field that is not closed).
 */
public class CSVParseException extends Exception {

	public CSVParseException(String message) {
		super(message);
	}
}
