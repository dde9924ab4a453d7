/* Replacement for the maker's library class Insert: an INSERT that may skip rows whose key is already there. */
package MITI.util.database;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class Insert extends Update
{
	private final boolean ignoreDuplicates;

	/** @param ignoreDuplicates true to insert nothing, without error, where the row's key already exists */
	protected Insert(boolean ignoreDuplicates)
	{
		this.ignoreDuplicates = ignoreDuplicates;
	}

	@Override
	void run() throws SQLException
	{
		clear();
		results = new ArrayList<>();
		buildSql();
		if (ignoreDuplicates)
			setSql(getSql() + " ON CONFLICT DO NOTHING");
		update();
	}
}
