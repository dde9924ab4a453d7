/* Replacement for the maker's library class Call: calls a database routine, by a JDBC call escape or a SELECT, and collects its output parameters. */
package MITI.util.database;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Call extends DbStatement
{
	/** The values of the output parameters (the elements of an array one); null when there are none. */
	protected List<Object> results;

	@Override
	void run() throws SQLException
	{
		clear();
		results = null;
		buildSql();
		stmt = db.prepareCall(getSql());
		bind();
		stmt.execute();
		processResults();
	}

	protected void processResults() throws SQLException
	{
		for (Parameter p : getParameters())
		{
			if (p.isOutput())
			{
				if (results == null)
					results = new ArrayList<>();
				Object value = p.getValue((CallableStatement) stmt);
				if (value instanceof Object[])
					results.addAll(Arrays.asList((Object[]) value));
				else
					results.add(value);
			}
		}
	}
}
