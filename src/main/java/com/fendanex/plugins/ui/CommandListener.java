package com.fendanex.plugins.ui;

import java.util.EventListener;

/**
 * Asked by an ActionPanel for the command to run when OK, Submit or Copy is pressed.
 */
public interface CommandListener extends EventListener
{
	void onCommand(CommandEvent e);
}
