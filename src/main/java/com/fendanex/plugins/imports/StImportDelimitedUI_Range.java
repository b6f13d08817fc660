package com.fendanex.plugins.imports;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The modal dialog of the import dialog's row and column ranges: first and last row, first and
 * last column, each a number from 1 or empty (-1) for no bound.
 */
public class StImportDelimitedUI_Range extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTextField edR1 = new JTextField(6);
	private final JTextField edR2 = new JTextField(6);
	private final JTextField edC1 = new JTextField(6);
	private final JTextField edC2 = new JTextField(6);
	private final JLabel lblRows = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_RANGE_ROWS"));
	private final JLabel lblCols = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_RANGE_COLS"));
	private boolean canceled = true;
	private int r1 = -1, r2 = -1, c1 = -1, c2 = -1;

	public StImportDelimitedUI_Range(StFrame owner)
	{
		super(owner, true);
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][]", "[]1[]10[]1[]10[]"));
		panel.add(lblRows, "cell 0 0 2 1");
		panel.add(edR1, "cell 0 1");
		panel.add(edR2, "cell 1 1");
		panel.add(lblCols, "cell 0 2 2 1");
		panel.add(edC1, "cell 0 3");
		panel.add(edC2, "cell 1 3");

		JButton btnOk = new JButton(Resource.getUIEX("BTN_OK"));
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					int[] rows = {parse(edR1, lblRows), parse(edR2, lblRows)};
					int[] cols = {parse(edC1, lblCols), parse(edC2, lblCols)};
					r1 = rows[0];
					r2 = rows[1];
					c1 = cols[0];
					c2 = cols[1];
					canceled = false;
					setVisible(false);
				}
				catch (NumberFormatException ex)
				{
					JOptionPane.showMessageDialog(StImportDelimitedUI_Range.this, ex.getMessage(), "Stata",
							Utils.JOptionErrorType());
				}
			}
		});
		JButton btnCancel = new JButton(Resource.getUIEX("BTN_CANCEL"));
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				canceled = true;
				setVisible(false);
			}
		});
		panel.add(btnOk, "cell 0 4,growx");
		panel.add(btnCancel, "cell 1 4,growx");
		getContentPane().add(panel);
		getRootPane().setDefaultButton(btnOk);
		pack();
	}

	private static int parse(JTextField field, JLabel label)
	{
		String s = field.getText().trim();
		if (s.isEmpty())
			return -1;
		try
		{
			int v = Integer.parseInt(s);
			if (v >= 1)
				return v;
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new NumberFormatException(Resource.getMsgFormat(Resource.getUIEX("MSGBOX_CONTROL_IS_INVALID"),
				new String[] {Resource.fixLabel(label.getText())}));
	}

	private static String text(int v)
	{
		return v < 1 ? "" : Integer.toString(v);
	}

	public void setRange(int r1, int r2, int c1, int c2)
	{
		this.r1 = r1;
		this.r2 = r2;
		this.c1 = c1;
		this.c2 = c2;
		edR1.setText(text(r1));
		edR2.setText(text(r2));
		edC1.setText(text(c1));
		edC2.setText(text(c2));
		canceled = true;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	public int getR1()
	{
		return r1;
	}

	public int getR2()
	{
		return r2;
	}

	public int getC1()
	{
		return c1;
	}

	public int getC2()
	{
		return c2;
	}
}
