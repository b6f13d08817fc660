package com.fendanex.plugins.imports;

/**
 * What pre-processing found out about a file: whether the first row holds the variable names,
 * and the column count and target type of each column: 1 string, 2 numeric, 3 forced string,
 * 4 forced numeric.
 */
public class PreProcessInfo
{
	public boolean useFirstRowVars = false;
	private final byte[] types;

	PreProcessInfo(byte[] types)
	{
		this.types = types;
	}

	public int getColCount()
	{
		return types.length;
	}

	public byte getTargetTypeAt(int col) throws TooManyColumnsException
	{
		if (col < 0 || col >= types.length)
			throw new TooManyColumnsException("column " + (col + 1) + " is beyond the " + types.length + " columns read");
		return types[col];
	}
}
