/*
 * Builds a parameterized UPDATE that rewrites the name and serialized XML of one custom_attribute
 * row, matched by the attribute's id.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.repository.serialization.CustomAttributeSerializer;
import MITI.util.database.Update;

import java.sql.SQLException;

public class UpdateCustomAttribute extends Update
{
	private CustomAttribute attribute;
	
	public UpdateCustomAttribute(CustomAttribute attribute)
	{
		this.attribute = attribute;
	}
	
	public void buildSql() throws SQLException
	{
		// Values bind in call order, so the name, XML and id calls must follow the left-to-right
		// order of the three placeholders.
		setSql("UPDATE custom_attribute SET name=?, xml=? WHERE id=?");
		setString(attribute.getName());
		setString(CustomAttributeSerializer.toXml(attribute));
		setInt(attribute.getId());
	}
}
