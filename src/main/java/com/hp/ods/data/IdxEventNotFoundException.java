/*
 * Checked exception for a missing index-queue event. As an EJB application exception with
 * rollback=true, throwing it from a container-managed method marks the current transaction for
 * rollback.
 */
package com.hp.ods.data;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class IdxEventNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IdxEventNotFoundException(String message, Throwable e)
    {
        super(message, e);
    }

    public IdxEventNotFoundException()
    {
        super();
    }

    public IdxEventNotFoundException(String message)
    {
        super(message);
    }

    public IdxEventNotFoundException(Throwable exception)
    {
        super(exception);
    }
}
