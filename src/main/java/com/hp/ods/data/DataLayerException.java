/*
 * Checked exception for data-layer failures; each constructor passes its message and/or cause
 * straight to Exception.
 */
package com.hp.ods.data;

public class DataLayerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataLayerException() {
		super();
	}

	public DataLayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataLayerException(String message) {
		super(message);
	}

	public DataLayerException(Throwable cause) {
		super(cause);
	}
}
