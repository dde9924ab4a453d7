/*
 * Calls the repo.deleteCustomAttributeValues procedure with an attribute id and two number tables,
 * one of model ids and one of scopes.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.util.database.Call;

import java.sql.SQLException;
import java.util.Collection;

public class DeleteCustomAttributeValues extends Call {

	private int id;
	private Collection<Integer> modelIds;
	private Collection<Integer> scopes;

	public DeleteCustomAttributeValues(int id, Collection<Integer> modelIds, Collection<Integer> scopes) {
		this.id = id;
		this.modelIds = modelIds;
		this.scopes = scopes;
	}

	@Override
	public void buildSql() throws SQLException {
		setSql("{ call repo.deleteCustomAttributeValues(?, ?, ?) }");
		// Arguments are bound in the procedure's order: id, then model ids, then scopes.
		setInt(id);
		setNumberTable(modelIds);
		setNumberTable(scopes);
	}

}
