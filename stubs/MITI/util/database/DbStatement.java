/* Replacement for the maker's library: the base of its statements (Query, Update, Call), which build their SQL and parameters in buildSql and run through JDBC on a MIRConnection; the SQL helpers give PostgreSQL's forms (and Oracle's and SQL Server's where the statements ask per database). */
package MITI.util.database;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.types.ObjIdRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.postgresql.util.PGobject;

public abstract class DbStatement
{
	/** The connection the statement runs on. */
	protected MIRConnection db;
	protected PreparedStatement stmt;
	protected ResultSet rs;
	private String sql;
	private final List<Parameter> parameters = new ArrayList<>();
	private final List<InputStream> streams = new ArrayList<>();

	/** Sets the SQL and its parameters, with setSql and the set methods, in any order. */
	protected abstract void buildSql() throws SQLException;

	/** Runs the whole statement on the connection. */
	abstract void run() throws SQLException;

	final void execute(MIRConnection db) throws SQLException
	{
		this.db = db;
		try
		{
			run();
		}
		finally
		{
			close();
		}
	}

	/** Forgets the SQL and parameters of a previous build. */
	final void clear()
	{
		close();
		sql = null;
		parameters.clear();
	}

	final String getSql()
	{
		return sql;
	}

	final List<Parameter> getParameters()
	{
		return parameters;
	}

	/** Binds the parameters to the prepared statement stmt. */
	final void bind() throws SQLException
	{
		for (Parameter p : parameters)
			p.bind(stmt);
	}

	private void close()
	{
		DbUtil.close(rs);
		DbUtil.close(stmt);
		for (InputStream in : streams)
			DbUtil.close(in);
		rs = null;
		stmt = null;
		streams.clear();
	}

	private MIRDataSource.DatabaseType getDatabaseType()
	{
		return db.getMIRDataSource().getDatabaseType();
	}

	protected void setSql(String sql)
	{
		this.sql = sql;
	}

	private void add(int sqlType, Parameter.Binder binder)
	{
		parameters.add(new Parameter(parameters.size() + 1, sqlType, binder));
	}

	/** Adds an output parameter at the next position, of the java.sql.Types code and value class. */
	protected Parameter createOutputParameter(int sqlType, Class<?> type)
	{
		Parameter p = new Parameter(parameters.size() + 1, sqlType, type);
		parameters.add(p);
		return p;
	}

	protected void setInt(int value)
	{
		add(Types.INTEGER, (s, i) -> s.setInt(i, value));
	}

	protected void setString(String value)
	{
		add(Types.VARCHAR, (s, i) -> s.setString(i, value));
	}

	protected void setBytes(byte[] value)
	{
		add(Types.VARBINARY, (s, i) -> s.setBytes(i, value));
	}

	/** Binds a time given in milliseconds. */
	protected void setTimestamp(long time)
	{
		add(Types.TIMESTAMP, (s, i) -> s.setTimestamp(i, new Timestamp(time)));
	}

	/** Binds NULL of the java.sql.Types code. */
	protected void setNullValue(int sqlType)
	{
		add(sqlType, (s, i) -> s.setNull(i, sqlType));
	}

	/** Binds the bytes of the file. */
	protected void setFile(File file)
	{
		add(Types.LONGVARBINARY, (s, i) -> {
			try
			{
				InputStream in = new FileInputStream(file);
				streams.add(in);
				s.setBinaryStream(i, in, file.length());
			}
			catch (IOException e)
			{
				throw new SQLException("Cannot read " + file + ": " + e.getMessage(), e);
			}
		});
	}

	/** Binds an object id as one record of the database type repo.objid. */
	protected void setObjIdRecord(ObjectIdentifier id)
	{
		add(Types.OTHER, (s, i) -> s.setObject(i, record(ObjIdRecord.TYPE_NAME, id == null ? null : ObjIdRecord.toSql(id))));
	}

	/** Binds object ids as one array of repo.objid records. */
	protected void setObjIdTable(Collection<ObjectIdentifier> ids)
	{
		String value = null;
		if (ids != null)
		{
			StringBuilder b = new StringBuilder("{");
			for (ObjectIdentifier id : ids)
				b.append(b.length() > 1 ? "," : "").append('"').append(ObjIdRecord.toSql(id)).append('"');
			value = b.append('}').toString();
		}
		String text = value;
		add(Types.ARRAY, (s, i) -> s.setObject(i, record(ObjIdRecord.TYPE_NAME + "[]", text)));
	}

	/** Binds numbers as one integer array. */
	protected void setNumberTable(Collection<Integer> numbers)
	{
		Integer[] values = numbers == null ? null : numbers.toArray(new Integer[numbers.size()]);
		add(Types.ARRAY, (s, i) -> {
			if (values == null)
				s.setNull(i, Types.ARRAY);
			else
				s.setArray(i, db.createArrayOf("integer", values));
		});
	}

	private static PGobject record(String type, String value) throws SQLException
	{
		PGobject o = new PGobject();
		o.setType(type);
		o.setValue(value);
		return o;
	}

	/** @return the FROM clause a SELECT without table needs: FROM DUAL on Oracle. */
	protected String getFromDual()
	{
		return getDatabaseType() == MIRDataSource.DatabaseType.ORACLE ? " FROM DUAL" : "";
	}

	/** @return the keyword, with its trailing space, that a recursive WITH needs. */
	protected String getRecursiveKeyword()
	{
		return getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL ? "RECURSIVE " : "";
	}

	/** @return the hint, between INNER and JOIN, for a nested loop join. */
	protected String getLoopJoinHint()
	{
		return getDatabaseType() == MIRDataSource.DatabaseType.SQLSERVER ? "LOOP" : "";
	}

	/** @return what ends a MERGE statement. */
	protected String getMergeTerminator()
	{
		return getDatabaseType() == MIRDataSource.DatabaseType.SQLSERVER ? ";" : "";
	}

	/** @return the MERGE clauses that update matched rows, and delete the matched rows that meet the condition. */
	protected String getMergeDelete(String matchedUpdate, String deleteCondition)
	{
		if (getDatabaseType() == MIRDataSource.DatabaseType.ORACLE)
			return matchedUpdate + " DELETE WHERE " + deleteCondition;
		return "WHEN MATCHED AND " + deleteCondition + " THEN DELETE " + matchedUpdate;
	}

	/** @return whether the recursive part of a WITH may hold an outer join. */
	protected boolean supportsCteOuterJoin()
	{
		return getDatabaseType() == MIRDataSource.DatabaseType.POSTGRESQL;
	}

	/**
	 * @return the object ids as a parenthesized query of the columns model_id and object_id: the
	 *         body of a WITH entry for an empty alias, else a FROM item with the alias.
	 */
	protected String objIdTable(String alias, ObjectIdentifier[] ids)
	{
		return objIdTable(alias, Arrays.asList(ids));
	}

	/** @see #objIdTable(String, ObjectIdentifier[]) */
	protected String objIdTable(String alias, Collection<ObjectIdentifier> ids)
	{
		StringBuilder models = new StringBuilder();
		StringBuilder objects = new StringBuilder();
		for (ObjectIdentifier id : ids)
		{
			models.append(models.length() > 0 ? "," : "").append(id.getModelId());
			objects.append(objects.length() > 0 ? "," : "").append(id.getObjectId());
		}
		return "(SELECT * FROM unnest(ARRAY[" + models + "]::integer[], ARRAY[" + objects + "]::integer[]) AS t(model_id, object_id))" + (alias.isEmpty() ? "" : " " + alias);
	}

	/** @return the ids as a parenthesized query of the column id, a FROM item with the alias. */
	protected String idTable(String alias, Collection<Integer> ids)
	{
		return "(SELECT * FROM unnest(ARRAY[" + join(ids) + "]::integer[]) AS t(id)) " + alias;
	}

	/** @return the condition that the column is one of the values; false for none. */
	protected String inList(String column, Collection<Integer> values)
	{
		if (values == null || values.isEmpty())
			return "1=0";
		return column + " IN (" + join(values) + ")";
	}

	/** @return the condition that the column is one of the values; false for none. */
	protected String inList(String column, int[] values)
	{
		List<Integer> list = new ArrayList<>();
		if (values != null)
			for (int v : values)
				list.add(v);
		return inList(column, list);
	}

	/** @return the values as a comma-separated list, for an IN clause. */
	protected String toList(short[] values)
	{
		StringBuilder b = new StringBuilder();
		for (short v : values)
			b.append(b.length() > 0 ? "," : "").append(v);
		return b.toString();
	}

	/** @return the text column as a character value of at most the length (a CLOB's first characters on Oracle), e.g. to sort on. */
	protected String clobToString(String column, int length)
	{
		if (getDatabaseType() == MIRDataSource.DatabaseType.ORACLE)
			return "DBMS_LOB.SUBSTR(" + column + ", " + length + ", 1)";
		return "SUBSTR(" + column + ", 1, " + length + ")";
	}

	/** @return the condition that the column equals the value, bound as a parameter; with ignoreCase, in any case. */
	protected String match(String column, String value, boolean ignoreCase)
	{
		setString(value);
		return ignoreCase ? "LOWER(" + column + ")=LOWER(?)" : column + "=?";
	}

	private static String join(Collection<Integer> values)
	{
		StringBuilder b = new StringBuilder();
		for (Integer v : values)
			b.append(b.length() > 0 ? "," : "").append(v.intValue());
		return b.toString();
	}
}
