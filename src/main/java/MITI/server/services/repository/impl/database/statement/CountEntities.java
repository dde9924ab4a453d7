/*
 * Reads a count as an int from the first collected result.
 */
package MITI.server.services.repository.impl.database.statement;

import MITI.util.database.Query;

public abstract class CountEntities extends Query<Integer> {

  /** @return the result */
  public int getResult() {
    return results.get(0);
  }
}
