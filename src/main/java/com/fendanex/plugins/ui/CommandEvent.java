package com.fendanex.plugins.ui;

import java.util.EventObject;

/**
 * Carries the command a listener builds; setting bAbort keeps the dialog open and runs nothing.
 */
public class CommandEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public boolean bAbort = false;
	public String command = null;

	public CommandEvent(Object source)
	{
		super(source);
	}
}
