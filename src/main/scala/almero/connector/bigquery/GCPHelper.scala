package almero.connector.bigquery

import java.io.{ByteArrayInputStream, Closeable}
import java.nio.charset.StandardCharsets

import com.google.api.client.http.HttpTransport
import com.google.api.client.http.apache.v2.ApacheHttpTransport
import com.google.auth.Credentials
import com.google.auth.http.HttpTransportFactory
import com.google.auth.oauth2.ServiceAccountCredentials

import scala.util.Try

object GCPHelper {

  /** Hands out one HTTP transport, shared by every client and credential of a connector, and shuts it in close(). */
  final class SingletonHttpTransportFactory extends HttpTransportFactory with Closeable {
    private lazy val transport: HttpTransport = new ApacheHttpTransport()

    override def create(): HttpTransport = transport

    override def close(): Unit = transport.shutdown()
  }

  /** Loads the credentials of a service-account key; its tokens are asked for through the transport factory. */
  def loadCredentials(jsonKey: JsonKeyConfig, transportFactory: HttpTransportFactory): Try[Credentials] =
    Try(ServiceAccountCredentials.fromStream(new ByteArrayInputStream(jsonKey.json.getBytes(StandardCharsets.UTF_8)), transportFactory))
}
