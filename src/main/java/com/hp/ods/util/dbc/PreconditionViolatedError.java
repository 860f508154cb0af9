package com.hp.ods.util.dbc;

/*
 * Error indicating that a DBC "require" precondition is being violated.
 */
public class PreconditionViolatedError extends ContractViolatedError
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raised by every DBC require method when a precondition fails.
	 */
	public PreconditionViolatedError()
	{
		super();
	}

	public PreconditionViolatedError(String message)
	{
		super(message);
	}
}
