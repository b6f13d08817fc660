/*
 * Stand-in for the host's file chooser (the statistics program's own, not shipped with the plug-ins): it opens
 * the host's native file dialog through UITools.stFileDialog.
 */
package com.fendanex.ui;

import com.fendanex.plugins.ui.StFrame;

import java.io.File;

/**
 * Picks files through the host's own file dialog (UITools.stFileDialog). Filters are passed on as
 * "description|patterns" pairs joined by "|", the patterns separated by ";".
 */
public class StFileChooser
{
	private final StFrame parent;
	private final StringBuilder filter = new StringBuilder();
	private String[] files = null;

	public StFileChooser(StFrame parent)
	{
		this.parent = parent;
	}

	public void addFilter(String description, String patterns)
	{
		if (filter.length() > 0)
			filter.append('|');
		filter.append(description).append('|').append(patterns);
	}

	public void showOpenDialog()
	{
		files = UITools.stFileDialog(parent == null ? "" : parent.getTitle(), "", filter.toString(), "", false, false);
	}

	public boolean hasFiles()
	{
		return files != null && files.length > 0 && files[0] != null && !files[0].isEmpty();
	}

	public File getSelectedFile()
	{
		return hasFiles() ? new File(files[0]) : null;
	}
}
