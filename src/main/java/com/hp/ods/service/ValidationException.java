package com.hp.ods.service;

import javax.ejb.ApplicationException;

/**
 * Thrown when a document or its metadata fails validation. It can be thrown after writes inside
 * loadDocument, so the container rolls back the current transaction.
 */
@ApplicationException(rollback=true)
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public ValidationException(String message) {
        super(message);
    }
    
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
