/* Replacement for the maker's library class Update: an INSERT, UPDATE or DELETE; one that defines a row returns the named columns of the rows it wrote (e.g. generated ids) to processRow. */
package MITI.util.database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class Update extends DbStatement
{
	/** The values processRow returned for the written rows, null ones left out. */
	protected List<Integer> results = new ArrayList<>();
	private int count;

	/** @return the columns, by name, to return from the written rows; null for none. */
	protected RowDef getRowDefinition()
	{
		return null;
	}

	/** @return the result of a written row, or null to keep none. */
	protected Integer processRow(Row row) throws SQLException
	{
		return null;
	}

	/** @return the number of rows the last run wrote. */
	public int getCount()
	{
		return count;
	}

	@Override
	void run() throws SQLException
	{
		clear();
		results = new ArrayList<>();
		buildSql();
		update();
	}

	/** Runs the built SQL, reads the returned rows and returns the number of rows written. */
	int update() throws SQLException
	{
		RowDef def = getRowDefinition();
		stmt = def == null ? db.prepareStatement(getSql()) : db.prepareStatement(getSql(), def.getColumnNames());
		bind();
		count = stmt.executeUpdate();
		if (def != null)
		{
			rs = stmt.getGeneratedKeys();
			while (rs.next())
			{
				Integer value = processRow(def.read(rs));
				if (value != null)
					results.add(value);
			}
		}
		return count;
	}
}
