package com.hp.ods.taxo;

/**
 * Checked exception thrown when a taxonomy node cannot be found.
 */
public final class NodeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NodeNotFoundException(String message) {
		super(message);
	}
}
