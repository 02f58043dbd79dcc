package almero.connector.bigquery

import com.google.cloud.bigquery.TableId

object RichTableExt {
  implicit class RichTableId(val tableId: TableId) extends AnyVal {

    /** The `project.dataset.table` name that a query puts between backquotes. */
    def queryTableName: String = s"${tableId.getProject}.${tableId.getDataset}.${tableId.getTable}"
  }
}
