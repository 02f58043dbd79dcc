package almero.connector.bigquery

import java.io.Closeable

import com.google.auth.Credentials
import com.google.common.cache.{ CacheBuilder, CacheLoader, LoadingCache }
import almero.connector.bigquery.GCPHelper.SingletonHttpTransportFactory

import scala.util.Try

/**
  * Holds the [[BigQueryClient]]s that will be used by the connector
  */
trait ClientHolder extends Closeable {

  /**
    * @param projectId the target project id
    * @return
    *   - A [[scala.util.Success]] with the main client for this project.
    *   - A [[scala.util.Failure]] if it was not possible to create a client with the right
    *     credentials for this project
    */
  def mainClient(projectId: String): Try[BigQueryClient]

  /**
    * @param projectId the target project id
    * @return
    *   - A [[scala.util.Success]] with the client used for fingerprinting this project.
    *   - A [[scala.util.Failure]] if it was not possible to create a client with the right
    *     credentials for this project
    */
  def fingerprintClient(projectId: String): Try[BigQueryClient]
}

object ClientHolder {
  def single(
      projectId: String,
      jsonKey: JsonKeyConfig,
      transportFactory: SingletonHttpTransportFactory,
      clientConfig: BigQueryClientConfiguration
  ): ClientHolder =
    new SingleClientHolder(projectId, jsonKey, transportFactory, clientConfig)

  def duo(
      mainProjectId: String,
      mainJsonKey: JsonKeyConfig,
      fingerprintProjectId: String,
      fingerprintJsonKey: JsonKeyConfig,
      transportFactory: SingletonHttpTransportFactory,
      clientConfig: BigQueryClientConfiguration
  ): ClientHolder =
    new DuoClientHolder(
      mainProjectId,
      mainJsonKey,
      fingerprintProjectId,
      fingerprintJsonKey,
      transportFactory,
      clientConfig
    )

  def byProject(
      jsonKey: JsonKeyConfig,
      transportFactory: SingletonHttpTransportFactory,
      clientConfig: BigQueryClientConfiguration
  ): ClientHolder =
    new ByProjectClientHolder(jsonKey, transportFactory, clientConfig)
}

/** ClientHolder where the same client is used for all operations */
final class SingleClientHolder(
    projectId: String,
    jsonKey: JsonKeyConfig,
    transportFactory: SingletonHttpTransportFactory,
    clientConfig: BigQueryClientConfiguration
) extends ClientHolder {
  /**
   * Lazy, so nothing opens until first use; a Failure from open is kept and returned on every
   * later call.
   */
  private lazy val client = BigQueryClient.open(projectId, jsonKey, transportFactory, clientConfig)

  /**
   * The projectId argument is ignored: every call gets the client of the configured project.
   */
  override def mainClient(projectId: String): Try[BigQueryClient] = client

  override def fingerprintClient(projectId: String): Try[BigQueryClient] = client

  override def close(): Unit = transportFactory.close()
}

/** ClientHolder where two clients are used: one for each operation */
final class DuoClientHolder(
    mainProjectId: String,
    mainJsonKey: JsonKeyConfig,
    fingerprintProjectId: String,
    fingerprintJsonKey: JsonKeyConfig,
    transportFactory: SingletonHttpTransportFactory,
    clientConfig: BigQueryClientConfiguration
) extends ClientHolder {

  /**
   * Each lazy val opens at most once, so a Failure stays the answer for its role.
   */
  private lazy val mainBigQueryClient =
    BigQueryClient.open(mainProjectId, mainJsonKey, transportFactory, clientConfig)

  private lazy val fingerprintBigQueryClient = BigQueryClient.open(
    fingerprintProjectId,
    fingerprintJsonKey,
    transportFactory,
    clientConfig
  )

  /**
   * projectId is ignored.
   */
  override def mainClient(projectId: String): Try[BigQueryClient] = mainBigQueryClient

  override def fingerprintClient(projectId: String): Try[BigQueryClient] = fingerprintBigQueryClient

  override def close(): Unit = transportFactory.close()
}

/**
  * ClientHolder where a dedicated client is used for each project.
  *
  * Clients are created on the fly for projects and stored in a cache in case they are used again.
  */
final class ByProjectClientHolder(
    jsonKey: JsonKeyConfig,
    transportFactory: SingletonHttpTransportFactory,
    clientConfig: BigQueryClientConfiguration
) extends ClientHolder {

  /**
   * Loaded once and shared by every project's client, so a credential Failure fails every project.
   */
  private lazy val credentials: Try[Credentials] = GCPHelper.loadCredentials(jsonKey, transportFactory)
  /**
   * No size or expiry limit: one entry per project stays for the holder's lifetime, Failures
   * included, so a failed open is never retried.
   */
  private val clientByProject: LoadingCache[String, Try[BigQueryClient]] =
    CacheBuilder
      .newBuilder()
      .build(new CacheLoader[String, Try[BigQueryClient]] {
        override def load(projectId: String): Try[BigQueryClient] = {
          credentials.flatMap { credentials =>
            BigQueryClient.open(projectId, credentials, transportFactory, clientConfig)
          }
        }
      })

  override def mainClient(projectId: String): Try[BigQueryClient] =
    // get may throw if loading throws; Try turns that into a Failure, and flatten merges it with a
    // Failure the loader returned.
    Try(clientByProject.get(projectId)).flatten

  override def fingerprintClient(projectId: String): Try[BigQueryClient] =
    // Main and fingerprint share the per-project client.
    mainClient(projectId)

  override def close(): Unit = transportFactory.close()
}
