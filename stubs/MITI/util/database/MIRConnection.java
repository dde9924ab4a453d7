/* Replacement for the maker's library class MIRConnection: one JDBC connection of a MIRDataSource. */
package MITI.util.database;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MIRConnection implements AutoCloseable
{
	private final MIRDataSource ds;
	private final Connection connection;

	MIRConnection(MIRDataSource ds, Connection connection)
	{
		this.ds = ds;
		this.connection = connection;
	}

	public MIRDataSource getMIRDataSource()
	{
		return ds;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}

	/** Prepares a statement that returns the named columns of the rows it writes. */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return connection.prepareStatement(sql, columnNames);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return connection.prepareCall(sql);
	}

	Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return connection.createArrayOf(typeName, elements);
	}

	void setAutoCommit(boolean autoCommit) throws SQLException
	{
		connection.setAutoCommit(autoCommit);
	}

	void commit() throws SQLException
	{
		connection.commit();
	}

	void rollback() throws SQLException
	{
		connection.rollback();
	}

	@Override
	public void close() throws SQLException
	{
		connection.close();
	}
}
