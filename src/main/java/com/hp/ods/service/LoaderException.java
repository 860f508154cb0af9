package com.hp.ods.service;

import javax.ejb.ApplicationException;

/**
 * Thrown when a document cannot be loaded. It can be thrown after writes inside loadDocument, so
 * the container rolls back the current transaction.
 */
@ApplicationException(rollback=true)
public class LoaderException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public LoaderException(String message) {
        super(message);
    }
    
}
