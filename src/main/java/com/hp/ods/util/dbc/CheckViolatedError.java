package com.hp.ods.util.dbc;

/*
 * Error indicating that a "ODS code check" is violated.
 */
public class CheckViolatedError extends ContractViolatedError
{
	/**
	 * Raised by the DBC check* methods and checkSame; DBC.raise needs the public String
	 * constructor.
	 */
	private static final long serialVersionUID = 1L;

	public CheckViolatedError()
	{
		super();
	}

	public CheckViolatedError(String message)
	{
		super(message);
	}
}
