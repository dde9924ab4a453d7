/* Replacement for the maker's library class RowDef: the columns of a result row. */
package MITI.util.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RowDef
{
	private final List<ColumnDef> columns;

	public RowDef(ColumnDef... columns)
	{
		this.columns = new ArrayList<>(Arrays.asList(columns));
	}

	public List<ColumnDef> getColumnDefinitions()
	{
		return columns;
	}

	public void addColumn(ColumnDef column)
	{
		columns.add(column);
	}

	/** The names of the columns, in order. */
	String[] getColumnNames()
	{
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = columns.get(i).getName();
		return names;
	}

	/** Reads the current row of the result set. */
	Row read(ResultSet rs) throws SQLException
	{
		Object[] values = new Object[columns.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = columns.get(i).read(rs, i + 1);
		return new Row(values);
	}
}
