package com.fendanex.plugins.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendanex.Resource;
import com.fendanex.host.Host;
import com.fendanex.plugins.ui.StFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The delimited-import dialog as the host opens it (init), with the host stand-in's library
 * loaded: files are chosen through the host's file dialog, the preview is read from the dialog's
 * table, and OK's command from what the host was shown. Needs a display (.ci/run uses xvfb-run).
 */
public class StImportDelimitedUITest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private StFrame frame;

	@BeforeClass
	public static void loadHost()
	{
		assertFalse("the dialog tests need a display: run them under xvfb-run", GraphicsEnvironment.isHeadless());
		System.load(new File("target/host/libfendanexhost.so").getAbsolutePath());
	}

	@Before
	public void open() throws Exception
	{
		Host.reset();
		Host.setShow(false, false);
		dir = tmp.newFolder("my data");
		StImportDelimitedUI.init(new String[0]);
		frame = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof StFrame && f.isShowing())
					return (StFrame)f;
			return null;
		});
	}

	@After
	public void close() throws Exception
	{
		StImportDelimitedUI.close(new String[0]);
		onEdt(() -> null);
	}

	@Test
	public void previewFollowsOptionsAndOkHandsOnCommand() throws Exception
	{
		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"));
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_AUTO"));
		File csv = write("comma.csv", "name,age,score\nalice,30,\"1,5\"\nbob,41,2.25\n");
		choose(csv);
		assertEquals("[name, age, score] [alice, 30, 1,5] [bob, 41, 2.25]", preview());

		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"));
		assertEquals("[v1, v2, v3] [name, age, score] [alice, 30, 1,5] [bob, 41, 2.25]", preview());

		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"));
		assertEquals("[v1] [name,age,score] [alice,30,\"1,5\"] [bob,41,2.25]", preview());

		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"));
		click(Resource.getUIEX("BTN_OK"));
		assertEquals(". import delimited \"" + csv.getPath() + "\", delimiter(comma) varnames(nonames) \n", Host.output());
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void customDelimiterSplitsSemicolonFile() throws Exception
	{
		File csv = write("semi.csv", "city;pop\nBern;134000\nBasel;173000\n");
		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"));
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_AUTO"));
		choose(csv);
		assertEquals("[v1] [city;pop] [Bern;134000] [Basel;173000]", preview());

		onEdt(() -> {
			JTextField custom = null;
			for (JTextField f : all(frame, JTextField.class))
				if (f.isEditable() && !(f.getParent() instanceof JComboBox) && !f.isVisible())
					custom = f;
			custom.setText(";");
			return null;
		});
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"));
		assertEquals("[city, pop] [Bern, 134000] [Basel, 173000]", preview());

		// data in memory: OK asks first, and Yes adds clear
		Host.setVarCount(2);
		SwingUtilities.invokeLater(() -> button(Resource.getUIEX("BTN_OK")).doClick());
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith(Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1")));
		onEdt(() -> null);
		assertEquals(". import delimited \"" + csv.getPath() + "\", delimiter(\";\") clear \n", Host.output());
	}

	@Test
	public void forcedColumnTypesKeepTheirNumbers() throws Exception
	{
		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"));
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"));
		choose(write("wide.csv", "a,b,c,d,e,f,g,h,i,j,k\nx,2,3,4,5,6,7,8,9,10,11\n"));
		forceColumn(10, "IMPORT_DELIMITED_POPUP_SEL_FORCE_STRING");
		forceColumn(0, "IMPORT_DELIMITED_POPUP_SEL_FORCE_NUMERIC");
		click(Resource.getUIEX("BTN_OK"));
		assertTrue(Host.output(), Host.output().endsWith(" stringcols(11) numericcols(1) \n"));
	}

	@Test
	public void aFallbackNameSkipsANameTheHeaderTook() throws Exception
	{
		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"));
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"));
		choose(write("taken.csv", "v2,\n1,2\n"));
		assertEquals("[v2, v2_1] [1, 2]", preview());
	}

	@Test
	public void latin9ShowsItsEuroSign() throws Exception
	{
		select(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"));
		select(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"));
		select(Resource.getUIEX("ENCODING_WESTERN_ISO_LATIN_9"));
		try
		{
			choose(write("euro.csv", "price\n\u00a45\n"));
			assertEquals("[price] [\u20ac5]", preview());
			click(Resource.getUIEX("BTN_OK"));
			assertTrue(Host.output(), Host.output().endsWith(" encoding(iso-8859-15) \n"));
		}
		finally
		{
			select(Resource.getUIEX("ENCODING_WESTERN_ISO_LATIN_1")); // the dialog keeps its choices
		}
	}

	/** Selects a preview column and picks an item of its right-click menu. */
	private void forceColumn(int col, String item) throws Exception
	{
		onEdt(() -> {
			JTable t = (JTable)all(frame, JScrollPane.class).get(0).getViewport().getView();
			t.setColumnSelectionInterval(col, col);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows())
				for (JMenuItem m : all(w, JMenuItem.class))
					if (m.isShowing() && m.getText().equals(Resource.getMenu(item)))
					{
						m.doClick();
						return null;
					}
			throw new AssertionError("no menu item " + item);
		});
	}

	@Test
	public void noFileAndEmptyFileGiveTheDialogsMessages() throws Exception
	{
		SwingUtilities.invokeLater(() -> button(Resource.getUIEX("BTN_OK")).doClick());
		assertEquals("\"File to import\" must be filled in.", answer(JOptionPane.OK_OPTION));
		assertTrue(frame.isShowing());

		File empty = write("empty.csv", "");
		SwingUtilities.invokeLater(() -> button(Resource.getUIEX("BTN_BROWSE")).doClick());
		approve(empty);
		assertEquals(StImportDelimitedUI.getIOMsg(empty.getPath()), answer(JOptionPane.OK_OPTION));
		assertEquals("", preview());
		assertEquals("", Host.output());
	}

	private File write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Browse, then pick the file in the host's file dialog. */
	private void choose(File f) throws Exception
	{
		SwingUtilities.invokeLater(() -> button(Resource.getUIEX("BTN_BROWSE")).doClick());
		approve(f);
		onEdt(() -> null);
	}

	private void approve(File f) throws Exception
	{
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !all(w, JFileChooser.class).isEmpty())
					return all(w, JFileChooser.class).get(0);
			return null;
		});
		onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
			return null;
		});
	}

	/** Answers the message box that is showing and returns its text. */
	private String answer(int option) throws Exception
	{
		JOptionPane pane = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !all(w, JOptionPane.class).isEmpty())
					return all(w, JOptionPane.class).get(0);
			return null;
		});
		return onEdt(() -> {
			String msg = String.valueOf(pane.getMessage());
			pane.setValue(option);
			return msg;
		});
	}

	/** Picks the choice with this label in the combo box that offers it. */
	private void select(String label) throws Exception
	{
		onEdt(() -> {
			for (JComboBox<?> cb : all(frame, JComboBox.class))
				for (int i = 0; i < cb.getItemCount(); i++)
					if (label.equals(cb.getItemAt(i)))
					{
						cb.setSelectedIndex(i);
						return null;
					}
			throw new AssertionError("no choice " + label);
		});
	}

	private void click(String label) throws Exception
	{
		onEdt(() -> {
			button(label).doClick();
			return null;
		});
	}

	private AbstractButton button(String label)
	{
		for (AbstractButton b : all(frame, AbstractButton.class))
			if (label.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + label);
	}

	/** The preview: the column names, then each row shown, each in brackets. */
	private String preview() throws Exception
	{
		return onEdt(() -> {
			JTable t = (JTable)all(frame, JScrollPane.class).get(0).getViewport().getView();
			StringBuilder sb = new StringBuilder();
			for (int r = -1; r < t.getRowCount(); r++)
			{
				sb.append(r < 0 ? "[" : " [");
				for (int c = 0; c < t.getColumnCount(); c++)
					sb.append(c > 0 ? ", " : "").append(r < 0 ? t.getColumnName(c) : t.getValueAt(r, c));
				sb.append("]");
			}
			return t.getColumnCount() == 0 ? "" : sb.toString();
		});
	}

	private static <T> java.util.List<T> all(Container c, Class<T> type)
	{
		java.util.List<T> found = new java.util.ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container)child, type));
		}
		return found;
	}

	private static <T> T onEdt(Callable<T> job) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(job.call());
			}
			catch (Exception e)
			{
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	private static <T> T waitFor(Callable<T> probe) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T found = onEdt(probe);
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		T found = onEdt(probe);
		assertNotNull("timed out", found);
		return found;
	}
}
