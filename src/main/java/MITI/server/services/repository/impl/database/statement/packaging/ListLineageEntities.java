/*
 * Lists the direct data_packaging children of a parent as LineageEntity objects carrying the
 * link's flags, optionally filtered by link types and entity system types. buildSql produces six
 * columns and ROW declares their kinds. processRow turns each row into a result through
 * DbProfiles.buildEntity, and getResults copies the collected list into an array.
 */
package MITI.server.services.repository.impl.database.statement.packaging;

import MITI.server.services.common.external.Entity;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.LineageEntity;
import MITI.server.services.repository.impl.database.profiler.DbProfiles;
import MITI.util.database.ColumnDef;
import MITI.util.database.Query;
import MITI.util.database.Row;
import MITI.util.database.RowDef;

import java.sql.SQLException;

public class ListLineageEntities extends Query<LineageEntity>
{
	private ObjectIdentifier parentObjectId;
	private int[] linkTypes;
	private int[] entityTypes;
	
	public ListLineageEntities(ObjectIdentifier parentObjectId, int[] linkTypes, int[] entityTypes)
	{
		this.parentObjectId = parentObjectId;
		this.linkTypes = linkTypes;
		this.entityTypes = entityTypes;
	}
	
	public LineageEntity[] getResults()
	{
		return results.toArray(new LineageEntity[results.size()]);
	}
	
	/**
	 * Column order is model id, object id, entity type, system type, name and flags, matching the
	 * SELECT list.
	 */
	private static final RowDef ROW = new RowDef(new ColumnDef[]{ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.INT, ColumnDef.STRING, ColumnDef.INT});
	protected RowDef getRowDefinition() {return ROW;}

	@Override
	protected LineageEntity processRow(Row row) throws SQLException
	{
		LineageEntity entity = new LineageEntity();
		// buildEntity takes the name before the two type columns, so indexes 4, 2 and 3 are passed
		// in that order.
		Entity dbEntity = DbProfiles.buildEntity(row.getInt(0), row.getInt(1), row.getString(4), row.getInt(2), row.getInt(3));
		
		entity.setId(dbEntity.getId());
		entity.setName(dbEntity.getName());
		entity.setEntityType(dbEntity.getEntityType());
		// Flags belong to the data_packaging link row d, not to the entity.
		entity.setFlags(row.getInt(5));
		
		return entity;
	}

	protected void buildSql() throws SQLException
	{
		String sql = 
		"SELECT e.model_id, e.object_id, e.entity_type, e.system_type, e.object_name, d.flags"+
		"	FROM data_packaging d"+
		"		INNER JOIN entity e ON (e.object_id=d.dst_object_id AND e.model_id=d.model_id)"+
		"	WHERE d.model_id=? AND d.src_object_id=?";
		
		setInt(parentObjectId.getModelId());
		setInt(parentObjectId.getObjectId());

		if(linkTypes!=null) sql+=" AND "+inList("d.link_type", linkTypes);
		if(entityTypes!=null) sql+=" AND "+inList("e.system_type", entityTypes);
		
		setSql(sql);
	}
}
