/* Replacement for the maker's library class Parameter: one parameter of a statement, bound before it runs or, as an output, read after. */
package MITI.util.database;

import MITI.util.database.types.ObjIdRecord;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Parameter
{
	/** Binds an input value at the given index. */
	interface Binder
	{
		void bind(PreparedStatement stmt, int index) throws SQLException;
	}

	private final int sqlType;
	private final Class<?> type;
	private final Binder binder;
	private int position;

	/** An input parameter. */
	Parameter(int position, int sqlType, Binder binder)
	{
		this.position = position;
		this.sqlType = sqlType;
		this.type = null;
		this.binder = binder;
	}

	/** An output parameter of the given java.sql.Types code; type is ObjIdRecord.class for object id records. */
	Parameter(int position, int sqlType, Class<?> type)
	{
		this.position = position;
		this.sqlType = sqlType;
		this.type = type;
		this.binder = null;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	boolean isOutput()
	{
		return binder == null;
	}

	void bind(PreparedStatement stmt) throws SQLException
	{
		if (binder != null)
			binder.bind(stmt, position);
		else
			((CallableStatement) stmt).registerOutParameter(position, sqlType);
	}

	/** @return the value of the output parameter after the call. */
	Object getValue(CallableStatement stmt) throws SQLException
	{
		return convert(stmt.getObject(position));
	}

	/** @return the value in the column at the parameter's position of the result set's current row. */
	public Object getValue(ResultSet rs) throws SQLException
	{
		return convert(rs.getObject(position));
	}

	/** An array becomes an Object[] of its converted elements, an object id record an ObjectIdentifier. */
	private Object convert(Object value) throws SQLException
	{
		if (value == null)
			return null;
		if (sqlType == Types.ARRAY)
		{
			Object[] elements = (Object[]) ((Array) value).getArray();
			Object[] values = new Object[elements.length];
			for (int i = 0; i < elements.length; i++)
				values[i] = convertElement(elements[i]);
			return values;
		}
		return convertElement(value);
	}

	private Object convertElement(Object value)
	{
		return type == ObjIdRecord.class ? ObjIdRecord.fromSql(value) : value;
	}
}
