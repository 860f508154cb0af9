/*
 * Checked exception for disclosure failures; as an EJB application exception with rollback set, it
 * reaches the client unwrapped and marks the current transaction for rollback.
 */
package com.hp.ods.service;

import javax.ejb.ApplicationException;

@ApplicationException(rollback=true)
public class DisclosureException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public DisclosureException() {
    }
    
    public DisclosureException(String message) {
        super(message);
    }
    
    public DisclosureException(Throwable cause) {
        super(cause);
    }
    
    public DisclosureException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
