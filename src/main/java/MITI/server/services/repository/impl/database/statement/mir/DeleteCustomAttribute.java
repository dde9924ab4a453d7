/*
 * Calls the repo.deleteCustomAttribute procedure with a custom attribute id and a number table of
 * model ids.
 */
package MITI.server.services.repository.impl.database.statement.mir;

import MITI.util.database.Call;

import java.sql.SQLException;
import java.util.Collection;

public class DeleteCustomAttribute extends Call {

	private int id;
	private Collection<Integer> modelIds;

	public DeleteCustomAttribute(int id, Collection<Integer> modelIds) {
		this.id = id;
		this.modelIds = modelIds;
	}

	@Override
	public void buildSql() throws SQLException {
		setSql("{ call repo.deleteCustomAttribute(?, ?) }");
		setInt(id);
		setNumberTable(modelIds);
	}

}
