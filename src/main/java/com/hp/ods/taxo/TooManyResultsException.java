/*
 * Checked exception that TaxonomyBean throws when a query returns more rows than the allowed
 * maximum.
 */
package com.hp.ods.taxo;

public final class TooManyResultsException extends Exception {
	private static final long serialVersionUID = 1L;

	public TooManyResultsException(String message, Exception e) {
		super(message, e);
	}

	public TooManyResultsException() {
	}

	public TooManyResultsException(String message) {
		super(message);
	}
	
	public TooManyResultsException(Exception exception) {
		super(exception);
	}
}
