package com.fendanex.plugins.csvparser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the records of a delimited text file one at a time. A record is one line, or, when quotes
 * bind across lines, as many lines as it takes to close an open double quote. Records are numbered
 * by the file line they start on (from 1); a vertical range keeps only those from first to last
 * (-1 or 0: no bound), and empty lines can be skipped. Lines already read are not read again until
 * reset.
 */
public class CSVParser
{
	private final String file;
	private final String charset;
	private BufferedReader in;
	private long lineNumber = 0;
	private long currentLineNumber = 0;
	private int first = -1;
	private int last = -1;
	private boolean skipEmptyLines = true;
	private boolean bindAcrossLines = false;

	public CSVParser(String file, String charset) throws IOException
	{
		this.file = file;
		this.charset = charset;
		open();
	}

	private void open() throws IOException
	{
		in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
		lineNumber = 0;
		currentLineNumber = 0;
	}

	/**
	 * Starts again at the top of the file.
	 */
	public void reset() throws IOException
	{
		close();
		open();
	}

	public void setVRange(int first, int last)
	{
		this.first = first;
		this.last = last;
	}

	public void setSkipEmptyLines(boolean skip)
	{
		skipEmptyLines = skip;
	}

	public void setBindAcrossLines(boolean bind)
	{
		bindAcrossLines = bind;
	}

	/**
	 * The line the last record read starts on.
	 */
	public long getCurrentLineNumber()
	{
		return currentLineNumber;
	}

	/**
	 * Appends the next record within range to b.
	 * @return false at the end of the file or of the range
	 */
	public boolean readRecord(StringBuffer b) throws IOException
	{
		while (true)
		{
			String line = in.readLine();
			if (line == null)
				return false;
			lineNumber++;
			long start = lineNumber;
			if (start == 1 && line.startsWith("\uFEFF"))
				line = line.substring(1);
			StringBuilder record = new StringBuilder(line);
			while (bindAcrossLines && openQuote(record))
			{
				String next = in.readLine();
				if (next == null)
					break;
				lineNumber++;
				record.append('\n').append(next);
			}
			if (last > 0 && start > last)
				return false;
			if (first > 0 && start < first)
				continue;
			if (skipEmptyLines && record.length() == 0)
				continue;
			currentLineNumber = start;
			b.append(record);
			return true;
		}
	}

	private static boolean openQuote(CharSequence s)
	{
		int quotes = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '"')
				quotes++;
		}
		return quotes % 2 == 1;
	}

	public void close()
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException e)
		{
			// nothing is left to read
		}
		in = null;
	}
}
