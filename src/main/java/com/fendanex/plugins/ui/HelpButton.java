/*
 * Creates a small help button showing the dialog-help icon whose click opens a view command in a
 * new window.
 */
package com.fendanex.plugins.ui;

import com.fendanex.ui.UITools;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A help button
 */
public class HelpButton extends JButton 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor to create button object 
	 */
	public HelpButton()
	{
		IconLoader.setButtonIcon(this, IconLoader.ICON_DIALOGHELP);
		setMargin(new Insets(2, 2, 2, 2));
	}
	/**
	 * Set viewcmd
	 * @param viewcmd new viewcmd
	 */
	public void setViewCmd(final String viewcmd)
	{
		this.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String cmd = viewcmd;
				// "help foo" becomes "help foo##|_new", while "help foo##bar" becomes "help
				// foo##bar|_new". Each call to setViewCmd adds another listener rather than
				// replacing one.
				if (cmd.contains("##"))
					cmd += "|_new";
				else
					cmd += "##|_new";
				UITools.view(cmd);
			}
		});
	}
}
