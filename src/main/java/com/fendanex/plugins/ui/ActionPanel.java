package com.fendanex.plugins.ui;

import com.fendanex.Resource;
import com.fendanex.ui.UITools;

import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The button row of a plug-in dialog. The constructor takes the buttons in the order they are
 * laid out; help and copy sit on the left, the others on the right. OK, Submit and Copy ask the
 * command listeners for the command: OK and Submit hand it to the host's command queue (OK then
 * closes the frame), Copy puts it on the clipboard. Cancel does only what its listeners do.
 */
public class ActionPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static final int BUTTON_HELP = 1;
	public static final int BUTTON_OK = 2;
	public static final int BUTTON_COPY = 3;
	public static final int BUTTON_CANCEL = 4;
	public static final int BUTTON_SUBMIT = 6;

	private final StFrame frame;
	private final List<CommandListener> listeners = new ArrayList<CommandListener>();
	private HelpButton helpButton;
	private JButton cancelButton;

	public ActionPanel(StFrame frame, int... buttons)
	{
		this.frame = frame;
		setLayout(new MigLayout("insets 0", "[]push[]", "[]"));
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		for (int type : buttons)
		{
			switch (type)
			{
				case BUTTON_HELP:
					helpButton = new HelpButton();
					helpButton.setToolTipText(Resource.getUIEX("BTN_HELP"));
					left.add(helpButton);
					break;
				case BUTTON_COPY:
					left.add(commandButton("BTN_COPY", type));
					break;
				case BUTTON_OK:
					right.add(commandButton("BTN_OK", type));
					break;
				case BUTTON_SUBMIT:
					right.add(commandButton("BTN_SUBMIT", type));
					break;
				case BUTTON_CANCEL:
					cancelButton = new JButton(Resource.getUIEX("BTN_CANCEL"));
					right.add(cancelButton);
					break;
			}
		}
		add(left);
		add(right);
	}

	private JButton commandButton(String label, final int type)
	{
		JButton button = new JButton(Resource.getUIEX(label));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doCommand(type);
			}
		});
		return button;
	}

	private void doCommand(int type)
	{
		CommandEvent event = new CommandEvent(this);
		for (CommandListener l : new ArrayList<CommandListener>(listeners))
		{
			l.onCommand(event);
			if (event.bAbort)
				return;
		}
		if (event.command == null || event.command.isEmpty())
			return;
		if (type == BUTTON_COPY)
		{
			StringSelection sel = new StringSelection(event.command);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
			return;
		}
		UITools.queue(event.command, false);
		if (type == BUTTON_OK)
			frame.dispose();
	}

	public void addCommandListener(CommandListener l)
	{
		listeners.add(l);
	}

	public HelpButton getHelpButton() throws NullButtonException
	{
		if (helpButton == null)
			throw new NullButtonException("no help button");
		return helpButton;
	}

	public JButton getCancelButton() throws NullButtonException
	{
		if (cancelButton == null)
			throw new NullButtonException("no cancel button");
		return cancelButton;
	}
}
