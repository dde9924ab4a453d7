/*
 * Sets attribute definition 402 in model -1 to the given status text. The rows changed are those
 * of every class linked to the given model id through association definition 975, with the model
 * as source, or 974, with the model as target.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.sdk.MIRStitchingImplStatus;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.util.database.Update;

import java.sql.SQLException;

public class SetStitchImplStatus extends Update {
	private ObjectIdentifier modelId;
	private MIRStitchingImplStatus status;

	public SetStitchImplStatus(ObjectIdentifier modelId, MIRStitchingImplStatus status) {
		this.modelId = modelId;
		this.status = status;
	}

	protected void buildSql() throws SQLException {
		// Inside the subqueries, the unqualified model_id and class_id refer to the
		// mir_meta_attribute row being updated.
		setSql("UPDATE mir_meta_attribute " +
				" SET val=?" +
				" WHERE model_id=-1 AND attribute_definition_id=402" +
				" AND (EXISTS ( " +
				"\t\tSELECT * " +
				"\t\tFROM mir_meta_association l " +
				"\t\tWHERE l.from_model_id = -1 and l.from_class_id=? AND l.association_definition_id=975 AND l.to_model_id=model_id AND l.to_class_id=class_id) " +
				"\t\tOR EXISTS ( " +
				"\t\tSELECT * " +
				"\t\tFROM mir_meta_association l " +
				"\t\tWHERE l.to_model_id = -1 and l.to_class_id=? AND l.association_definition_id=974 AND l.from_model_id=model_id AND l.from_class_id=class_id))"
		);
		// Binds the status text first, then the model id twice, once for each EXISTS subquery,
		// matching the placeholder order.
		setString(String.valueOf(status));
		setInt(modelId.getModelId());
		setInt(modelId.getModelId());
	}
}
