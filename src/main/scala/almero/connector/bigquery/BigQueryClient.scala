package almero.connector.bigquery

import java.time.Instant

import com.google.auth.Credentials
import com.google.cloud.bigquery._
import com.google.cloud.http.HttpTransportOptions
import almero.connector.bigquery.BigQueryMetadata._
import almero.connector.bigquery.GCPHelper.SingletonHttpTransportFactory
import almero.connector.source._
import almero.connector.source.datatype.DataType

import scala.jdk.CollectionConverters._
import scala.util.{Success, Try}

/** Wraps the BigQuery client of one project.
  *
  * @param bigQuery
  *   the client; its project runs the queries
  */
final class BigQueryClient(val bigQuery: BigQuery) {

  /** Lists the datasets of a project, all pages. */
  def listDatasets(projectId: String): Try[Iterator[DatasetId]] =
    Try(bigQuery.listDatasets(projectId).iterateAll().iterator().asScala.map(_.getDatasetId))

  /** Lists the tables of a dataset, all pages. */
  def listTables(datasetId: DatasetId): Try[Iterator[TableId]] =
    Try(bigQuery.listTables(datasetId).iterateAll().iterator().asScala.map(_.getTableId))

  /** Reads a table.
    *
    * @return
    *   None when the table does not exist; for a multi-table ref, the first table of its dataset that it matches
    */
  def getTable(tableRef: TableRef): Try[Option[Table]] = {
    val tableId =
      if (tableRef.isMultiTable) listTables(DatasetId.of(tableRef.project, tableRef.dataset)).map(_.find(tableRef.matches))
      else Success(Some(TableId.of(tableRef.project, tableRef.dataset, tableRef.table)))
    tableId.flatMap(id => Try(id.flatMap(i => Option(bigQuery.getTable(i)))))
  }

  /** The SQL of a view or of a materialized view. */
  def getSqlQuery(maybeTable: Option[Table]): Option[String] =
    maybeTable.map(_.getDefinition[TableDefinition]).collect {
      case view: ViewDefinition                => view.getQuery
      case materialized: MaterializedViewDefinition => materialized.getQuery
    }

  /** The table's columns, each with its host data type. */
  def extractSchema(table: Table): Seq[SourceField] =
    Option(table.getDefinition[TableDefinition].getSchema).toSeq
      .flatMap(_.getFields.asScala)
      .map(field => SourceField(SourceItemName(field.getName), dataType(field.getType)))

  private def dataType(bqType: LegacySQLTypeName): DataType =
    bqType match {
      case LegacySQLTypeName.BOOLEAN => DataType.BOOLEAN
      case LegacySQLTypeName.BYTES | LegacySQLTypeName.FLOAT | LegacySQLTypeName.INTEGER | LegacySQLTypeName.NUMERIC | LegacySQLTypeName.BIGNUMERIC =>
        DataType.NUMBER
      case LegacySQLTypeName.DATE                                   => DataType.DATE
      case LegacySQLTypeName.DATETIME | LegacySQLTypeName.TIMESTAMP => DataType.TIMESTAMP
      case LegacySQLTypeName.RECORD | LegacySQLTypeName.JSON        => DataType.STRUCT
      case LegacySQLTypeName.STRING                                 => DataType.STRING
      case LegacySQLTypeName.TIME                                   => DataType.TIME
      case LegacySQLTypeName.GEOGRAPHY                              => DataType.GEO
      case _                                                        => DataType.UNKNOWN
    }

  /** Builds the dataset item of a table: its columns and a value for each [[BigQueryMetadata]] entry that the table has.
    *
    * @param tableRef
    *   the reference that the path names; for a multi-table ref, table is one of the tables it matches
    */
  def datasetFromSource(
      tableRef: TableRef,
      table: Table,
      path: ZeePath,
      refToPath: TableRef => Try[ZeePath],
      sqlQuery: Option[String]
  ): SourceItem = {
    val definition = table.getDefinition[TableDefinition]
    def date(millis: java.lang.Long): Option[String] = Option(millis).map(m => Instant.ofEpochMilli(m).toString)
    def number(value: java.lang.Long): Option[BigDecimal] = Option(value).map(BigDecimal(_))
    // Only tables and materialized views can be partitioned and clustered.
    val partitioning = definition match {
      case standard: StandardTableDefinition => Some((Option(standard.getTimePartitioning), Option(standard.getRangePartitioning), Option(standard.getClustering)))
      case materialized: MaterializedViewDefinition =>
        Some((Option(materialized.getTimePartitioning), Option(materialized.getRangePartitioning), Option(materialized.getClustering)))
      case _ => None
    }
    val (timePartitioning, rangePartitioning, clustering) = (partitioning.flatMap(_._1), partitioning.flatMap(_._2), partitioning.flatMap(_._3))
    val materialized = Option(definition).collect { case m: MaterializedViewDefinition => m }
    val dialect = definition match {
      case view: ViewDefinition         => Some(if (view.useLegacySql() == true) "legacy" else "standard")
      case _: MaterializedViewDefinition => Some("standard")
      case _                             => None
    }
    val values = Seq(
      Some(projectTm(tableRef.project)),
      Some(datasetTm(tableRef.dataset)),
      Some(tableTm(tableRef.table)),
      Some(tableTypeTm(definition.getType.name())),
      date(table.getCreationTime).map(createdTm(_)),
      date(table.getExpirationTime).map(expirationTm(_)),
      date(table.getLastModifiedTime).map(lastModifiedTm(_)),
      Option(table.getNumRows).map(rows => numRowsTm(BigDecimal(rows))),
      number(table.getNumBytes).map(sizeInBytesTm(_)),
      number(table.getNumLongTermBytes).map(longTermSizeInBytesTm(_)),
      Some(definition).collect { case standard: StandardTableDefinition => standard.getLocation }.flatMap(Option(_)).map(locationTm(_)),
      materialized.flatMap(m => Option(m.getEnableRefresh)).map(enabled => enableRefreshTm(enabled.toString)),
      materialized.flatMap(m => date(m.getLastRefreshTime)).map(lastRefreshTimeTm(_)),
      materialized.flatMap(m => number(m.getRefreshIntervalMs)).map(refreshIntervalTm(_)),
      partitioning.map(_ => partitionedTm((timePartitioning.isDefined || rangePartitioning.isDefined).toString)),
      timePartitioning.map(_.getType.name()).orElse(rangePartitioning.map(_ => "RANGE")).map(partitionedByTm(_)),
      timePartitioning.flatMap(t => Option(t.getField)).orElse(rangePartitioning.map(_.getField)).map(partitionFieldTm(_)),
      Option(table.getRequirePartitionFilter).map(required => partitionFilterTm(required.toString)),
      rangePartitioning.map(_.getRange).map(r => partitionRangeTm(s"${r.getStart}, ${r.getEnd}, ${r.getInterval}")),
      clustering.map(c => clusteringFieldsTm(c.getFields.asScala.mkString(", "))),
      Option(table.getLabels).filter(!_.isEmpty).map(l => labelsTm(l.asScala.toSeq.sorted.map { case (k, v) => s"$k=$v" }.mkString(", "))),
      sqlQuery.map(BigQueryMetadata.sqlQuery(_)),
      dialect.map(sqlDialect(_))
    ).flatten
    SourceDataset(path, SourceItemName(tableRef.table), extractSchema(table), values)
  }
}

object BigQueryClient {

  /** Opens a client for a project with the credentials of a service-account key. */
  def open(
      projectId: String,
      jsonKey: JsonKeyConfig,
      transportFactory: SingletonHttpTransportFactory,
      clientConfig: BigQueryClientConfiguration
  ): Try[BigQueryClient] =
    GCPHelper.loadCredentials(jsonKey, transportFactory).flatMap(open(projectId, _, transportFactory, clientConfig))

  /** Opens a client for a project with credentials already loaded. */
  def open(
      projectId: String,
      credentials: Credentials,
      transportFactory: SingletonHttpTransportFactory,
      clientConfig: BigQueryClientConfiguration
  ): Try[BigQueryClient] =
    Try {
      val options = BigQueryOptions
        .newBuilder()
        .setProjectId(projectId)
        .setCredentials(credentials)
        .setTransportOptions(HttpTransportOptions.newBuilder().setHttpTransportFactory(transportFactory).build())
        .setHost(clientConfig.host)
        .build()
      new BigQueryClient(options.getService)
    }
}
