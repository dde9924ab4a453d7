/* Replacement for the maker's library class Upsert: updates a row, and inserts it when no row was updated. */
package MITI.util.database;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class Upsert extends Update
{
	public abstract void buildUpdateSql() throws SQLException;

	public abstract void buildInsertSql() throws SQLException;

	@Override
	protected final void buildSql() throws SQLException
	{
		buildUpdateSql();
	}

	@Override
	void run() throws SQLException
	{
		clear();
		results = new ArrayList<>();
		buildUpdateSql();
		if (update() == 0)
		{
			clear();
			buildInsertSql();
			update();
		}
	}
}
