package MITI.server.services.repository.impl.database.statement.mir;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.database.statement.ListAttributes;

import java.sql.SQLException;

/**
 * <pre>
 * Query to get an user defined property for a given object.
 * </pre>
 */
public class GetMirUdp extends ListAttributes {
	
	/** Object id to fetch. */
	private ObjectIdentifier entityId;
	/** UDP to fetch. */
	private int udpId;
	
	/**
	 * Create query.
	 * 
	 * @param entityId Object id to fetch.
	 * @param udpId UDP to fetch.
	 */
	public GetMirUdp(ObjectIdentifier entityId, int udpId) {
		
		this.entityId = entityId;
		this.udpId = udpId;
	}

	/**
	 * Returns one row for the given UDP on the object, or no row if none is stored.
	 */
	@Override
	protected void buildSql() throws SQLException {
	
		// 14 and -1 fill the type and flag columns of the attribute row layout; udp_name supplies
		// the display name.
		String sql = "SELECT u.udp_id, 14, -1, u.val, u.udp_name " //
						+ " FROM mir_custom_attribute u " //
						+ " WHERE u.model_id=? AND u.class_id=? AND u.udp_id=?";
		
		setInt(entityId.getModelId());
		setInt(entityId.getObjectId());
		setInt(udpId);
		
		setSql(sql);
	}

}
