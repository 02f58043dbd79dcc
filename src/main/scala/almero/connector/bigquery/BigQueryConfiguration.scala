package almero.connector.bigquery

import java.util.regex.Pattern

import almero.connector.filter.Filter

/** The configuration of a BigQuery connection.
  *
  * @param connectionCode
  *   the connection's code, printed in the logs
  * @param projects
  *   the projects to inventory; the first one is the main client's project
  * @param jsonKey
  *   the service-account key of the main client
  * @param filter
  *   keeps the projects, datasets and tables that it accepts
  * @param partitionPattern
  *   the part of a table name that tells shards apart, replaced by `*`
  * @param fingerprintProjectId
  *   with fingerprintJsonKey, a separate project and key for sampling, row counts and schema reads
  * @param clientConfig
  *   what the clients are opened with
  */
final case class BigQueryConfiguration(
    connectionCode: String,
    projects: Seq[String],
    jsonKey: JsonKeyConfig,
    filter: Filter,
    partitionPattern: Option[Pattern] = None,
    fingerprintProjectId: Option[String] = None,
    fingerprintJsonKey: Option[JsonKeyConfig] = None,
    clientConfig: BigQueryClientConfiguration = BigQueryClientConfiguration()
)

/** A service-account key, in its JSON form. */
final case class JsonKeyConfig(json: String)

/** @param host
  *   the endpoint of the BigQuery service, the real one by default
  */
final case class BigQueryClientConfiguration(host: String = "https://bigquery.googleapis.com")
