package com.hp.ods.data;

/**
 * Checked exception for a reference request that cannot be served; it is thrown before anything
 * is written.
 */
public class ReferenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReferenceException(String message) {
        super(message);
    }
}
