package com.fendanex.plugins;

/**
 * Thrown when the user breaks off a long operation (a poll of the host reported a break).
 */
public class BreakException extends Exception {
	private static final long serialVersionUID = 1L;

	public BreakException() {
		super("break");
	}
}
