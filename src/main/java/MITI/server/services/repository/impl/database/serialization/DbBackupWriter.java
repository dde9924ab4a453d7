/*
 * Supplies the database queries behind the BackupWriter hooks for one model. Each overridden
 * method runs one prepared statement keyed by the inherited model's id, walks the rows, and hands
 * each row's columns to the matching inherited print method. getObjectCount and printContents also
 * return values to the base class: the highest object id and the content identifiers found. The
 * connection, the custom attribute cache and the stitching class ids taken from the model are set
 * at construction. Every statement and result set is closed in a finally block, and SQL NULLs
 * reach the print methods as Java null through the private get helpers.
 */
package MITI.server.services.repository.impl.database.serialization;

import MITI.sdk.profiles.impl.MIRProfileId;
import MITI.server.services.common.external.CustomAttribute;
import MITI.server.services.common.external.EntityType;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.configuration.ConfigurationConstants;
import MITI.server.services.repository.Repository;
import MITI.server.services.repository.backup.BackupOptions;
import MITI.server.services.repository.backup.BackupWriter;
import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.server.services.repository.impl.CustomAttributeCache;
import MITI.util.database.DbUtil;
import MITI.util.database.MIRConnection;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DbBackupWriter extends BackupWriter<SQLException>
{
	private MIRConnection db;
	private Collection<Integer> stitchingIds;
	private CustomAttributeCache customAttributeCache;

	public DbBackupWriter(MIRConnection db, ContextModelInfo model, File file, CustomAttributeCache customAttributeCache, BackupOptions options)
	{
		super(model, file, options);
		this.db = db;
		this.customAttributeCache = customAttributeCache;
		// printStitchings runs its query once for each id in this collection.
		stitchingIds = model.getStitchingIds();		
	}

	@Override
	protected Integer getObjectCount() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// MAX over no rows still returns one row holding NULL, so getInt yields null and the
			// method returns 0. For a model whose entities have ids 1 to 50 it returns 50, which
			// is the highest id rather than a row count.
			statement = db.prepareStatement("SELECT MAX(object_id)" +
					" FROM entity" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			Integer max = null;
			rs = statement.executeQuery();
			if (rs.next()) {max = getInt(rs, 1);}
			return max != null ? max : 0;
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}
	
	@Override
	protected ObjectIdentifier[] printContents() throws SQLException
	{
		List<ObjectIdentifier> contents = new ArrayList<ObjectIdentifier>();
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// For each entity of system_type 6 in the model, the inner query picks a version id
			// from that entity's system_type 6 attribute, converted with util.toInteger. It falls
			// back to the destination model of the entity's system_type 2 relationship only when
			// the first subquery gives NULL. The inner joins then keep only version ids with a
			// matching meta association and both meta attributes, so an entity lacking any of
			// these produces no content. Each scalar subquery must yield at most one row or the
			// database rejects the query.
			statement = db.prepareStatement("SELECT c.to_class_id, n.val, i.val" +
				",(SELECT a.val FROM mir_meta_attribute a WHERE a.model_id=-1 AND a.class_id=c.to_class_id AND a.attribute_definition_id=264)" +
				",(SELECT a.val FROM mir_meta_attribute a WHERE a.model_id=-1 AND a.class_id=c.to_class_id AND a.attribute_definition_id=440)" +
			" FROM (" +
			"       SELECT COALESCE(" +
			"           (SELECT util.toInteger(a.val) FROM attribute a WHERE a.model_id=e.model_id AND a.object_id=e.object_id AND a.system_type=6)," +
			"           (SELECT r.dst_model_id FROM relationship r WHERE r.src_model_id=e.model_id AND r.src_object_id=e.object_id AND r.system_type=2)" +
			"       ) AS versionId" +
			"       FROM entity e" +
			"	    WHERE e.model_id=? AND e.system_type=6" +
			"       ) v" +
			"		INNER JOIN mir_meta_association c ON (c.to_model_id=-1 AND c.to_class_id=v.versionId AND c.association_definition_id=395)" +
			"		INNER JOIN mir_meta_attribute n ON (n.model_id=c.from_model_id AND n.class_id=c.from_class_id AND n.attribute_definition_id=174)" +
			"		INNER JOIN mir_meta_attribute i ON (i.model_id=c.from_model_id AND i.class_id=c.from_class_id AND i.attribute_definition_id=206)");

			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				Integer contentId = getInt(rs, 1);
				// Columns 2 to 5 are passed as text; the two correlated meta attribute subqueries
				// give NULL, and so null, when no row matches.
				printContent(contentId, getString(rs, 2), getString(rs, 3), getString(rs, 4), getString(rs, 5));
				// The id is also collected, so the caller receives every printed content id in
				// query order.
				contents.add(new ObjectIdentifier(contentId, 1));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
		
		return contents.toArray(new ObjectIdentifier[contents.size()]);
	}
	
	@Override
	protected void printCustomAttributes()
	{
		for (CustomAttribute attribute : customAttributeCache.list())
		{
			for (EntityType scope : attribute.getScopes())
			{
				// An attribute is written once when any of its scopes maps to the model's
				// technical or business profile, and the break stops later scopes from printing it
				// again. Attributes with no matching scope are left out.
				int profileId = MIRProfileId.getProfileId(scope.getId());
				if (model.getTechnicalProfileId() == profileId || model.getBusinessProfileId() == profileId)
				{
					printCustomAttribute(attribute.getId(), attribute.getName());
					break;
				}
			}
		}
	}
	
	@Override
	protected void printEntities() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT object_id, system_type, entity_type, business_type, object_name" +
					" FROM entity" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printEntity(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4), getString(rs, 5));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printAttributes() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT object_id, system_type, attribute_type, business_type, position, val" +
					" FROM attribute" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printAttribute(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4), getInt(rs, 5), getString(rs, 6));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printRelationships() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// Only relationships whose destination lies in the same model are written here; those
			// pointing to another model go through printExternalRelationships.
			statement = db.prepareStatement("SELECT src_object_id, dst_object_id, system_type, group_type, relationship_type, business_type, position" +
					" FROM relationship" +
					" WHERE src_model_id=? and src_model_id=dst_model_id");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printRelationship(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4), getInt(rs, 5), getInt(rs, 6), getInt(rs, 7));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printExternalRelationships() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// The extra dst_model_id column is passed as the second argument, so each link keeps
			// its destination model along with the destination object id.
			statement = db.prepareStatement("SELECT src_object_id, dst_model_id, dst_object_id, system_type, group_type, relationship_type, business_type, position" +
					" FROM relationship" +
					" WHERE src_model_id=? and src_model_id!=dst_model_id");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printExternalRelationship(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4), getInt(rs, 5), getInt(rs, 6), getInt(rs, 7), getInt(rs, 8));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printTags() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT object_id, tag_id, tag_type, status" +
					" FROM tag_model_object" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				// This calls the inherited four-argument printTags overload, not this method
				// recursively.
				printTags(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printStitchings() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// The statement takes two parameters. The first is the model id, for the subquery that
			// finds this model's stitching attribute whose value, after util.toInteger, equals the
			// class id. The second is the class id itself, for n.class_id. Columns 7 and 8 are 1
			// or 0, telling whether a lineage link exists from s.to_class_id to c.from_class_id
			// and the reverse. Column 5 falls back to 0 when the LEFT OUTER JOIN finds no m row or
			// its value converts to NULL.
			statement = db.prepareStatement("SELECT " +
				" (SELECT a.object_id FROM attribute a WHERE a.model_id=? AND a.attribute_type=" + ConfigurationConstants.STITCHING_ID_ID + " AND util.toInteger(a.val)=n.class_id)" +
				"	,s.to_class_id, c.from_class_id, n.val, COALESCE(util.toInteger(m.val), 0), r.val" +
				",(CASE WHEN EXISTS (SELECT * FROM mir_lineage_link l WHERE l.model_id=n.class_id AND l.from_model_id=s.to_class_id AND l.to_model_id=c.from_class_id) THEN 1 ELSE 0 END)" +
				",(CASE WHEN EXISTS (SELECT * FROM mir_lineage_link l WHERE l.model_id=n.class_id AND l.from_model_id=c.from_class_id AND l.to_model_id=s.to_class_id) THEN 1 ELSE 0 END)" +
			" FROM mir_meta_attribute n" +
			"	INNER JOIN mir_meta_association s ON (s.from_model_id=n.model_id AND s.from_class_id=n.class_id AND s.association_definition_id=" + 
				974 + ")" +
			"	INNER JOIN mir_meta_association c ON (c.to_model_id=n.model_id AND c.to_class_id=n.class_id AND c.association_definition_id=" +
				975 + ")" +
			"	INNER JOIN mir_meta_attribute r ON (r.model_id=n.model_id AND r.class_id=n.class_id AND r.attribute_definition_id=" +
				424 + ")" +
			"	LEFT OUTER JOIN mir_meta_attribute m ON (m.model_id=n.model_id AND m.class_id=n.class_id AND m.attribute_definition_id=" +
				491 + ")" +
			" WHERE n.model_id=" + Repository.ROOT.getModelId() + " AND n.class_id=? AND n.attribute_definition_id=" + 
				174);
			// The statement is prepared once and re-executed for each stitching class id; with no
			// ids, nothing is queried and nothing is printed.
			for (Integer classId : stitchingIds)
			{
				statement.setInt(1, model.getModelId());
				statement.setInt(2, classId);
				
				rs = statement.executeQuery();
				while(rs.next())
				{
					printStitching(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getString(rs, 4), getInt(rs, 5), getString(rs, 6), getInt(rs, 7), getInt(rs, 8));
				}
				// Closing each result set before the next execute keeps only one open at a time,
				// and the finally block closes the current one if a row fails.
				DbUtil.close(rs);
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printDiagrams() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT object_id, is_editable, diagram" +
					" FROM diagram" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				// is_editable is read as an Integer, so a NULL reaches printDiagram as null rather
				// than 0.
				printDiagram(getInt(rs, 1), getInt(rs, 2), getString(rs, 3));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printDataPackagingLinks() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT src_object_id, dst_object_id, link_type, flags" +
					" FROM data_packaging" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printDataPackagingLink(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printLineageLinks() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT from_object_id, to_object_id, object_id, mapping_type" +
					" FROM mir_lineage_link" +
					" WHERE model_id=?");
			// These rows come from the same mir_lineage_link table that printStitchings checks for
			// links between class ids, here filtered by model_id.
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printLineageLink(getInt(rs, 1), getInt(rs, 2), getInt(rs, 3), getInt(rs, 4));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printSemanticLinks() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT src_content_id, src_object_hash_id, src_object_path, dst_content_id, dst_object_hash_id, dst_object_path" +
					" FROM semantic_link" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				// The hash id columns are read as raw bytes and the path columns as full text.
				printSemanticLink(getInt(rs, 1), getBytes(rs, 2), getString(rs, 3), getInt(rs, 4), getBytes(rs, 5), getString(rs, 6));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	@Override
	protected void printStewards() throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			statement = db.prepareStatement("SELECT object_id, user_group_id" +
					" FROM stewards" +
					" WHERE model_id=?");
			statement.setInt(1, model.getModelId());
			
			rs = statement.executeQuery();
			while(rs.next())
			{
				printSteward(getInt(rs, 1), getInt(rs, 2));
			}
		}
		finally
		{
			DbUtil.close(rs);
			DbUtil.close(statement);
		}
	}

	/**
	 * rs.getBytes already yields null for SQL NULL; the wasNull check mirrors getInt.
	 */
	private byte[] getBytes(ResultSet rs, int column) throws SQLException
	{
		byte[] result = rs.getBytes(column);
		if (!rs.wasNull()) {return result;}
		return null;
	}
	
	private Integer getInt(ResultSet rs, int column) throws SQLException
	{
		// rs.getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0 from NULL.
		// Every integer column in this class is read this way, so nullable columns reach the print
		// methods as null.
		int result = rs.getInt(column);
		if (!rs.wasNull()) {return result;}
		return null;
	}

	/**
	 * Reads the whole character stream, in 4000-char chunks; a read error fails the backup.
	 */
	private String getString(ResultSet rs, int column) throws SQLException
	{
		Reader value = rs.getCharacterStream(column);
		if (value != null)
		{
			StringBuilder result = new StringBuilder();
			char[] buffer = new char[4000];
			int length;
			do
			{
				try
				{
					length = value.read(buffer, 0, buffer.length);
					// read returns -1 only at end of stream, and this guard keeps that -1 from
					// reaching append.
					if (length > 0) {result.append(buffer, 0, length);}
				}
				catch(IOException ioex)
				{
					throw new SQLException(ioex);
				}
			}
			while (length != -1);
			
			// Close failures are ignored because the text is already complete.
			try {value.close();} catch(IOException ioex) {}
			
			return result.toString();
		}
		return null;
	}
}
