package almero.connector.bigquery

import com.google.cloud.bigquery.{DatasetId, TableId}
import almero.connector.bigquery.BigQueryFilters._
import almero.connector.bigquery.GCPHelper.SingletonHttpTransportFactory
import almero.connector.source.ZeePath
import almero.connector.spi.TracingContext

import scala.util.{Failure, Success, Try}

/** The BigQuery connector that the host loads: a table's path is project / dataset / table. */
final class BigQueryConnector(config: BigQueryConfiguration, clientHolder: ClientHolder) extends BigQueryAbstractConnector(config, clientHolder) {

  override protected def kind: String = "bigquery"

  override protected def listProjects(ctx: TracingContext): Try[Iterator[String]] =
    Success(config.projects.iterator.filter(project => config.filter.accepts(Map(projectFilterKey -> project))))

  override protected def filterDataset(datasetId: DatasetId): Boolean =
    config.filter.accepts(Map(projectFilterKey -> datasetId.getProject, datasetFilterKey -> datasetId.getDataset))

  override protected def filterTable(tableId: TableId): Boolean =
    config.filter.accepts(Map(projectFilterKey -> tableId.getProject, datasetFilterKey -> tableId.getDataset, tableFilterKey -> tableId.getTable))

  override protected def refToPath(tableRef: TableRef): Try[ZeePath] =
    Success(ZeePath(Vector(tableRef.project, tableRef.dataset, tableRef.table)))

  override protected def pathToRef(path: ZeePath): Try[TableRef] =
    path.segments match {
      case Vector(project, dataset, table) => Success(TableRef(project, dataset, table))
      case _                               => Failure(new IllegalArgumentException(s"'${path.escapedValue}' is not a project/dataset/table path"))
    }
}

object BigQueryConnector {

  /** Creates the connector with the clients that the configuration calls for: a main and a fingerprint client when a
    * separate fingerprint project and key are set, else one client for a single project and one per project for several.
    */
  def apply(config: BigQueryConfiguration): BigQueryConnector = {
    val transportFactory = new SingletonHttpTransportFactory
    val clientHolder = (config.fingerprintProjectId, config.fingerprintJsonKey) match {
      case (Some(fingerprintProjectId), Some(fingerprintJsonKey)) =>
        ClientHolder.duo(config.projects.head, config.jsonKey, fingerprintProjectId, fingerprintJsonKey, transportFactory, config.clientConfig)
      case _ if config.projects.size == 1 => ClientHolder.single(config.projects.head, config.jsonKey, transportFactory, config.clientConfig)
      case _                              => ClientHolder.byProject(config.jsonKey, transportFactory, config.clientConfig)
    }
    new BigQueryConnector(config, clientHolder)
  }
}
