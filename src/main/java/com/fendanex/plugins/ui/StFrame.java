package com.fendanex.plugins.ui;

import javax.swing.JFrame;

/**
 * The frame of a plug-in dialog.
 */
public class StFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	public StFrame()
	{
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Shows the frame again, restored and in front.
	 */
	public void showFrame()
	{
		setExtendedState(getExtendedState() & ~ICONIFIED);
		setVisible(true);
		toFront();
	}
}
