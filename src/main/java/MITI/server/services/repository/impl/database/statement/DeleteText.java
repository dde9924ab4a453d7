package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.Update;

import java.sql.SQLException;
import java.util.Calendar;

/** Delete the cached text older than a certain date. */
public class DeleteText extends Update {

  private Calendar date;
  
  /** @param date the date to delete text before. */
  public DeleteText(Calendar date) {
    this.date = date;
  }

  @Override
  protected void buildSql() throws SQLException {
    setSql("delete from mir_text_cache where time < ?");
    // Rows with a time exactly equal to the date are kept, since the comparison is strict; a null
    // date throws here.
    setTimestamp(date.getTimeInMillis());
  }
}
