package com.fendanex.plugins.ui;

import com.fendanex.plugins.PlatformNotSupportedException;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Helpers shared by the plug-in dialogs.
 */
public class Utils
{
	public static int JOptionErrorType()
	{
		return JOptionPane.ERROR_MESSAGE;
	}

	public static int JOptionWarningType()
	{
		return JOptionPane.WARNING_MESSAGE;
	}

	public static int JOptionInfoType()
	{
		return JOptionPane.INFORMATION_MESSAGE;
	}

	/**
	 * A dialog needs a display: without one (console or batch mode) it cannot open.
	 */
	public static void checkPlatformSupport() throws PlatformNotSupportedException
	{
		if (GraphicsEnvironment.isHeadless())
		{
			throw new PlatformNotSupportedException("this dialog requires a graphical display");
		}
	}
}
