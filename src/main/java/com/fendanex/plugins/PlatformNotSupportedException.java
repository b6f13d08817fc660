package com.fendanex.plugins;

/**
 * Thrown when a plug-in cannot run where it was called, such as a dialog without a display.
 */
public class PlatformNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PlatformNotSupportedException(String message)
	{
		super(message);
	}
}
