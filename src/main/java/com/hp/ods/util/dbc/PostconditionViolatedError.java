package com.hp.ods.util.dbc;

/*
 * Error indicating that a DBC "ensure" postcondition is being violated.
 */
public class PostconditionViolatedError extends ContractViolatedError
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raised by every DBC ensure method when a postcondition fails.
	 */
	public PostconditionViolatedError()
	{
		super();
	}

	public PostconditionViolatedError(String message)
	{
		super(message);
	}
}
