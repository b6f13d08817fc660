package com.fendanex.plugins.imports;

/**
 * Thrown when a file has more columns than can be imported, or a column beyond them is asked for.
 */
public class TooManyColumnsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TooManyColumnsException(String message)
	{
		super(message);
	}
}
