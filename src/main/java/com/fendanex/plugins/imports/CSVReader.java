package com.fendanex.plugins.imports;

import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads a delimited text file for the import preview. preProcessFile looks at the first rows: it
 * settles the delimiter (an empty one means automatic: tab or comma, whichever the first row has
 * more of), whether the first row (or the custom names row) holds the variable names, the column
 * count, the variable names and each column's type. Then readLine and the tokenizer give the rows.
 */
public class CSVReader
{
	/** The most variables a dataset can hold. */
	public static final int MAXCOLS = 120000;

	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?|\\.[a-z]?");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");

	private final String file;
	private final CSVParser parser;
	private final Tokenizer tokenizer = new Tokenizer();
	private boolean skipEmptyLines = true;
	private boolean sequentialAsOne = false;
	private boolean multiCharDelimiter = false;
	private String forceStringVars = "";
	private String forceNumberVars = "";
	private String delimiters = "";
	private int firstRowType = 1;
	private int varRow = -1;
	private int bindType = 2;
	private int stripQuoteType = 0;
	private int caseType = 2;
	private int c1 = -1, c2 = -1, r1 = -1, r2 = -1;
	private int maxToPreProcess = 50;
	private PreProcessInfo info = new PreProcessInfo(new byte[0]);
	private String[][] names = new String[][] {{}, {}};

	public CSVReader(String file, String charset) throws IOException
	{
		this.file = file;
		parser = new CSVParser(file, charset);
	}

	public void setSkipEmptyLines(boolean skip)
	{
		skipEmptyLines = skip;
	}

	public void setTreatSequentialDelimitersAsOne(boolean one)
	{
		sequentialAsOne = one;
	}

	public void setMultiCharDelimiter(boolean multi)
	{
		multiCharDelimiter = multi;
	}

	/** @param cols 1-based column numbers, each followed by a space */
	public void setForceStringVars(String cols)
	{
		forceStringVars = cols;
	}

	/** @param cols 1-based column numbers, each followed by a space */
	public void setForceNumberVars(String cols)
	{
		forceNumberVars = cols;
	}

	public void setDelimiters(String delimiters)
	{
		this.delimiters = delimiters;
	}

	/** @param type 1 auto, 2 always, 3 never */
	public void setFirstRowType(int type)
	{
		firstRowType = type;
	}

	/** @param row the line holding the variable names, -1 for the first */
	public void setVarRow(int row)
	{
		varRow = row;
	}

	/** @param type 0 quotes do not bind, 1 bind across lines, 2 bind within a line */
	public void setBindType(int type)
	{
		bindType = type;
	}

	/** @param type 0 strip surrounding quotes, 1 keep quotes, 2 strip all quotes */
	public void setStripQuoteType(int type)
	{
		stripQuoteType = type;
	}

	/** @param type 1 preserve, 2 lower, 3 upper */
	public void setCaseType(int type)
	{
		caseType = type;
	}

	public void setHRange(int c1, int c2)
	{
		this.c1 = c1;
		this.c2 = c2;
	}

	public void setVRange(int r1, int r2)
	{
		this.r1 = r1;
		this.r2 = r2;
	}

	public void setMaxToPreProcess(int rows)
	{
		maxToPreProcess = rows;
	}

	/**
	 * @throws EOFException when the file is empty: there is nothing to import
	 */
	public void preProcessFile() throws IOException, TooManyColumnsException
	{
		if (new File(file).length() == 0)
			throw new EOFException(file + " is empty");
		parser.setSkipEmptyLines(skipEmptyLines);
		parser.setBindAcrossLines(bindType == 1);
		parser.reset();

		StringBuffer b = new StringBuffer();
		String namesRecord = null;
		long namesLine = 0;
		if (firstRowType != 3)
		{
			parser.setVRange(varRow, r2);
			if (parser.readRecord(b))
			{
				namesRecord = b.toString();
				namesLine = parser.getCurrentLineNumber();
			}
		}
		List<String> records = new ArrayList<String>();
		parser.setVRange((int)Math.max(namesLine + 1, r1), r2);
		while (records.size() < maxToPreProcess)
		{
			b.setLength(0);
			if (!parser.readRecord(b))
				break;
			records.add(b.toString());
		}

		String delims = delimiters;
		if (delims.isEmpty())
		{
			String sample = namesRecord != null ? namesRecord : (records.isEmpty() ? "" : records.get(0));
			delims = count(sample, '\t') > count(sample, ',') ? "\t" : ",";
		}
		tokenizer.setDelimiters(delims);
		tokenizer.setMultiCharDelimiter(multiCharDelimiter);
		tokenizer.setCollapse(sequentialAsOne);
		tokenizer.setBindQuotes(bindType != 0);
		tokenizer.setStripQuoteType(stripQuoteType);
		tokenizer.setHRange(c1, c2);
		tokenizer.setMaxTokens(0);

		List<String[]> rows = new ArrayList<String[]>();
		for (String record : records)
			rows.add(fields(record));
		String[] nameFields = namesRecord == null ? null : fields(namesRecord);

		boolean useFirstRow = nameFields != null && (firstRowType == 2 || (firstRowType == 1 && looksLikeNames(nameFields, rows)));
		if (nameFields != null && !useFirstRow && namesLine >= r1)
			rows.add(0, nameFields);

		int cols = useFirstRow ? nameFields.length : 0;
		for (String[] row : rows)
			cols = Math.max(cols, row.length);
		if (cols > MAXCOLS)
			throw new TooManyColumnsException(cols + " columns, at most " + MAXCOLS + " can be imported");
		tokenizer.setMaxTokens(cols);

		byte[] types = new byte[cols];
		String[] varNames = new String[cols];
		String[] labels = new String[cols];
		Set<String> used = new HashSet<String>();
		for (int j = 0; j < cols; j++)
		{
			if (isListed(forceStringVars, j + 1))
				types[j] = 3;
			else if (isListed(forceNumberVars, j + 1))
				types[j] = 4;
			else
				types[j] = (byte)(isNumericColumn(rows, j) ? 2 : 1);

			labels[j] = useFirstRow && j < nameFields.length ? nameFields[j] : "";
			String name = labels[j].trim();
			if (caseType == 2)
				name = name.toLowerCase(Locale.ROOT);
			else if (caseType == 3)
				name = name.toUpperCase(Locale.ROOT);
			if (!NAME.matcher(name).matches() || used.contains(name))
			{
				name = "v" + (j + 1);
				for (int k = 1; used.contains(name); k++)
					name = "v" + (j + 1) + "_" + k;
			}
			used.add(name);
			varNames[j] = name;
		}
		info = new PreProcessInfo(types);
		info.useFirstRowVars = useFirstRow;
		names = new String[][] {varNames, labels};
	}

	private String[] fields(String record)
	{
		tokenizer.setString(record);
		String[] f = new String[tokenizer.countTokens()];
		for (int i = 0; i < f.length; i++)
			f[i] = tokenizer.nextToken();
		return f;
	}

	private static int count(String s, char c)
	{
		int n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == c)
				n++;
		}
		return n;
	}

	private static boolean isNumber(String s)
	{
		return NUMBER.matcher(s.trim()).matches();
	}

	private static boolean isNumericColumn(List<String[]> rows, int col)
	{
		for (String[] row : rows)
		{
			if (col < row.length && !row[col].trim().isEmpty() && !isNumber(row[col]))
				return false;
		}
		return true;
	}

	/**
	 * The first row holds names when none of its values is a number and it heads at least one
	 * column whose other values are all numbers.
	 */
	private static boolean looksLikeNames(String[] first, List<String[]> rows)
	{
		boolean headsNumbers = false;
		for (int j = 0; j < first.length; j++)
		{
			if (first[j].trim().isEmpty())
				continue;
			if (isNumber(first[j]))
				return false;
			boolean any = false;
			for (String[] row : rows)
			{
				if (j < row.length && !row[j].trim().isEmpty())
					any = true;
			}
			if (any && isNumericColumn(rows, j))
				headsNumbers = true;
		}
		return headsNumbers;
	}

	private static boolean isListed(String list, int col)
	{
		return (" " + list).contains(" " + col + " ");
	}

	/**
	 * Goes back to the top of the file for the rows.
	 */
	public void reset() throws IOException
	{
		parser.reset();
		parser.setVRange(r1, r2);
	}

	public PreProcessInfo getPreProcessInfo()
	{
		return info;
	}

	/**
	 * @return the variable names, and beside them the text of the names row they came from
	 */
	public String[][] getVariableNames()
	{
		return names;
	}

	public Tokenizer getTokenizer()
	{
		return tokenizer;
	}

	public CSVParser getParser()
	{
		return parser;
	}

	public boolean readLine(StringBuffer b) throws IOException
	{
		return parser.readRecord(b);
	}

	public void close()
	{
		parser.close();
	}
}
