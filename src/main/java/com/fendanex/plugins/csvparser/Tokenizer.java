package com.fendanex.plugins.csvparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a record into its fields. Each character of the delimiter string is a delimiter, or, as a
 * multi-character delimiter, the whole string is one. Sequential delimiters can count as one.
 * While quotes bind, delimiters inside double quotes do not split. Quote stripping: 0 removes the
 * quotes around a field (and undoubles "" inside), 1 keeps them, 2 removes every double quote.
 * Only the fields from column c1 to c2 (1-based, -1 for no bound) are given, at most maxTokens
 * (0 for no limit).
 */
public class Tokenizer
{
	private String delimiters = ",";
	private boolean multiCharDelimiter = false;
	private boolean collapse = false;
	private boolean bindQuotes = true;
	private int stripQuoteType = 0;
	private int c1 = -1;
	private int c2 = -1;
	private int maxTokens = 0;
	private List<String> tokens = new ArrayList<String>();
	private int next = 0;

	public void setDelimiters(String delimiters)
	{
		this.delimiters = delimiters;
	}

	public void setMultiCharDelimiter(boolean multi)
	{
		multiCharDelimiter = multi;
	}

	public void setCollapse(boolean collapse)
	{
		this.collapse = collapse;
	}

	public void setBindQuotes(boolean bind)
	{
		bindQuotes = bind;
	}

	public void setStripQuoteType(int type)
	{
		stripQuoteType = type;
	}

	public void setHRange(int c1, int c2)
	{
		this.c1 = c1;
		this.c2 = c2;
	}

	public void setMaxTokens(int max)
	{
		maxTokens = max;
	}

	public void setString(String s)
	{
		List<String> fields = split(s);
		int from = c1 > 0 ? c1 - 1 : 0;
		int to = c2 > 0 ? Math.min(c2, fields.size()) : fields.size();
		if (maxTokens > 0)
			to = Math.min(to, from + maxTokens);
		tokens = new ArrayList<String>();
		for (int i = from; i < to; i++)
			tokens.add(strip(fields.get(i)));
		next = 0;
	}

	public boolean hasMoreTokens()
	{
		return next < tokens.size();
	}

	public String nextToken()
	{
		return tokens.get(next++);
	}

	public int countTokens()
	{
		return tokens.size();
	}

	private int delimiterAt(String s, int pos)
	{
		if (delimiters.isEmpty())
			return 0;
		if (multiCharDelimiter)
			return s.startsWith(delimiters, pos) ? delimiters.length() : 0;
		return delimiters.indexOf(s.charAt(pos)) >= 0 ? 1 : 0;
	}

	private List<String> split(String s)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		int pos = 0;
		while (pos < s.length())
		{
			char c = s.charAt(pos);
			int len = inQuotes ? 0 : delimiterAt(s, pos);
			if (len > 0)
			{
				fields.add(field.toString());
				field.setLength(0);
				pos += len;
				while (collapse && pos < s.length() && (len = delimiterAt(s, pos)) > 0)
					pos += len;
				continue;
			}
			if (c == '"' && bindQuotes)
				inQuotes = !inQuotes;
			field.append(c);
			pos++;
		}
		fields.add(field.toString());
		return fields;
	}

	private String strip(String field)
	{
		if (stripQuoteType == 2)
			return field.replace("\"", "");
		if (stripQuoteType == 0 && field.length() >= 2 && field.startsWith("\"") && field.endsWith("\""))
			return field.substring(1, field.length() - 1).replace("\"\"", "\"");
		return field;
	}
}
