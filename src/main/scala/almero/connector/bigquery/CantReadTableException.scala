/*
 * Reports an unreadable table as a NoSuchElementException whose message names
 * project.dataset.table and the reason.
 */
package almero.connector.bigquery

case class CantReadTableException(tableRef: TableRef, reason: String)
    extends NoSuchElementException(
      s"Cannot read table ${tableRef.project}.${tableRef.dataset}.${tableRef.table}: $reason"
    )
