/*
 * Writes a model into model_cache as an upsert, taking the content either from a file or from an
 * XML string encoded as UTF-8. The update path replaces only the model content, while the insert
 * path also stores the checksum.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.server.services.repository.ModelInfo;
import MITI.util.database.Upsert;
import MITI.util.file.FileUtil;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;

public class SaveModel extends Upsert {
	private ModelInfo info = null;
	private File model = null;
	private String xml = null;
	private String checksum = null;

	public SaveModel(ModelInfo info, File model, String checksum) {
		this.info = info;
		this.model = model;
		this.checksum = checksum;
	}

	public SaveModel(ModelInfo info, String xml, String checksum) {
		this.info = info;
		this.xml = xml;
		this.checksum = checksum;
	}

	@Override
	public void buildUpdateSql() throws SQLException {
		setSql("UPDATE model_cache SET model=? WHERE model_id=?");
		// A file takes precedence over xml, and with neither the column is set to null; the
		// content is bound before the id to match the placeholder order.
		if(model != null)
			setFile(model);
		else
			if(xml != null) {
				setBytes(xml.getBytes(FileUtil.UTF8));
			} else
				setNullValue(Types.LONGVARBINARY);
		setInt(info.getModelId());
	}

	@Override
	public void buildInsertSql() throws SQLException {
		setSql("INSERT INTO model_cache (model_id, checksum, model) VALUES (?, ?, ?)");
		setInt(info.getModelId());
		// A null checksum is bound as a SQL NULL of type VARCHAR.
		if(checksum == null)
			setNullValue(Types.VARCHAR);
		else 
			setString(checksum);
		if(model != null)
			setFile(model);
		else
			if(xml != null)
				setBytes(xml.getBytes(FileUtil.UTF8));
			else
				setNullValue(Types.LONGVARBINARY);
	}

}
