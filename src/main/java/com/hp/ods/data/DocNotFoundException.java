/*
 * Checked exception for a requested document that is absent. As an EJB application exception with
 * rollback=false, throwing it does not make the container roll back the transaction.
 */
package com.hp.ods.data;

import javax.ejb.ApplicationException;

@ApplicationException(rollback=false)
public class DocNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    public DocNotFoundException(String message, Throwable e) {
        super(message, e);
    }
    public DocNotFoundException() {
        super();
    }
    public DocNotFoundException(String message) {
        super(message);
    }
    public DocNotFoundException(Throwable exception) {
        super(exception);
    }
}
