/* Replacement for the maker's library class ColumnDef: the kind (and name) of one result column, which reads its value from a result set. */
package MITI.util.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ColumnDef
{
	public enum ColumnType
	{
		INT, STRING, BYTES, DATE, FILE, ARRAY
	}

	public static final ColumnDef INT = new ColumnDef(null, ColumnType.INT);
	public static final ColumnDef STRING = new ColumnDef(null, ColumnType.STRING);
	public static final ColumnDef BYTES = new ColumnDef(null, ColumnType.BYTES);
	public static final ColumnDef DATE = new ColumnDef(null, ColumnType.DATE);
	public static final ColumnDef FILE = new ColumnDef(null, ColumnType.FILE);

	public static ColumnDef INT(String name)
	{
		return new ColumnDef(name, ColumnType.INT);
	}

	public static ColumnDef STRING(String name)
	{
		return new ColumnDef(name, ColumnType.STRING);
	}

	public static ColumnDef DATE(String name)
	{
		return new ColumnDef(name, ColumnType.DATE);
	}

	public static ColumnDef ARRAY(String name)
	{
		return new ColumnDef(name, ColumnType.ARRAY);
	}

	private final String name;
	private final ColumnType type;

	private ColumnDef(String name, ColumnType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public ColumnType getType()
	{
		return type;
	}

	/** @return the java.sql.Types code of the column's values. */
	public int getSqlType()
	{
		switch (type)
		{
		case INT:
			return Types.INTEGER;
		case STRING:
			return Types.VARCHAR;
		case BYTES:
			return Types.VARBINARY;
		case DATE:
			return Types.TIMESTAMP;
		case FILE:
			return Types.LONGVARBINARY;
		default:
			return Types.ARRAY;
		}
	}

	/**
	 * Reads the value of the column (1-based) of the current row: an Integer, String, byte[], Long
	 * (milliseconds), File (a temporary file holding the bytes) or Object[], null for SQL NULL.
	 */
	Object read(ResultSet rs, int column) throws SQLException
	{
		switch (type)
		{
		case INT:
			int i = rs.getInt(column);
			return rs.wasNull() ? null : i;
		case STRING:
			return rs.getString(column);
		case BYTES:
			return rs.getBytes(column);
		case DATE:
			Timestamp t = rs.getTimestamp(column);
			return t == null ? null : t.getTime();
		case FILE:
			try (InputStream in = rs.getBinaryStream(column))
			{
				if (in == null)
					return null;
				File file = File.createTempFile("column", ".dat");
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return file;
			}
			catch (IOException e)
			{
				throw new SQLException("Cannot write the column to a file: " + e.getMessage(), e);
			}
		default:
			Array a = rs.getArray(column);
			return a == null ? null : (Object[]) a.getArray();
		}
	}
}
