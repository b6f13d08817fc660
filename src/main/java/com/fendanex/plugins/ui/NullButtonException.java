package com.fendanex.plugins.ui;

/**
 * Thrown when an ActionPanel is asked for a button it was not built with.
 */
public class NullButtonException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NullButtonException(String message)
	{
		super(message);
	}
}
