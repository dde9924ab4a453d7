/* Replacement for the maker's library class Row: the values of one result row, read as its RowDef says; columns count from 0. */
package MITI.util.database;

import java.io.File;

public class Row
{
	private final Object[] values;

	Row(Object[] values)
	{
		this.values = values;
	}

	public boolean isNullValue(int column)
	{
		return values[column] == null;
	}

	/** @return the value, 0 for NULL. */
	public int getInt(int column)
	{
		return values[column] == null ? 0 : (Integer) values[column];
	}

	public String getString(int column)
	{
		return (String) values[column];
	}

	public byte[] getBytes(int column)
	{
		return (byte[]) values[column];
	}

	/** @return the time in milliseconds, 0 for NULL. */
	public long getDate(int column)
	{
		return values[column] == null ? 0 : (Long) values[column];
	}

	/** @return a temporary file holding the column's bytes, null for NULL. */
	public File getFile(int column)
	{
		return (File) values[column];
	}

	public Object[] getArray(int column)
	{
		return (Object[]) values[column];
	}
}
