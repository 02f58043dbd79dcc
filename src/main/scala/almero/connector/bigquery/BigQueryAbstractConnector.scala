package almero.connector.bigquery

import com.google.cloud.bigquery.{BigQueryException, DatasetId, TableId}
import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._
import almero.connector.sample.DataSample
import almero.connector.source.datatype.DataType
import almero.connector.source.{SourceItem, SourceItemName, SourcePath, ZeePath}
import almero.connector.spi._

import scala.util.Try

/** Base class for the BigQuery based connectors.
  *
  * ==Concrete implementation ==
  *
  *   - complete the methods `kind`, `pathToRef`, `filterDataset`, `filterTable`, `listProjects` and {@link BigQueryAbstractConnector#refToPath} .
  *   - override `estimateCount` per your needs.
  *   - overriding `listTables` may be handy too for connector which needs to filter out tables after listing them.
  *
  * @see
  *   [[BigQueryAbstractConnector#refToPath]]
  * @param config
  *   The connector configuration
  * @param clientHolder
  *   A helper class to create BigQueryClient on demand
  */
abstract class BigQueryAbstractConnector(
    protected val config: BigQueryConfiguration,
    clientHolder: ClientHolder
) extends DatasetCollect
    with DataSampleCollect
    with AnalyzeSamplingFromIterator {

  // - Close

  override final def close(): Unit =
    // Final, so subclasses cannot skip releasing the clients held by clientHolder.
    clientHolder.close()

  // - Collect

  private val logger = LoggerFactory.getLogger(classOf[BigQueryAbstractConnector]) // scalastyle:ignore

  override def inventory(): Try[Iterator[SourcePath]] = {
    val ctx: TracingContext = TracingContext.inventory(config.connectionCode)
    logger.info("bigquery_{}_inventory_start {} filter={}", kind, ctx, config.filter.toString: Any)

    // Only a failure of listProjects fails the whole inventory; dataset, table and path failures
    // are logged and skipped. The flatMaps are lazy, so datasets and tables are listed only as the
    // caller consumes the iterator.
    for {
      projects <- listProjects(ctx)
      datasets = projects.flatMap(listDatasets(ctx, _))
      tables = datasets.flatMap(listTables(ctx, _))
      sourcePaths = tables.flatMap(sourcePath(ctx, _))
    } yield
      // The level is checked once, but the map is lazy: each item is logged only when the caller
      // pulls it.
      if (logger.isDebugEnabled) {
        sourcePaths.map { p =>
          logger.debug("bigquery_{}_inventory_item_found {} path='{}' label='{}'", kind, ctx, p.path.escapedValue, p.label.getOrElse(""): Any)
          p
        }
      } else {
        sourcePaths
      }
  }

  /** List all data sets for a given project.
    *
    * If an error occurs, this function just logs it and returns an empty iterator.
    *
    * @param projectId
    *   the project id.
    * @return
    *   the list of all the data sets
    */
  private def listDatasets(ctx: TracingContext, projectId: String): Iterator[DatasetId] = {
    logger.info("big_query_{}_list_datasets_start {} project_id='{}'", kind, ctx, projectId: Any)
    clientHolder
      .mainClient(projectId)
      .flatMap(client => client.listDatasets(projectId))
      .onFailure {
        // Only this exact message is treated as a normal case and logged at info; any other
        // failure is logged as an error. Both yield an empty iterator, so one bad project never
        // stops the inventory.
        case e: BigQueryException if e.getMessage == s"The project $projectId has not enabled BigQuery." =>
          logger.info("bigquery_{}_inventory_list_dataset_bigquery_not_enabled {} project_id='{}'", kind, ctx, projectId: Any)
        case e => logger.error("bigquery_{}_inventory_list_dataset_failure {} project_id='{}'", kind, ctx, projectId: Any, e)
      }
      .getOrElse(Iterator.empty)
      .withFilter(filterDataset)
  }

  /** List all tables for a given BigQuery data set.
    *
    * If an error occurs, this function just logs it and returns an empty {@link Iterator}.
    *
    * @param datasetId
    *   The data set's id
    * @return
    *   The list of all tables within the data set
    */
  protected def listTables(ctx: TracingContext, datasetId: DatasetId): Iterator[TableRef] = {
    logger.info("big_query_{}_list_tables_start {} project_id='{}' dataset_id='{}'", kind, ctx, datasetId.getProject, datasetId.getDataset: Any)
    (for {
      client <- clientHolder.mainClient(datasetId.getProject)
      tables <- client.listTables(datasetId)
    } yield tables.filter(filterTable).map(tableRef).distinct)
      .onFailure { e =>
        logger.error("bigquery_{}_inventory_list_tables_failure {} project_id='{}' dataset_id='{}'", kind, ctx, datasetId.getProject, datasetId.getDataset, e)
      }
      .getOrElse(Iterator.empty)
  }

  /** Creates a [[TableRef]] from a [[TableId]].
    *
    * When a partition pattern is configured, the part of the table name matching it is replaced by `*`.
    *
    * @param tableId
    *   a reference of BigQuery table
    * @return
    *   the table reference
    */
  def tableRef(tableId: TableId): TableRef = {
    config.partitionPattern match {
      case Some(partitionPattern) =>
        // replaceAll substitutes every match, so tables differing only in the matched part
        // collapse into one name; e.g. with pattern `_\d+$`, "events_001" and "events_002" both
        // become "events*".
        val table = partitionPattern.matcher(tableId.getTable).replaceAll("*") // scalaStyle:ignore
        TableRef(tableId.getProject, tableId.getDataset, table)
      case None => TableRef(tableId.getProject(), tableId.getDataset, tableId.getTable)
    }
  }

  /** The kind of connector. Used for logging purpose only.
    */
  protected def kind: String

  /** Implementation may use this function to ignore dataset from the fetching.
    *
    * @param datasetId
    *   the dataset id
    * @return
    *   true if the data has to be pulled. False other wise.
    */
  protected def filterDataset(datasetId: DatasetId): Boolean

  /** Implementation may use this function to ignore table from the fetching.
    *
    * @param tableId
    *   the table id
    * @return
    *   true if the data has to be pulled. False other wise.
    */
  protected def filterTable(tableId: TableId): Boolean

  /** Maps a {@link TableRef} to its {@link SourcePath}.
    *
    * If the path cannot be built, the failure is logged and None is returned.
    */
  protected def sourcePath(ctx: TracingContext, tableRef: TableRef): Option[SourcePath] = {
    logger.trace(
      "bigquery_{}_source_path {} project_id='{}' dataset_id='{}' table_id='{}'",
      kind,
      ctx,
      tableRef.project,
      tableRef.dataset,
      tableRef.table: Any
    )

    // A path that cannot be built becomes None, so the flatMap in inventory drops that table
    // instead of failing.
    refToPath(tableRef)
      .onFailure { e =>
        logger.error(
          "bigquery_{}_inventory_create_zeepath_failure {} project_id='{}' dataset_id='{}' table_id='{}'",
          kind,
          ctx,
          tableRef.project,
          tableRef.dataset,
          tableRef.table,
          e: Any
        )
      }
      .map(p => Some(SourcePath(p)))
      .getOrElse(None)
  }

  /** Implementations _must_ map a [[TableRef]] into a [[ZeePath]].
    *
    * @param tableRef
    *   a reference of table which survived the filtering.
    * @return
    *   the path of the table
    */
  protected def refToPath(tableRef: TableRef): Try[ZeePath]

  override def extractItems(path: ZeePath): Try[Iterable[SourceItem]] = {
    val ctx: TracingContext = TracingContext.extractItem(config.connectionCode, path)
    logger.info("bigquery_{}_extract_items_start {} path='{}'", kind, ctx, path.escapedValue: Any)

    (for {
      tableRef <- pathToRef(path)
      client <- clientHolder.mainClient(tableRef.project)
      // A missing table is a successful None here, which produces an empty result and a warning
      // rather than a failure.
      maybeTable <- client.getTable(tableRef)
      maybeSqlQuery = client.getSqlQuery(maybeTable)
      dataset = maybeTable.map(client.datasetFromSource(tableRef, _, path, refToPath, maybeSqlQuery))
    } yield {
      dataset match {
        case Some(_) => logger.debug("bigquery_{}_extract_items_success {} path='{}'", kind, ctx, path.escapedValue: Any)
        case None    => logger.warn("big_query_{}_extract_items_not_found {} path='{}'", kind, ctx, path.escapedValue: Any)
      }
      dataset.toVector
    }).recover {
      case e =>
        logger.error("bigquery_{}_extract_items_failure {} path='{}'", kind, ctx, path.escapedValue: Any, e)
        Vector.empty
    }
  }

  /** Builds a [[TableRef]] from a path.
    *
    * @param path
    *   The path
    * @return
    *   the equivalent reference
    */
  protected def pathToRef(path: ZeePath): Try[TableRef]

  /** retrieve the list of all visible project_id from the BigQuery instance specified in the configuration
    *
    * @return
    *   the list of all the projects
    */
  protected def listProjects(ctx: TracingContext): Try[Iterator[String]]

  override def collectDataSample(nativePath: ZeePath, sampleSize: Int): Try[Option[DataSample]] = {
    runSampling(nativePath) { (tableId, client) =>
      BigQueryDataSampler(client).sampleData(tableId, sampleSize)
    }
  }

  def accumulateIterator(zeePath: ZeePath, technicalNames: Seq[String], iteratorAccumulator: IteratorAccumulator): Unit = {
    // init and end bracket the analysis. runSampling reports failures through its Try, so end is
    // still reached when pathToRef, the client or the analysis fails; the failure is thrown after it.
    iteratorAccumulator.init()
    val analysis = runSampling(zeePath) { (tableRef, client) =>
      BigQueryFingerprintCollect(client, config).analyzeTable(tableRef, technicalNames, iteratorAccumulator)
    }
    iteratorAccumulator.end()
    analysis.get
  }

  private def runSampling[A](nativePath: ZeePath)(samplingOperation: (TableRef, BigQueryClient) => Try[A]): Try[A] =
    for {
      tableRef <- pathToRef(nativePath)
      // Sampling, row counts and schema reads use the fingerprint client, while inventory and
      // extraction use the main client.
      client <- clientHolder.fingerprintClient(tableRef.project)
      result <- samplingOperation(tableRef, client)
    } yield result

  /** Builds a Map binding each [[DataType]] of the table's schema to the list of each [[almero.connector.source.SourceItemName]] declared with it.
    */
  def resolveExistingFieldAndType(zeePath: ZeePath, technicalNames: Seq[String]): Try[Map[DataType, Seq[SourceItemName]]] =
    for {
      tableRef <- pathToRef(zeePath)
      client <- clientHolder.fingerprintClient(tableRef.project)
      // Unlike extractItems, a missing table here becomes a Failure carrying
      // CantReadTableException.
      table <- client.getTable(tableRef).flatMap(_.toTry(new CantReadTableException(tableRef, "table not found")))
      // Columns sharing a DataType end up in the same group; a type with no column has no key.
      fieldByType = client.extractSchema(table).map(sourceField => (sourceField.dataType, sourceField.name)).groupBy { case (dataType, _) => dataType }
    } yield fieldByType.view.mapValues { _.map { case (_, name) => name } }.toMap

  def estimateCount(zeePath: ZeePath): Try[Long] = {
    for {
      tableRef <- pathToRef(zeePath)
      client <- clientHolder.fingerprintClient(tableRef.project)
      table <- client.getTable(tableRef).flatMap(_.toTry(new CantReadTableException(tableRef, "table not found")))
    } yield BigQueryFingerprintCollect(client, config).fetchRowCount(table.getTableId)
  }

}
