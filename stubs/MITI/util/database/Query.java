/* Replacement for the maker's library class Query: a SELECT whose rows, read as getRowDefinition says, processRow turns into the results. */
package MITI.util.database;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class Query<T> extends DbStatement
{
	/** The values processRow returned, null ones left out. */
	protected List<T> results = new ArrayList<>();

	protected abstract RowDef getRowDefinition();

	/** @return the result of the row, or null to keep none. */
	protected abstract T processRow(Row row) throws SQLException;

	/** @return how many results the statement gave. */
	protected int getNumResults()
	{
		return results.size();
	}

	@Override
	void run() throws SQLException
	{
		clear();
		results = new ArrayList<>();
		buildSql();
		stmt = db.prepareStatement(getSql());
		bind();
		rs = stmt.executeQuery();
		processResults();
	}

	/** Hands each row of the result set rs to processRow. */
	protected void processResults() throws SQLException
	{
		RowDef def = getRowDefinition();
		while (rs.next())
		{
			T value = processRow(def.read(rs));
			if (value != null)
				results.add(value);
		}
	}
}
