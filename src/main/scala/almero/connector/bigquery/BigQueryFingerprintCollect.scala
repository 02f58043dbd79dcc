package almero.connector.bigquery

import com.google.cloud.bigquery.{QueryJobConfiguration, TableId}
import org.slf4j.LoggerFactory
import almero.connector.bigquery.RichTableExt.RichTableId
import almero.connector.libs.scala.Extensions._
import almero.connector.spi.IteratorAccumulator

import scala.jdk.CollectionConverters._
import scala.util.Try

/** Reads the values and the row counts that a fingerprint is made of.
  *
  * Table and column names can't be query parameters, so the queries hold them between backquotes, as
  * [[BigQueryDataSampler]] does; only columns of the table's schema are named.
  */
final class BigQueryFingerprintCollect(client: BigQueryClient, config: BigQueryConfiguration) {

  private val logger = LoggerFactory.getLogger(classOf[BigQueryFingerprintCollect])

  /** Hands the accumulator the values of the named columns of the table that the ref resolves to. */
  def analyzeTable(tableRef: TableRef, technicalNames: Seq[String], accumulator: IteratorAccumulator): Try[Unit] =
    for {
      table <- client.getTable(tableRef).flatMap(_.toTry(new CantReadTableException(tableRef, "table not found")))
      names = client.extractSchema(table).map(_.name.value).filter(technicalNames.contains)
      _ = logger.info("bigquery_fingerprint_start connection='{}' table='{}' columns='{}'", config.connectionCode, table.getTableId.queryTableName, names.mkString(","))
      query = s"select ${names.map(name => s"`$name`").mkString(", ")} from `${table.getTableId.queryTableName}`"
      rows <- Try(client.bigQuery.query(QueryJobConfiguration.of(query)).iterateAll().iterator().asScala)
    } yield accumulator.accumulate(rows.map(row => names.zip(row.asScala.map(value => Option(value.getValue).map(_.toString))).toMap))

  /** The table's row count; a view stores none, so it is counted by a query for every kind of table. */
  def fetchRowCount(tableId: TableId): Long =
    client.bigQuery
      .query(QueryJobConfiguration.of(s"select count(*) from `${tableId.queryTableName}`"))
      .iterateAll()
      .iterator()
      .next()
      .get(0)
      .getLongValue
}

object BigQueryFingerprintCollect {
  def apply(client: BigQueryClient, config: BigQueryConfiguration) = new BigQueryFingerprintCollect(client, config)
}
