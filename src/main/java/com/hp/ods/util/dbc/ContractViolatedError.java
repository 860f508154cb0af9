package com.hp.ods.util.dbc;

/*
 * Base error raised when a design-by-contract check fails.
 *
 * The specific errors raised by DBC are:
 * - PreconditionViolatedError, PostconditionViolatedError, CheckViolatedError
 */
public class ContractViolatedError extends Error
{
	private static final long serialVersionUID = 1L;

	/**
	 * Protected, but DBC.raise can still build one as its fallback because it is in the same
	 * package.
	 */
	protected ContractViolatedError()
	{
		super();
	}

	protected ContractViolatedError(String message)
	{
		super(message);
	}
}
