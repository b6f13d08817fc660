/*
 * Runs a Swing dialog that previews a delimited text file and assembles an import delimited
 * command from the chosen options. The option controls end in updatePreview, which opens a
 * CSVReader, lets getOptions configure it and rebuild cmdOptionString, preprocesses the file for
 * column types, and then has processData fill the two table models that FreezeColumnTable shows
 * side by side. The right-click menu edits the forced string and numeric column lists, which feed
 * both the reader and the command. The command handler reads the last cmdOptionString, so the
 * command reflects the options as of the most recent preview. One instance is kept in a static
 * field, and init either builds it on the event thread or shows it again.
 */
package com.fendanex.plugins.imports;

import com.fendanex.Resource;
import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.StFileChooser;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.LinkedHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class StImportDelimitedUI
{
	private StFrame stFrame;
	/**
	 * Charset names for which getOptions leaves out the encoding option. The comparison ignores
	 * case, so picking the map entry that yields "iso-8859-1" adds nothing to the command.
	 */
	private static final String defaultCharset = "ISO-8859-1";
	private static final String defaultCharsetAlias = "latin1";
	private static JComboBox cbDelimiterType;
	private JTextField edFilename;
	private JTextField edtDelimiterCustom;
	private DataTableModel dataModel = null;
	private FixedColRowModel rowModel = null;
	private JTable table;
	private JTable fixedTable;
	private JCheckBox ckSeqDelimiter;
	private JComboBox cbQuoteBinding;
	private JComboBox cbQuoteStrip;
	private JComboBox cbFirstRow;
	private JComboBox cbVariableCase;
	private JComboBox cbDataTypes;
	private JScrollPane scrollPane;

	/**
	 * Created on the first click of the range button and reused afterwards.
	 */
	private StImportDelimitedUI_Range rangeDlg = null;
	private static final int RANGEDEFAULT=-1;
	/**
	 * RANGEDEFAULT (-1) marks an unset bound. getOptions turns r1 and r2 into rowrange and c1 and
	 * c2 into colrange, and any non-default value makes the range button show an asterisk.
	 */
	private int r1=RANGEDEFAULT, r2=RANGEDEFAULT, c1=RANGEDEFAULT, c2=RANGEDEFAULT;

	/**
	 * Pairs of display name and charset name. A display name starting with ENCODING is a resource
	 * key that buildEncodingMap translates; the other names are shown as written.
	 */
	private String[][] encodings = new String[][] {
		 {"ENCODING_WESTERN_ISO_LATIN_1","iso-8859-1"},
		 {"ENCODING_WESTERN_WINDOWS_LATIN_1","windows-1252"},
		 {"ENCODING_WESTERN_ISO_LATIN_9","iso-8859-15"},
		 {"ENCODING_WESTERN_MAC_OS_ROMAN","macroman"},
		 {"UTF-8","utf8"},
		 {"UTF-16","utf16"},
		 {"ENCODING_CYRILLIC_WINDOWS","windows-1251"},
		 {"ENCODING_CHINESE_1","GBK"},
		 {"ENCODING_CHINESE_2","gb18030"},
		 {"ENCODING_CHINESE_3","gb2312"},
		 {"ENCODING_CHINESE_4","big5"},
		 {"ENCODING_JAPANESE_1","iso-2022-jp"},
		 {"ENCODING_JAPANESE_2","shift_jis"},
		 {"ENCODING_KOREAN_1","iso-2022-kr"},
		 };

	/**
	 * Maps each shown encoding name to the charset name that goes to the reader and the command.
	 * LinkedHashMap keeps the combo box in the same order as encodings.
	 */
	private LinkedHashMap<String, String> encodingsMap = new LinkedHashMap<String, String>();

	/**
	 * The combo boxes hold these translated strings, and getOptions identifies the choice by
	 * comparing the selected text with Resource.getUIEX of the same keys. Each label here and its
	 * comparison must therefore use the same key.
	 */
	private String[] QuoteBindingTypes = new String[] { Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE"),
														Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"),
														Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF")};

	private String[] DelimiterTypes = new String[] { Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_AUTO"),
													 Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"),
													 Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"),
													 Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE"),
													 Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE"),
													 Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM")};

	private String[] AutoAlwaysNeverType = new String[] { Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
														  Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"),
														  Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER")};

	private String[] CaseTypes = new String[] { Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER"),
												Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER"),
												Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE")};

	private String[] FirstRowTypes = new String[] { Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
													Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"),
													Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"),
													Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM")};

	private String[] DataTypes = new String[] { Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DEFAULT"),
													Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT"),
													Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE")};

	/**
	 * Upper bound on preview rows; processData lowers it for very wide files.
	 */
	private static final int MAXROWSTOPREVIEW = 50;
	private JSpinner spCustomFirstRow;
	/**
	 * Row number from the custom first-row spinner, or -1 for the other first-row choices.
	 * getOptions sets it and processData uses it to place the data range.
	 */
	private int vFirstRowOverride;
	/**
	 * Column types from the last completed preview, read by the cell renderer and the popup menu.
	 * It stays null until a preview finishes.
	 */
	private PreProcessInfo cachedPreInfo = null;
	/**
	 * Holds 1-based column numbers, each followed by a space, for example "2 5 ". Adding a column
	 * to one list removes it from the other, and both lists are cleared when a new file is chosen.
	 */
	private String forceColStringList = "";
	private String forceColNumberList = "";
	private JCheckBox ckDelimiterAsString;
	/**
	 * The options part of the command. Each getOptions call rebuilds it, and the command handler
	 * appends it after the file name.
	 */
	private String cmdOptionString = "";
	private JLabel lblFilename;
	private JLabel lblNote;
	private JLabel lblEncoding;
	private JComboBox<String> cbEncoding;
	/**
	 * Screen resolution divided by 96, used to scale pixel widths. It is set at the top of the
	 * constructor, before setupPreviewTable reads it; otherwise the computed widths would be zero.
	 */
	private double scalingFactor;

	//Setup tables used for previewing data
	private void setupPreviewTable()
	{
		//Create data's table model
		dataModel = new DataTableModel(null, null);
		// Both models start empty: a null name array gives zero columns, and a null row array is
		// replaced by an empty one.
		rowModel = new FixedColRowModel(null);

		//Create a new FreezeColumnTable
		FreezeColumnTable freezeTable = new FreezeColumnTable(scrollPane, rowModel, dataModel);
		fixedTable = freezeTable.getFixedTable(); //row indexes
		table = freezeTable.getMainTable(); //data preview

		//set the preview table cell renderer
		table.setDefaultRenderer(Object.class, new CustomTableCellRenderer());

		table.setShowGrid(false);
		table.setShowVerticalLines(true);
		// Columns keep their own widths and the table scrolls sideways, instead of squeezing a
		// wide file into the visible area.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setGridColor(new Color(235, 235, 235));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Only whole columns can be selected, because the popup menu acts on the selected columns.
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(false);

		//clear selection when header clicked
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Only the left button clears the selection, so a right click on the header keeps
				// it.
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					table.clearSelection();
				}
			}
		});

		//Right click popup menu for force numeric/string, and all reset
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showPopupForTrigger(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopupForTrigger(e);
			}

			// Platforms differ in whether the popup trigger arrives on press or on release, so
			// both handlers check it.
			private void showPopupForTrigger(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					// The menu is rebuilt on each trigger so that its enabled states follow the
					// current selection and cachedPreInfo.
					JPopupMenu popup = createRightClickMenu();
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// At 144 dpi the scaling factor is 1.5, which gives 150 pixels.
		final int DEFAULT_COLUMN_WIDTH = (int)(100.0 * scalingFactor);

		//Set the default column width that is assigned to the table
		// when a new column is added.
		TableColumnModel columnModel = table.getColumnModel();
		// Columns are recreated whenever the model fires a structure change, so this listener
		// sizes each new column. A data-only change keeps the existing columns and any widths the
		// user set.
		columnModel.addColumnModelListener(new TableColumnModelListener()
		{
			public void columnAdded(TableColumnModelEvent e)
			{
				TableColumnModel model = (TableColumnModel)e.getSource();
				TableColumn column = model.getColumn(e.getToIndex());
				column.setPreferredWidth(DEFAULT_COLUMN_WIDTH);
			}

			public void columnMarginChanged(ChangeEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});

		//center the header text
		header.setDefaultRenderer(new HeaderRenderer(table));
		// getSelectedColumns returns view positions, which the popup menu uses as file column
		// numbers, so the columns must stay in file order.
		header.setReorderingAllowed(false);

		//match the row header lines to the main table
		fixedTable.setShowHorizontalLines(table.getShowHorizontalLines());
		fixedTable.setGridColor(table.getGridColor());
		fixedTable.setRowSelectionAllowed(false);
	}

	//right click menu
	private JPopupMenu createRightClickMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		// These are the columns selected when the menu opened. The numeric and reset items use
		// this array, while the string item reads the selection again when it is clicked.
		final int[] selCols = table.getSelectedColumns();
		JMenuItem item;

		//numeric
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_FORCE_NUMERIC"));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				for (int i=0; i<selCols.length; i++)
				{
					// Table columns are 0-based and command column numbers are 1-based, so the
					// third column becomes 3.
					int index = selCols[i]+1;
					forceColNumberList += index +" ";
					// A leading space is added so that every entry has a space on each side, then
					// removed again. For example, " 2 3 5 " with " 3 " replaced becomes " 2 5 ",
					// and substring(1) gives "2 5 ".
					forceColStringList = (" " + forceColStringList).replace(" " + index + " ", " ").substring(1);
				}
				// Running the preview again pushes the new lists into the reader and into
				// cmdOptionString.
				updatePreview();
			}
		});
		//check if any selections are string vars
		boolean enabled = false;
		for(int i=0; i<selCols.length; i++)
		{
			try
			{
				// The checks in this method treat type codes as 1 string, 2 numeric, 3 forced
				// string and 4 forced numeric. Force numeric is offered only when a selected
				// column currently holds text.
				byte colType = cachedPreInfo.getTargetTypeAt(selCols[i]);
				if (colType==3 || colType==1)
				{
					enabled = true;
					break;
				}
			}
			catch (TooManyColumnsException e1) {}
		}
		item.setEnabled(enabled);
		popup.add(item);

		//string
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_FORCE_STRING"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				int[] selCols = table.getSelectedColumns();
				for (int i=0; i<selCols.length; i++)
				{
					int index = selCols[i]+1;
					forceColStringList += index + " ";
					forceColNumberList = (" " + forceColNumberList).replace(" " + index + " ", " ").substring(1);
				}
				updatePreview();
			}
		});
		//check if any selections are numeric vars
		enabled = false;
		for(int i=0; i<selCols.length; i++)
		{
			try
			{
				// Force string is offered only when a selected column is currently numeric (2 or
				// 4).
				byte colType = cachedPreInfo.getTargetTypeAt(selCols[i]);
				if (colType==4 || colType==2)
				{
					enabled = true;
					break;
				}
			}
			catch (TooManyColumnsException e1) {}
		}
		item.setEnabled(enabled);
		popup.add(item);

		//reset type
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_RESET_TYPE"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				for (int i=0; i<selCols.length; i++)
				{
					int index = selCols[i]+1;
					forceColNumberList = (" " + forceColNumberList).replace(" " + index + " ", " ").substring(1);
					forceColStringList = (" " + forceColStringList).replace(" " + index + " ", " ").substring(1);
				}
				updatePreview();
			}
		});
		//check if any selections are forced vars
		enabled = false;
		for(int i=0; i<selCols.length; i++)
		{
			try
			{
				// Reset is offered only when a selected column has a forced type (3 or 4).
				byte colType = cachedPreInfo.getTargetTypeAt(selCols[i]);
				if (colType==4 || colType==3)
				{
					enabled = true;
					break;
				}
			}
			catch (TooManyColumnsException e1) {}
		}
		item.setEnabled(enabled);
		popup.add(item);

		popup.addSeparator();

		//clear all types
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_ALL_RESET_TYPE"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// Emptying both lists lets the reader infer every column's type again.
				forceColNumberList = "";
				forceColStringList = "";
				updatePreview();
			}
		});
		popup.add(item);

		//select all
		item = new JMenuItem(Resource.getMenu("POPUP_SELECT_ALL"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				table.setColumnSelectionInterval(0, dataModel.getColumnCount()-1);
			}
		});
		popup.add(item);

		return popup;
	}

	/**
	 * Called once in the constructor, before the encoding combo box is filled from the map's keys.
	 */
	private void buildEncodingMap()
	{
		for(int i = 0; i < encodings.length; i++)
		{
			String item = encodings[i][0];
			if(item.startsWith("ENCODING"))
			{
				encodingsMap.put(Resource.getUIEX(item), encodings[i][1]);
			}
			else
			{
				encodingsMap.put(item, encodings[i][1]);
			}
		}
	}

	private String getSelectedEncoding()
	{
		// The combo box is editable, so while the user types, the editor text can differ from the
		// selected item, and the typed text wins. The trimmed name is first looked up as a display
		// name and otherwise used as a charset name. For example, choosing "UTF-8" returns "utf8",
		// and typing " cp1250 " returns "cp1250".
		String selected = cbEncoding.getSelectedItem().toString();

		String text = cbEncoding.getEditor().getItem().toString();
		if(!selected.equals(text))
		{
			selected = text;
		}

		selected = selected.trim();

		String encoding = encodingsMap.get(selected);
		if(encoding == null)
			encoding = selected;

		return encoding;
	}

	/**
	 * Wraps the header's own default renderer, sets it to center once in the constructor, and
	 * delegates every call to it.
	 */
	private static class HeaderRenderer implements TableCellRenderer
	{
		DefaultTableCellRenderer renderer;

		public HeaderRenderer(JTable table)
		{
			renderer = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
			renderer.setHorizontalAlignment(JLabel.CENTER);
		}

		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			return renderer.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, col);
		}
	}

	/**
	 * Styles each preview cell by its column type from cachedPreInfo and sets a tooltip only when
	 * the text is clipped.
	 */
	public class CustomTableCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (c instanceof JLabel && value != null)
			{
				JLabel l = (JLabel) c;

				//add white space all around, override 3d border
				l.setBorder(new EmptyBorder(new Insets(2,2,2,2)));

				// Numeric styling (2) is the fallback when the type lookup throws.
				byte colType = 2;
				try
				{
					colType = cachedPreInfo.getTargetTypeAt(column);
					// One renderer component draws every cell, so each branch sets color,
					// alignment and boldness explicitly rather than keeping what the previous cell
					// left. Text columns are red and left-aligned, numeric columns are
					// right-aligned, and forced columns are bold.
					if (colType==1)
					{
						//text color is overridden by isSelected
						if (!isSelected)
						{
							l.setForeground(new Color(160,0,0));
						}
						l.setHorizontalAlignment(JLabel.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD)); //clear bold
					}
					else if (colType==3)
					{
						if (!isSelected)
						{
							l.setForeground(new Color(160,0,0));
						}
						l.setHorizontalAlignment(JLabel.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD)); //set bold
					}
					else if (colType==4)
					{
						if (!isSelected)
						{
							l.setForeground(UIManager.getColor("windowText"));
						}
						l.setHorizontalAlignment(JLabel.RIGHT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD)); //set bold
					}
					else
					{
						if (!isSelected)
						{
							l.setForeground(UIManager.getColor("windowText"));
						}
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD)); //clear bold
						l.setHorizontalAlignment(JLabel.RIGHT);
					}
				}
				catch (TooManyColumnsException e) {}

				//get available width
				int availableWidth = table.getColumnModel().getColumn(column).getWidth();
				availableWidth -= table.getIntercellSpacing().getWidth();
				Insets borderInsets = getBorder().getBorderInsets(c);
				availableWidth -= (borderInsets.left + borderInsets.right);
				//get string width
				FontMetrics fm = getFontMetrics(getFont());
				String cellText = value.toString();

				//show a tooltip only when the text does not fit
				if (fm.stringWidth(cellText) > availableWidth)
				{
					// The tooltip holds at most 225 characters, with "..." appended when text was
					// cut.
					String sTip = value.toString().substring(0,Math.min(225,value.toString().length())); //limit cell preview tip
					if (sTip.length() < value.toString().length())
					{
						sTip += "...";
					}
					l.setToolTipText(sTip);
				}
				else
				{
					// The tooltip must be cleared because the same component serves cells that do
					// fit.
					l.setToolTipText(null);
				}
				return c;
			}
			return c;
		}
	}

	/**
	 * Holds the preview grid. The array is allocated at the full preview size, and maxLength hides
	 * the rows that were not filled.
	 */
	class DataTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		private String[] columnNames = null;
		private Object[][] data = null;
		private int maxLength = Integer.MAX_VALUE;

		public DataTableModel(String[] colNames, Object[][] data)
		{
			setData(colNames, data);
		}

		//limit the rows
		public void setMaxLength(int length)
		{
			maxLength = length;
		}

		public int getColumnCount()
		{
			if (columnNames == null)
				return 0;

			return columnNames.length;
		}

		public int getRowCount()
		{
			if (data == null)
				return 0;

			// For example, with 50 rows allocated and 7 read from the file, setMaxLength(7) shows
			// 7 rows.
			return Math.min(data.length, maxLength);
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		public Object getValueAt(int row, int col)
		{
			return data[row][col];
		}

		/**
		 * When the column count and every name match the previous ones, only a data change is
		 * fired, which keeps the columns and their widths. Otherwise a structure change rebuilds
		 * the columns, and null names always count as a change. Old names {a,b} and new names
		 * {a,c} give a structure change. The arrays are stored before firing so that listeners see
		 * the new contents.
		 */
		public void setData(String[] colNames, Object[][] data)
		{
			int width = 0;
			boolean updateCols = false;
			if (columnNames != null)
			{
				width = columnNames.length;
			}

			if (colNames != null && width == colNames.length)
			{
				//compare
				for (int i=0; i < colNames.length; i++)
				{
					if (columnNames[i].equals(colNames[i]) == false)
					{
						updateCols = true;
						break;
					}
				}
			}
			else //different sizes
			{
				updateCols = true;
			}

			this.data = data;
			this.columnNames = colNames;

			if (updateCols)
			{
				fireTableStructureChanged();
			}
			else
			{
				fireTableDataChanged();
			}
		}

		@SuppressWarnings("unused")
		public void setColumnAt(int col, String name)
		{
			try
			{
				this.columnNames[col] = name;
			}
			catch (ArrayIndexOutOfBoundsException e) {}
		}

		@SuppressWarnings("unused")
		public String getColumnAt(int col)
		{
			String name = "";
			try
			{
				name = this.columnNames[col];
			}
			catch (ArrayIndexOutOfBoundsException e) {}
			return name;
		}

		public Class<? extends Object> getColumnClass(int col)
		{
			// Row 0 exists and processData fills every cell with a String, so each column reports
			// String.
			return getValueAt(0, col).getClass();
		}
	}

	/**
	 * A single "#" column holding the file line number of each preview row. With a null array it
	 * reports no column and no rows, which is how cleanup hides it.
	 */
	class FixedColRowModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		long[] rows = null;
		private int maxLength = Integer.MAX_VALUE;

		public FixedColRowModel(long[] rows)
		{
			if (rows==null)
			{
				// An empty array gives the "#" column but no rows, so the header appears from the
				// start.
				this.rows = new long[0];
			}
			else
			{
				this.rows = rows;
			}
		}

		public void setMaxLength(int length)
		{
			maxLength = length;
		}

		public int getColumnCount()
		{
			if (rows==null)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}

		public int getRowCount()
		{
			if (rows == null)
				return 0;

			return Math.min(rows.length, maxLength);
		}

		public String getColumnName(int col)
		{
			return "#";
		}

		public Object getValueAt(int row, int col)
		{
			if (rows == null)
			{
				return "";
			}
			else
			{
				return rows[row];
			}
		}

		public void setRowData(long[] rows)
		{
			this.rows = rows;
			// A structure change is fired so the "#" column appears or disappears when the array
			// switches between null and non-null.
			fireTableStructureChanged();
		}
	}

	/**
	 * Puts the main table in the scroll pane's viewport and the row-number table in its row
	 * header, so the numbers stay visible while scrolling sideways and move with vertical
	 * scrolling.
	 */
	public class FreezeColumnTable implements ChangeListener, PropertyChangeListener
	{
		private JTable main    = new JTable();
		private JTable fixed   = new JTable();
		private JScrollPane scrollPane;

		public FreezeColumnTable(
			JScrollPane   scrollPane,
			AbstractTableModel fixedModel,
			AbstractTableModel mainModel)
		{
			this.scrollPane = scrollPane;

			// Set the models
			main.setModel(mainModel);
			main.addPropertyChangeListener( this );

			fixed.setModel(fixedModel);
			// The two tables share one selection model so their selections stay together.
			fixed.setSelectionModel(main.getSelectionModel());
			// The fixed table is not focusable, so keyboard focus stays on the data table.
			fixed.setFocusable(false);

			//add mouse adapter to header to restrict drag resize
			fixed.getTableHeader().addMouseListener(headerMouseAdapter);

			// 45 pixels at 96 dpi and 67 pixels at 144 dpi.
			final int FIXED_COLUMN_WIDTH = (int)(45.0 * scalingFactor);

			TableColumnModel model = fixed.getColumnModel();
			if (model.getColumnCount() > 0)
				model.getColumn(0).setPreferredWidth(FIXED_COLUMN_WIDTH);

			//Sync heights with main table
			Font font = scrollPane.getFont();
			FontMetrics metrics = fixed.getFontMetrics(font);
			int hgt = metrics.getHeight();
			fixed.setRowHeight(hgt);
			main.setRowHeight( fixed.getRowHeight() );

			//Add the main table to the scroll pane and the fixed table as a row header
			scrollPane.setViewportView(main);
			// Setting the viewport to the fixed table's preferred size makes the row header
			// exactly as wide as its column.
			fixed.setPreferredScrollableViewportSize(fixed.getPreferredSize());
			scrollPane.setRowHeaderView(fixed);
			// The fixed table's header goes in the upper-left corner so "#" sits above the row
			// numbers.
			scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, fixed.getTableHeader());
			scrollPane.getRowHeader().addChangeListener(this);

			//set table height based on rows desired to display at once
			final int NUMBER_OF_ROWS = 12;
			// Twelve rows tall. The width is 0 and left to the layout's grow constraint.
			int height = NUMBER_OF_ROWS*fixed.getRowHeight();
			Dimension preview = new Dimension(0, height);
			scrollPane.setPreferredSize(preview);
		}

		public JTable getFixedTable()
		{
			return fixed;
		}

		public JTable getMainTable()
		{
			return main;
		}

		// Keep vertical scrolling of the row header in sync with the main table.
		public void stateChanged(ChangeEvent e)
		{
			JViewport viewport = (JViewport)e.getSource();
			// When the row header's viewport moves, for example from the mouse wheel over the
			// numbers, the vertical scroll bar follows and scrolls the main table to match.
			scrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
		}

		// Keep the selection model of the fixed table synchronized
		public void propertyChange(PropertyChangeEvent e)
		{
			// JTable reports a replaced selection model as "selectionModel", and reattaching it
			// keeps both tables on one model.
			if ("selectionModel".equals(e.getPropertyName()) )
			{
				fixed.setSelectionModel( main.getSelectionModel() );
			}
		}

		//limit column resizing to last column
		MouseAdapter headerMouseAdapter = new MouseAdapter()
		{
			TableColumn column;
			int columnWidth;
			int pressedX;

			public void mousePressed(MouseEvent e)
			{
				JTableHeader header = (JTableHeader)e.getComponent();
				TableColumnModel tcm = header.getColumnModel();
				int columnIndex = tcm.getColumnIndexAtX(e.getX());
				Cursor cursor = header.getCursor();

				if (columnIndex == (tcm.getColumnCount()-1)
				&&  cursor == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) )
				{
					column = tcm.getColumn(columnIndex);
					columnWidth = column.getWidth();
					pressedX = e.getX();
					// The motion listener is attached only for the length of a drag and removed on
					// release.
					header.addMouseMotionListener(this);
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				JTableHeader header = (JTableHeader)e.getComponent();
				header.removeMouseMotionListener(this);
			}

			public void mouseDragged(MouseEvent e)
			{
				// For example, a 45-pixel column pressed at x=44 and dragged to x=70 becomes 71
				// pixels wide.
				int width = columnWidth - pressedX + e.getX();
				column.setPreferredWidth(width);
				JTableHeader header = (JTableHeader)e.getComponent();
				JTable table = header.getTable();
				// Resetting the viewport size and revalidating lets the row header widen with its
				// column. The table's parent is the viewport, and the viewport's parent is the
				// scroll pane.
				table.setPreferredScrollableViewportSize(
					table.getPreferredSize());
				JScrollPane scrollPane =
					(JScrollPane)table.getParent().getParent();
				scrollPane.revalidate();
			}
		};
	}

    /**
     * Create the dialog.
     */
	private StImportDelimitedUI()
	{
		//scale relative to 96 dpi
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		// For example, 120 dpi gives 1.25.
		scalingFactor = screenRes / 96.0;

		stFrame = new StFrame();
		edFilename = new JTextField();
		// On Mac the combo box and button margins are zeroed, and updateComponentTreeUI applies
		// the change to the already created frame.
		if (Platform.isMac())
		{
			UIManager.put("ComboBox.margin",new Insets(0,0,0,0));
			UIManager.put("Button.margin",new Insets(0,0,0,0));
			SwingUtilities.updateComponentTreeUI(stFrame);
		}
		stFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				cleanup();
			}
		});

		// Each time the frame is shown, the file name and the preview are cleared, while the
		// option controls and the range keep their values.
		stFrame.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent arg0)
			{
				edFilename.setText("");
				cleanup();
			}
		});

		stFrame.getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		stFrame.getContentPane().add(contentPanel, BorderLayout.CENTER);

		stFrame.setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE"));
		// Controls are placed with "cell column row [spanX spanY]" in this grid of seven columns.
		contentPanel.setLayout(new MigLayout("insets 10",
			"[100pt:100pt][:70.00pt:70pt][grow][45pt:45pt,grow][100pt:100pt][grow][]",
			"[]1[]8[]1[]10[]1[]10[]1[]10[]1[]10[]1[][]1[grow][20pt:n]10[10]"));

		lblFilename = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FILE_TO_IMPORT"));
		contentPanel.add(lblFilename, "cell 0 0 6 1,alignx left");

		// Not editable, so the file name is set only through Browse.
		edFilename.setEditable(false);
		contentPanel.add(edFilename, "cell 0 1 6 1,growx");
		edFilename.setColumns(10);

		JButton btnBrowse = new JButton(Resource.getUIEX("BTN_BROWSE"));
		btnBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				StFileChooser sfc = new StFileChooser(stFrame);
				sfc.addFilter(Resource.getUIEX("FILE_TYPE_TXT_FILES")+" (*.csv, *.tsv, *.txt, ...)", "*.csv;*.tsv;*.txt;*.raw");
				sfc.addFilter(Resource.getUIEX("FILE_TYPE_ALL_FILES")+" (*.*)", "*.*");
				sfc.showOpenDialog();
				if (sfc.hasFiles())
				{
					// The force lists hold column numbers of the previous file, so they are
					// cleared before the new file is previewed.
					forceColNumberList = "";
					forceColStringList = "";
					edFilename.setText(sfc.getSelectedFile().getAbsolutePath());
					updatePreview();
				}
			}
		});
		contentPanel.add(btnBrowse, "cell 6 1,aligny baseline");

		JLabel lblDelimiterType = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_DELIMITER"));
		contentPanel.add(lblDelimiterType, "cell 0 2 3 1,growx,aligny bottom");

		// The listener is added before setModel. The initial visibility of the custom delimiter
		// controls is set by the direct calls at the end of the constructor.
		cbDelimiterType = new JComboBox();
		cbDelimiterType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				do_cbDelimiterType_actionPerformed(e);
			}
		});

		ckDelimiterAsString = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_MULTI_CHAR_DELIMITER"));
		ckDelimiterAsString.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				checkMultiCharDelimiter();
				updatePreview();
			}
		});

		contentPanel.add(ckDelimiterAsString, "cell 4 2 3 1,growx");

		cbDelimiterType.setModel(new DefaultComboBoxModel(DelimiterTypes));
		contentPanel.add(cbDelimiterType, "cell 0 3,growx");

		edtDelimiterCustom = new JTextField();
		// Listening on key release means the field already holds the new character when the
		// preview reads it.
		edtDelimiterCustom.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				updatePreview();
			}
		});

		contentPanel.add(edtDelimiterCustom, "cell 1 3,growx");
		edtDelimiterCustom.setColumns(4);

		ckSeqDelimiter = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_SEQ_DELIMITERS"));
		ckSeqDelimiter.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				updatePreview();
			}
		});

		contentPanel.add(ckSeqDelimiter, "cell 4 3 3 1,growx");

		JLabel lblFirstRow = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_FIRST_ROW"));
		contentPanel.add(lblFirstRow, "cell 0 4 3 1,growx");

		cbFirstRow = new JComboBox();
		cbFirstRow.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				do_cbFirstRowType_actionPerformed(e);
			}
		});

		JLabel lblVariableCase = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE_CASE"));
		contentPanel.add(lblVariableCase, "cell 4 4 3 1,growx");
		cbFirstRow.setModel(new DefaultComboBoxModel(FirstRowTypes));
		contentPanel.add(cbFirstRow, "cell 0 5,growx");

		cbVariableCase = new JComboBox();
		cbVariableCase.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});

		// The spinner starts at 1 and cannot go lower, so a custom variable-name row is always at
		// least 1.
		SpinnerNumberModel spinRowModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
		spCustomFirstRow = new JSpinner(spinRowModel);
		spCustomFirstRow.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent arg0) {
				updatePreview();
			}
		});

		//limit the spinner width
		spCustomFirstRow.setMaximumSize(new Dimension(80, Short.MAX_VALUE));

		contentPanel.add(spCustomFirstRow, "cell 1 5,growx");

		cbVariableCase.setModel(new DefaultComboBoxModel(CaseTypes));
		contentPanel.add(cbVariableCase, "cell 4 5,growx");

		JLabel lblQuoteBinding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_BINDING"));
		contentPanel.add(lblQuoteBinding, "cell 0 6 3 1,growx");

		JLabel lblQuoteStrip = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_STRIPPING"));
		contentPanel.add(lblQuoteStrip, "cell 4 6 3 1,growx");

		cbQuoteBinding = new JComboBox();
		// While the pointer is over the box, the tooltip dismiss delay is raised to 30 seconds so
		// the long explanation stays up. The previous delay is restored on exit.
		cbQuoteBinding.addMouseListener(new MouseAdapter()
		{
			int defaultDismissDelay;

			public void mouseEntered(MouseEvent arg0)
			{
				defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
				ToolTipManager.sharedInstance().setDismissDelay(30000);
			}

			public void mouseExited(MouseEvent e)
			{
				ToolTipManager.sharedInstance().setDismissDelay(defaultDismissDelay);
			}
		});
		cbQuoteBinding.setToolTipText("<html>" + Resource.getUIEX("IMPORT_DELIMITED_QBIND_TIP") + "</html>");
		cbQuoteBinding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});
		cbQuoteBinding.setModel(new DefaultComboBoxModel(QuoteBindingTypes));
		contentPanel.add(cbQuoteBinding, "cell 0 7,growx");

		cbQuoteStrip = new JComboBox();
		cbQuoteStrip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});
		cbQuoteStrip.setModel(new DefaultComboBoxModel(AutoAlwaysNeverType));
		contentPanel.add(cbQuoteStrip, "cell 4 7,growx");

		JLabel lblDataTypes = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FP_PRECISION"));
		contentPanel.add(lblDataTypes, "cell 0 8 3 1,growx");

		cbDataTypes = new JComboBox();
		cbDataTypes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});
		cbDataTypes.setModel(new DefaultComboBoxModel(DataTypes));
		contentPanel.add(cbDataTypes, "cell 0 9 2 1");

		lblEncoding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_TEXT_ENCODING"));
		contentPanel.add(lblEncoding, "cell 0 10 3 1,growx");

		buildEncodingMap();
		// Items are display names from the map, which getSelectedEncoding maps back to charset
		// names.
		cbEncoding = new JComboBox<String>(new DefaultComboBoxModel());
		for(String key : encodingsMap.keySet()) {
		    cbEncoding.addItem(key);
		}

		// Editable so that unlisted charsets can be typed. Both selection and key release refresh
		// the preview, and an unsupported name clears it.
		cbEncoding.setEditable(true);
		cbEncoding.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});

		cbEncoding.getEditor().getEditorComponent().addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				updatePreview();
			}
		});

		contentPanel.add(cbEncoding, "cell 0 11,growx");

		JLabel lblPreview = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_PREVIEW"));
		contentPanel.add(lblPreview, "cell 0 13");

		// use freezetable to put preview table in scrollpane
		scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, "cell 0 14 7 1,grow");

		setupPreviewTable();

		lblNote = new JLabel();
		contentPanel.add(lblNote, "cell 0 15 7 1,aligny top");
		lblNote.setVisible(false);

		ActionPanel actionPanel = new ActionPanel(stFrame, ActionPanel.BUTTON_HELP, ActionPanel.BUTTON_COPY, ActionPanel.BUTTON_OK,
				ActionPanel.BUTTON_CANCEL, ActionPanel.BUTTON_SUBMIT);

		try
		{
			actionPanel.getHelpButton().setViewCmd("help import_delimited");
		}
		catch (NullButtonException e)
		{
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
			{
				SFIToolkit.error(e.getMessage());
			}
		}
		// Validates input and builds e.command. Setting e.bAbort and returning stops the action.
		actionPanel.addCommandListener(new CommandListener()
		{
			@Override
			public void onCommand(CommandEvent e)
			{
				String cmdOptClear = "";

				//Check for a filename
				String file = edFilename.getText();
				if (file.isEmpty())
				{
					String msg = Resource.getMsgFormat(
						Resource.getUIEX("PDIALOG_MSGBOX_CONTROL_MUST_BE_FILLED_IN_FMT"),
						new String[] {Resource.fixLabel(lblFilename.getText())});

					JOptionPane.showMessageDialog(stFrame,
						msg,
						"Stata",
						Utils.JOptionErrorType());

					e.bAbort = true;
					return;
				}

				// Paths with spaces are wrapped in double quotes, so C:\my data\a.csv becomes
				// "C:\my data\a.csv".
				if (file.contains(" "))
				{
					file = "\"" + file + "\"";
				}

				String cmd = "import delimited " + file;

				// Checked again here because the editable encoding box may hold text that no
				// charset supports, and the preview only clears itself in that case.
				String encoding = getSelectedEncoding();
				if(!checkEncoding(encoding)) {
					String msg = Resource.getMsgFormat(
							Resource.getUIEX("MSGBOX_CONTROL_IS_INVALID"),
							new String[] {Resource.fixLabel(lblEncoding.getText())});

					JOptionPane.showMessageDialog(stFrame,
							msg,
							"Stata",
							Utils.JOptionErrorType());

					e.bAbort = true;
					return;
				}

				//Check for data in memory
				if (Data.getVarCount() > 0)
				{
					int res = JOptionPane.showOptionDialog(stFrame,
						Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1") + "\n\n" +
						Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_2"),
						"Stata",
						JOptionPane.YES_NO_OPTION,
						Utils.JOptionWarningType(),
						null,
						null,
						null);

					if (res != JOptionPane.YES_OPTION)
					{
						e.bAbort = true;
						return;
					}

					//ok to replace data in memory
					cmdOptClear += "clear ";
				}

				// Example: cmdOptionString "delimiter(comma) varnames(1) " with data in memory
				// gives import delimited file, delimiter(comma) varnames(1) clear. The options
				// come from the last getOptions call inside updatePreview.
				if (!cmdOptionString.isEmpty() || !cmdOptClear.isEmpty())
				{
					cmd += ", ";
					cmd += cmdOptionString + cmdOptClear;
				}
				e.command = cmd;
				return;
			}
		});

		//cancel button
		try
		{
			// Cancel empties the preview and disposes the frame. The singleton stays set, so init
			// shows this same frame again.
			actionPanel.getCancelButton().addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cleanup();
					stFrame.dispose();
				}
			});
		}
		catch (NullButtonException e)
		{
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)))
			{
				SFIToolkit.errorln(e.getMessage());
			}
		}

		contentPanel.add(actionPanel, "cell 0 16 7 1,growx");

		// The two trailing spaces give the same length as the " *" label used when a range is set.
		final JButton btnRange = new JButton(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+"  ");
		btnRange.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				//center on parent
				if (rangeDlg==null)
				{
					rangeDlg = new StImportDelimitedUI_Range(stFrame);
					rangeDlg.setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));
					UITools.centerOnParent(rangeDlg);
				}

				//set values before showing dialog
				rangeDlg.setRange(r1, r2, c1, c2);

				rangeDlg.setVisible(true);

				//return from ok or cancel
				if (!rangeDlg.isCanceled())
				{
					r1 = rangeDlg.getR1();
					r2 = rangeDlg.getR2();
					c1 = rangeDlg.getC1();
					c2 = rangeDlg.getC2();

					if (r1 == RANGEDEFAULT && r2==RANGEDEFAULT
					&&  c1 == RANGEDEFAULT && c2==RANGEDEFAULT)
					{
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+"  ");
					}
					else
					{
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+" *");
					}
					updatePreview();
				}
			}
		});
		btnRange.setToolTipText(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));
		btnRange.setMargin(new Insets(2,2,2,2));
		contentPanel.add(btnRange, "cell 4 9,growx");

		//set initial values to first item of combo box
		do_cbDelimiterType_actionPerformed(null);
		do_cbFirstRowType_actionPerformed(null);

		stFrame.pack();
		// The minimum size is the packed size, so the frame cannot shrink below its layout.
		stFrame.setMinimumSize(stFrame.getSize());

		UITools.centerOnParent(stFrame);

		lblNote.setText("<html>" + Resource.getUIEX("IMPORT_DELIMITED_LBL_TO_CHANGE_DATA") + "</html>");

		stFrame.setVisible(true);
	}

	//for custom delimiter
	private void checkMultiCharDelimiter()
	{
		// A multi-character delimiter rules out collapsing, so the sequential box is disabled.
		// getOptions checks isEnabled, so a box that is checked but disabled is ignored.
		if (ckDelimiterAsString.isVisible() && ckDelimiterAsString.isSelected())
		{
			ckSeqDelimiter.setEnabled(false);
			return;
		}
		ckSeqDelimiter.setEnabled(true);
	}

	public static String getFileMsg(String fname)
	{
		return Resource.getMsgFormat(Resource.getUIEX("IMPORT_DELIMITED_FILE_MSG1"), new String[] {fname});
	}

	public static String getIOMsg(String fname)
	{
		return String.format("An IOException occurred while processing \"%s\".", fname);
	}

	public static String getTooManyColsMsg()
	{
		return Resource.getUIEX("IMPORT_DELIMITED_TOO_MANY_COLS_MSG");
	}

	public static String getErrGeneralMsg()
	{
		return "An unexpected exception occurred. -set debug on- and try again.  If the problem persists contact tech-support with the debug output.";
	}

    /**
     * getOptions runs before preProcessFile so that the scan uses the chosen delimiter, header row
     * and ranges. reset rewinds the reader before processData reads the rows again. cachedPreInfo
     * is replaced only after processData succeeds, so after an error the renderer keeps the
     * previous types.
     */
    private void updatePreview()
    {
    	CSVReader reader = null;
    	String fname = edFilename.getText();
    	// Without a file nothing happens, and cmdOptionString keeps its earlier value. The command
    	// handler aborts in that case anyway.
    	if (fname.isEmpty())
    	{
    		return;
    	}
    	try
    	{
    		String enc = getSelectedEncoding();
			if(checkEncoding(enc)) {
	    		reader = new CSVReader(fname, enc );

	             getOptions(reader);
	             reader.preProcessFile();
	             reader.reset();
	             processData(reader);

	             // cache preProcessInfo for the renderer and popup menu
	             cachedPreInfo = reader.getPreProcessInfo();
	    	} else {
	    		// An unsupported encoding clears the grid without a message; the command handler
	    		// reports it.
	    		cleanup();
	    	}
    	}
    	catch (FileNotFoundException e)
    	{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
    		JOptionPane.showMessageDialog(stFrame, getFileMsg(fname), "Error", Utils.JOptionErrorType());
    		return;
    	}
    	catch (IOException e)
    	{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
    		JOptionPane.showMessageDialog(stFrame, getIOMsg(fname), "Error", Utils.JOptionErrorType());
    		return;
    	}
    	catch (TooManyColumnsException e)
    	{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
    		JOptionPane.showMessageDialog(stFrame, getTooManyColsMsg(), "Error", Utils.JOptionErrorType());
    		return;
    	}
        catch (BreakException e) {
    	}
		catch (Exception e)
		{
			// The generic dialog appears only when errorDebug returns false.
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
			{
				JOptionPane.showMessageDialog(stFrame, getErrGeneralMsg(), "Error", Utils.JOptionErrorType());
			}
    		return;
		}
    	finally
    	{
    		// The reader is closed on every path that opened one, including the error returns.
    		if(reader != null)
    			reader.close();
    	}
    }

    //For updating grid
    private void processData(CSVReader reader) throws IOException, TooManyColumnsException, BreakException
    {
		String[][] names = reader.getVariableNames();
		// The first row of names supplies the column headers.
		String[] colNames = names[0];

		int cols = Math.max(0,colNames.length);
		int rows = MAXROWSTOPREVIEW;
		int rowCnt = 0;
		//avoid memory issue with fewer rows on large col datasets
		if (cols > 5*1000) {rows = 25;}
		if (cols > 10*1000) {rows = 10;}

		String[][] data;
		long[] rowData;
		try
		{
			data = new String[rows][cols];
			rowData = new long[rows]; //one category
		}
		catch (OutOfMemoryError e)
		{
			String msg = "Not enough memory available to update preview.";
			JOptionPane.showMessageDialog(stFrame, msg, "Out of memory error", Utils.JOptionInfoType());
			data = null;
			rowData = null;
			return;
		}

		// Every cell starts as "" so that unfilled cells are non-null for getColumnClass and the
		// renderer.
		for (int i=0; i<rows; i++) {
		    for (int j=0; j<cols; j++) {
			data[i][j] = "";
		    }
		}


		//no cols, can just set to default
		if (reader.getPreProcessInfo().getColCount() <= 0)
		{
			dataModel.setData(colNames, data);
			dataModel.setMaxLength(rowCnt);
			rowModel.setRowData(rowData);
			rowModel.setMaxLength(rowCnt);

			lblNote.setVisible(false);
			return;
		}

		StringBuffer b = new StringBuffer();
		Tokenizer t = reader.getTokenizer();
		CSVParser parser = reader.getParser();

		int idx = 0; //index
		parser.reset();
		// The first range starts at the custom variable-name row, so the readLine below consumes
		// that names line.
		parser.setVRange(vFirstRowOverride, r2); // send off custom row
		if (reader.getPreProcessInfo().useFirstRowVars)
		{
			//skip the variable names line
			reader.readLine(b);
	        b.setLength(0);
		}

		// Data starts after the names row. A custom row of 3 with no r1 gives max(4, -1) = 4, and
		// with r1 = 10 the preview starts at 10.
		int newR1 = Math.max(vFirstRowOverride + 1, r1);
		parser.setVRange(newR1, r2); // limit to r1

		while (reader.readLine(b))
		{
			int colNum = 0;
			rowCnt++;
			String s = b.toString();

			//Update UI poll C methods
			SFIToolkit.pollstd();

			// The "#" column shows the file line number of each row, which can differ from its
			// position in the grid.
			rowData[idx] = reader.getParser().getCurrentLineNumber();

			t.setString(s);
			while (t.hasMoreTokens())
			{
				String tok = t.nextToken();

				//trim long strings for memory
				final int MAXCHARS = 100;
				// A token longer than 100 characters keeps its first 99 plus "...", so a
				// 150-character token becomes 102 characters.
				if (tok.length() > MAXCHARS)
				{
					tok = tok.substring(0,MAXCHARS-1);
					tok += "...";
				}

				data[idx][colNum] = tok;
				colNum++;
			}
			b.setLength(0); //reset
			idx++;

			//only preview the first rows
			if (rowCnt >= rows ) {break;}
		}

		dataModel.setData(colNames, data);
		dataModel.setMaxLength(rowCnt);
		rowModel.setRowData(rowData);
		rowModel.setMaxLength(rowCnt);

		// The note is shown only when at least one data row was read.
		lblNote.setVisible(rowCnt > 0);
    }

    //when custom delimiter is selected, show options for multi-char delimiter
    @SuppressWarnings("unused")
	protected void do_cbDelimiterType_actionPerformed(ActionEvent e)
    {
    	// Custom shows the text field and the multi-character box. checkMultiCharDelimiter runs in
    	// both branches because the box's visibility decides whether the sequential box is
    	// enabled.
    	String sel = cbDelimiterType.getSelectedItem().toString();
    	if (sel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM")))
    	{
    		edtDelimiterCustom.setVisible(true);
    		ckDelimiterAsString.setVisible(true);
    		checkMultiCharDelimiter();
    	}
    	else
    	{
    		edtDelimiterCustom.setVisible(false);
    		ckDelimiterAsString.setVisible(false);
    		checkMultiCharDelimiter();
    	}
    	updatePreview();
    }

    protected void do_cbFirstRowType_actionPerformed(ActionEvent e)
    {
    	String fRowTSel = cbFirstRow.getSelectedItem().toString();
    	// The spinner is shown only for the custom first-row choice.
    	if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM")))
    	{
    		spCustomFirstRow.setVisible(true);
    	}
    	else
    	{
    		spCustomFirstRow.setVisible(false);
    	}
    	updatePreview();
    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException for a malformed name and
     * IllegalArgumentException for null. Both cases return false, so callers get a plain yes or
     * no.
     */
    private static boolean checkEncoding(String encoding) {
    	try {
    		if(Charset.isSupported(encoding))
    			return true;
    		else
    			return false;
    	} catch(IllegalCharsetNameException e) {
    		return false;
    	} catch (Exception e) {
    		return false;
    	}
    }

	//configure the reader and build the command options from the dialog controls
	private void getOptions(CSVReader reader)
    {
    	String cmdOptDelm = "";
    	String cmdOptVnames = "";
       	String cmdOptBind = "";
       	String cmdOptStrip = "";
       	String cmdOptCase = "";
       	String cmdFloatType = "";
    	String cmdColRange = "";
    	String cmdRowRange = "";
       	String cmdOptEncoding = "";

    	// Collapse counts only while its box is enabled, and multi-character mode only while its
    	// box is visible.
    	boolean isSeqDelm = ckSeqDelimiter.isEnabled() && ckSeqDelimiter.isSelected();
    	boolean isMultiCharDelm = ckDelimiterAsString.isVisible() && ckDelimiterAsString.isSelected();

    	reader.setSkipEmptyLines(true);
        reader.setTreatSequentialDelimitersAsOne(isSeqDelm);

    	reader.setMultiCharDelimiter(isMultiCharDelm);

        // The forced column lists go to the reader as their raw space-separated text.
        reader.setForceStringVars(forceColStringList);
        reader.setForceNumberVars(forceColNumberList);

        //set delimiter
        String delimiterSel = cbDelimiterType.getSelectedItem().toString();
        if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA")))
        {
        	reader.setDelimiters(",");
        	cmdOptDelm = "comma";
        }
        else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB")))
        {
        	reader.setDelimiters("\t");
        	cmdOptDelm = "tab";
        }
        else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE")))
        {
        	reader.setDelimiters(" ");
        	cmdOptDelm = "space";
        }
        else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE")))
        {
        	reader.setDelimiters(" \t");
        	cmdOptDelm = "whitespace";
        }
        else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"))) {
            String s = edtDelimiterCustom.getText();
            // Only the reader sees this replacement; the command option below uses the text
            // exactly as typed.
            s = s.replaceAll("[\\a-z&&[t]]", "\t"); // treat t as a tab
        	reader.setDelimiters(s);

        	//use compound quotes when the delimiter contains a double quote
        	cmdOptDelm = "";
        	// A delimiter containing a double quote needs compound quotes. For example, ; gives
        	// "\";\"" while a"b gives `"a"b"' in the option.
        	if (edtDelimiterCustom.getText().contains("\""))
        	{
        		cmdOptDelm += "`";
        	}
        	cmdOptDelm += "\"";
        	cmdOptDelm += edtDelimiterCustom.getText();
        	cmdOptDelm += "\"";

        	if (edtDelimiterCustom.getText().contains("\""))
        	{
        		cmdOptDelm += "'";
        	}
        }
        else
        {
        	// Auto detection passes an empty delimiter set and adds no delimiter option.
        	reader.setDelimiters("");
        }

        //determine first row
        String fRowTSel = cbFirstRow.getSelectedItem().toString();
        if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO")))
        {
        	// Auto, always and never use reader types 1, 2 and 3 and reset the override to -1.
        	// Custom uses type 2 with the spinner row, so row 3 gives varnames(3).
        	reader.setFirstRowType(1); //auto detect
        	reader.setVarRow(-1);
        	vFirstRowOverride = -1;
        }
        else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS")))
        {
        	reader.setFirstRowType(2); //always
        	reader.setVarRow(-1);
        	vFirstRowOverride = -1;
        	cmdOptVnames = "varnames(1)";
        }
        else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER")))
        {
        	reader.setFirstRowType(3); //never
        	reader.setVarRow(-1);
        	vFirstRowOverride = -1;
        	cmdOptVnames = "varnames(nonames)";
        }
        else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM")))
        {
        	reader.setFirstRowType(2);

        	vFirstRowOverride = (Integer)spCustomFirstRow.getValue();
        	reader.setVarRow(vFirstRowOverride);
        	cmdOptVnames = "varnames(" + vFirstRowOverride +")";
        }
        else
        {
        	reader.setFirstRowType(1);
        }


    	//Quote binding
    	String qBindingSel = cbQuoteBinding.getSelectedItem().toString();
    	// The default choices (loose binding, auto stripping, lower case and default precision)
    	// set reader codes but add no option. Only the other choices add one.
    	if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE")))
    	{
    		reader.setBindType(2);
    	}
    	else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT")))
		{
    		reader.setBindType(1);
    		cmdOptBind = "bindquote(strict)";
		}
    	else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF")))
		{
    		reader.setBindType(0);
    		cmdOptBind = "bindquote(nobind)";
		}
    	else
    	{
    		reader.setBindType(0);
    	}

    	//Quote stripping
    	String qStripSel = cbQuoteStrip.getSelectedItem().toString();
    	if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO")))
    	{
    		reader.setStripQuoteType(0);
    	}
    	else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS")))
		{
    		reader.setStripQuoteType(2);
    		cmdOptStrip = "stripquote(yes)";
		}
    	else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER")))
		{
    		reader.setStripQuoteType(1);
    		cmdOptStrip = "stripquote(no)";
		}
    	else
    	{
    		reader.setStripQuoteType(0);
    	}

    	//Case handling
    	String caseSel = cbVariableCase.getSelectedItem().toString();
    	if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE")))
    	{
    		reader.setCaseType(1);
    		cmdOptCase = "case(preserve)";
    	}
    	else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER")))
		{
    		reader.setCaseType(3);
    		cmdOptCase = "case(upper)";
		}
    	else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER")))
		{
    		reader.setCaseType(2);
		}
    	else
    	{
    		reader.setCaseType(2);
    	}

    	//Float or double
    	String typeSel = cbDataTypes.getSelectedItem().toString();
    	if(typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT")))
    	{
    		cmdFloatType = "asfloat";
    	}
    	else if(typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE")))
    	{
    		cmdFloatType = "asdouble";
    	}

    	//Set encoding
    	String encodeSel = getSelectedEncoding();

    	// Picking UTF-8 adds "encoding(utf8)", while the default charset under either name adds
    	// nothing.
    	if(!(encodeSel.equalsIgnoreCase(defaultCharset) || encodeSel.equalsIgnoreCase(defaultCharsetAlias))) {
			cmdOptEncoding = "encoding(" + encodeSel + ")";
    	}

       	//limit range for reduced preview
    	reader.setHRange(c1, c2);
    	reader.setVRange(Math.max(vFirstRowOverride,r1), r2);
    	reader.setMaxToPreProcess(50);

    	cmdOptionString = "";
    	// Examples: comma with collapse gives delimiter(comma, collapse); custom "::" in
    	// multi-character mode gives delimiter("::", asstring); auto with collapse gives
    	// delimiter("", collapse). Each ends with a space.
    	if (!cmdOptDelm.isEmpty() || isSeqDelm || isMultiCharDelm ) {
			cmdOptionString += "delimiter(";
			if (!cmdOptDelm.isEmpty()) {cmdOptionString += cmdOptDelm;}
			if (isSeqDelm || isMultiCharDelm) {
				if (cmdOptDelm.isEmpty())
				{
					cmdOptionString += "\"\"";
				}
				cmdOptionString += ", ";

			if (isSeqDelm) {cmdOptionString += "collapse";}
			if (isMultiCharDelm) {
				if (isSeqDelm) {cmdOptionString += " ";}
				cmdOptionString += "asstring";
			}
			}
			cmdOptionString += ") ";
		}

    	// r1=5 and r2=20 give rowrange(5:20); only r2=20 gives rowrange(:20); only r1=5 gives
    	// rowrange(5). colrange follows the same pattern.
    	if (r1 != RANGEDEFAULT || r2 != RANGEDEFAULT)
    	{
    		cmdRowRange += "rowrange(";
    		if (r1 != RANGEDEFAULT) {cmdRowRange += r1;}
    		if (r2 != RANGEDEFAULT) {cmdRowRange += ":" + r2;}
    		cmdRowRange += ")";
    	}

    	if (c1 != RANGEDEFAULT || c2 != RANGEDEFAULT)
    	{
    		cmdColRange += "colrange(";
    		if (c1 != RANGEDEFAULT) {cmdColRange += c1;}
    		if (c2 != RANGEDEFAULT) {cmdColRange += ":" + c2;}
    		cmdColRange += ")";
    	}

    	//assemble the command string
    	if (!cmdOptBind.isEmpty())		{cmdOptionString += cmdOptBind + " ";}
    	if (!cmdOptVnames.isEmpty())	{cmdOptionString += cmdOptVnames + " ";}
    	if (!cmdOptStrip.isEmpty())		{cmdOptionString += cmdOptStrip  + " ";}
    	if (!cmdOptCase.isEmpty())		{cmdOptionString += cmdOptCase  + " ";}
    	if (!cmdFloatType.isEmpty())	{cmdOptionString += cmdFloatType  + " ";}
    	if (!cmdOptEncoding.isEmpty())  {cmdOptionString += cmdOptEncoding + " ";}
    	if (!cmdRowRange.isEmpty())		{cmdOptionString += cmdRowRange + " ";}
    	if (!cmdColRange.isEmpty())		{cmdOptionString += cmdColRange + " ";}

    	// trim drops the trailing space, so "2 5 " becomes stringcols(2 5).
    	if (!forceColStringList.isEmpty())	{cmdOptionString += "stringcols(" + forceColStringList.trim() + ") ";}
    	if (!forceColNumberList.isEmpty())	{cmdOptionString += "numericcols(" + forceColNumberList.trim() + ") ";}
    }

	/**
	 * Empties both models. The null row array removes the "#" column, and the note is hidden.
	 */
	private void cleanup()
	{
		dataModel.setData(null, null);
		rowModel.setRowData(null);
		lblNote.setVisible(false);
	}

	/**
	 * The one dialog instance. It is assigned on the event thread, after invokeNewInstance has
	 * returned.
	 */
	private static StImportDelimitedUI singleton = null;

	private static void invokeNewInstance()
	{
	       try
	       {
	    	   	// The platform is checked before anything is queued; on failure the error is
	    	   	// reported and no dialog is built.
	    	   	Utils.checkPlatformSupport();
				EventQueue.invokeLater(new Runnable()
				{
	        		@Override
					public void run()
	        		{
						// The constructor builds and shows the frame, so it runs on the event
						// thread.
						singleton = new StImportDelimitedUI();
	        		}
		       });
	       }
	       catch (PlatformNotSupportedException e)
	       {
				if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
			   {
				   SFIToolkit.error(e.getMessage());
			   }
	       }
	       catch (Exception e)
	       {
				if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
				{
					SFIToolkit.error(e.getMessage());
				}
	       }
	}

	/**
	 * The first call builds the dialog and later calls show the existing frame. It always returns
	 * 0.
	 */
	public static int init(String[] args)
	{
		if (singleton==null)
		{
			invokeNewInstance();
		}
		else
		{
			singleton.stFrame.showFrame();
		}
		return 0;
	}

	/**
	 * Disposes the frame but keeps the singleton, so a later init shows it again.
	 */
	public static int close(String [] args)
	{
		if (singleton!=null)
		{
			singleton.stFrame.dispose();
		}
		return 0;
	}

	/**
	 * A standalone start takes the same path as init's first call.
	 */
	public static void main(String[] args)
	{
		invokeNewInstance();
	}
}
