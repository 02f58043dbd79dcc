package almero.connector.bigquery

import com.google.cloud.bigquery.TableId

case class TableRef(project: String, dataset: String, table: String) {
  def isMultiTable: Boolean = table.contains('*')
  // Each run of '*' matches any characters; the parts between them are matched literally
  private lazy val tableRegex = table.split("\\*+", -1).map(p => if(p.nonEmpty) s"\\Q$p\\E" else "").mkString("^", ".*", "$").r
  /**
   * Project and dataset compare exactly; only the table may hold wildcards.
   */
  def matches(tableId: TableId): Boolean = {
    tableId.getProject == project && tableId.getDataset == dataset &&
      (if (isMultiTable) {
        // Anchored pattern must cover the whole name: "ev_*" matches "ev_a" and "ev_", not
        // "x_ev_a".
        tableRegex.matches(tableId.getTable)
      } else {
        tableId.getTable == table
      })
  }
}
