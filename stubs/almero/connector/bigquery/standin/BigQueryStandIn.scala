// Stand-in for the BigQuery service and its sign-in, which can't be reached from here: a small HTTP
// server on loopback that answers the REST calls that google-cloud-bigquery makes for this
// connector, from a JSON data file (see the README). It signs in any service-account key that asks
// it for a token, and runs only the queries that the connector sends:
// select * | columns | count(*) from `project.dataset.table` [limit n].
package almero.connector.bigquery.standin

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.security.KeyPairGenerator
import java.util.{Base64, UUID}
import java.util.zip.GZIPInputStream

import com.google.gson.{Gson, JsonArray, JsonElement, JsonNull, JsonObject, JsonParser, JsonPrimitive}
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.jdk.CollectionConverters._

final class BigQueryStandIn private (data: JsonObject, port: Int) {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  private val tokens = java.util.concurrent.ConcurrentHashMap.newKeySet[String]()
  private val Api = "/bigquery/v2/projects/([^/]+)(?:/datasets(?:/([^/]+)(?:/tables(?:/([^/]+)(/data)?)?)?)?|/(queries))".r
  private val Select = "(?is)\\s*select\\s+(.+?)\\s+from\\s+`([^`]+)`(?:\\s+limit\\s+(\\d+))?\\s*".r

  private final case class ApiError(code: Int, reason: String, message: String) extends Exception(message)

  server.createContext("/", exchange => respond(exchange))
  server.start()

  def endpoint: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  /** Writes a service-account key, made on the spot, whose tokens this stand-in hands out. */
  def writeKeyFile(keyFile: Path): Path = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    val encoded = Base64.getMimeEncoder(64, "\n".getBytes(UTF_8)).encodeToString(generator.generateKeyPair().getPrivate.getEncoded)
    val key = Map(
      "type" -> "service_account",
      "project_id" -> data.keySet().asScala.head,
      "private_key_id" -> UUID.randomUUID().toString,
      "private_key" -> s"-----BEGIN PRIVATE KEY-----\n$encoded\n-----END PRIVATE KEY-----\n",
      "client_email" -> "connector@stand-in.iam.gserviceaccount.com",
      "client_id" -> "1",
      "token_uri" -> s"$endpoint/token"
    )
    Files.write(keyFile, new Gson().toJson(key.asJava).getBytes(UTF_8))
  }

  private def respond(exchange: HttpExchange): Unit = {
    val (status, body) =
      try (200, route(exchange))
      catch {
        case e: ApiError => (e.code, error(e))
        case e: Exception => (500, error(ApiError(500, "internalError", e.toString)))
      }
    val bytes = body.toString.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def error(e: ApiError): JsonObject =
    json("error" -> json("code" -> e.code, "message" -> e.message, "errors" -> array(json("reason" -> e.reason, "message" -> e.message))))

  private def route(exchange: HttpExchange): JsonElement = {
    val path = exchange.getRequestURI.getPath
    val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, UTF_8)
    }.toMap
    if (path == "/token") {
      val token = UUID.randomUUID().toString
      tokens.add(token)
      return json("access_token" -> token, "token_type" -> "Bearer", "expires_in" -> 3600)
    }
    val authorization = Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("")
    if (!tokens.contains(authorization.stripPrefix("Bearer "))) throw ApiError(401, "unauthorized", "Request had invalid authentication credentials.")
    path match {
      case Api(project, _, _, _, "queries") =>
        datasets(project) // a query runs in a project that exists
        val gzipped = exchange.getRequestHeaders.getFirst("Content-Encoding") == "gzip"
        val in = if (gzipped) new GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody
        val body = JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject
        val (fields, rows) = run(body.get("query").getAsString)
        val jobReference = json("projectId" -> project, "jobId" -> UUID.randomUUID().toString, "location" -> "US")
        json("kind" -> "bigquery#queryResponse", "jobReference" -> jobReference, "jobComplete" -> true, "schema" -> json("fields" -> fields),
          "rows" -> array(rows.map(cells): _*), "totalRows" -> rows.size.toString)
      case Api(project, null, _, _, _) =>
        json("kind" -> "bigquery#datasetList", "datasets" -> array(datasets(project).keySet().asScala.toSeq.map { dataset =>
          json("kind" -> "bigquery#dataset", "id" -> s"$project:$dataset", "datasetReference" -> json("projectId" -> project, "datasetId" -> dataset))
        }: _*))
      case Api(project, dataset, null, _, _) =>
        json("kind" -> "bigquery#tableList", "tables" -> array(tables(project, dataset).keySet().asScala.toSeq.map { table =>
          val resource = tableResource(project, dataset, table)
          json("kind" -> "bigquery#table", "id" -> resource.get("id"), "tableReference" -> resource.get("tableReference"), "type" -> resource.get("type"))
        }: _*))
      case Api(project, dataset, table, null, _) => tableResource(project, dataset, table)
      case Api(project, dataset, table, _, _) =>
        val rows = tableRows(project, dataset, table)
        val start = query.get("pageToken").orElse(query.get("startIndex")).fold(0)(_.toInt)
        val end = query.get("maxResults").fold(rows.size)(n => math.min(rows.size, start + n.toInt))
        val page = json("kind" -> "bigquery#tableDataList", "totalRows" -> rows.size.toString, "rows" -> array(rows.slice(start, end).map(cells): _*))
        if (end < rows.size) page.addProperty("pageToken", end.toString)
        page
      case _ => throw ApiError(404, "notFound", s"Not found: $path")
    }
  }

  private def datasets(project: String): JsonObject =
    Option(data.getAsJsonObject(project)).getOrElse(throw ApiError(404, "notFound", s"Not found: Project $project"))

  private def tables(project: String, dataset: String): JsonObject =
    Option(datasets(project).getAsJsonObject(dataset)).getOrElse(throw ApiError(404, "notFound", s"Not found: Dataset $project:$dataset"))
      .getAsJsonObject("tables")

  private def table(project: String, dataset: String, table: String): JsonObject =
    Option(tables(project, dataset).getAsJsonObject(table)).getOrElse(throw ApiError(404, "notFound", s"Not found: Table $project:$dataset.$table"))

  /** The table as tables.get gives it: the data file's resource less its rows, with its reference, location and row count. */
  private def tableResource(project: String, dataset: String, name: String): JsonObject = {
    val resource = table(project, dataset, name).deepCopy()
    val rows = Option(resource.remove("rows"))
    resource.addProperty("kind", "bigquery#table")
    resource.addProperty("id", s"$project:$dataset.$name")
    resource.add("tableReference", json("projectId" -> project, "datasetId" -> dataset, "tableId" -> name))
    resource.addProperty("location", datasets(project).getAsJsonObject(dataset).get("location").getAsString)
    if (!resource.has("type")) resource.addProperty("type", "TABLE")
    rows.foreach(r => resource.addProperty("numRows", r.getAsJsonArray.size.toString))
    resource
  }

  private def tableRows(project: String, dataset: String, name: String): Vector[JsonArray] =
    Option(table(project, dataset, name).getAsJsonArray("rows")).toVector.flatMap(_.asScala.map(_.getAsJsonArray))

  /** Runs a query; a view's or a materialized view's own query is run first. */
  private def run(sql: String): (JsonArray, Vector[JsonArray]) = sql match {
    case Select(projection, name, limit) =>
      val Array(project, dataset, tableName) = name.split('.')
      val source = table(project, dataset, tableName)
      val (fields, allRows) = Seq("view", "materializedView").flatMap(kind => Option(source.getAsJsonObject(kind))).headOption match {
        case Some(definition) => run(definition.get("query").getAsString)
        case None             => (source.getAsJsonObject("schema").getAsJsonArray("fields"), tableRows(project, dataset, tableName))
      }
      val rows = Option(limit).fold(allRows)(n => allRows.take(n.toInt))
      projection.trim.toLowerCase match {
        case "*"        => (fields, rows)
        case "count(*)" => (array(json("name" -> "f0_", "type" -> "INTEGER")), Vector(array(new JsonPrimitive(allRows.size.toString))))
        case _ =>
          val names = fields.asScala.map(_.getAsJsonObject.get("name").getAsString).toVector
          val columns = projection.split(',').map(_.trim.stripPrefix("`").stripSuffix("`")).map { column =>
            val index = names.indexOf(column)
            if (index < 0) throw ApiError(400, "invalidQuery", s"Unrecognized name: $column")
            index
          }
          (array(columns.map(fields.get).toIndexedSeq: _*), rows.map(row => array(columns.map(row.get).toIndexedSeq: _*)))
      }
    case _ => throw ApiError(400, "invalidQuery", s"The stand-in does not run: $sql")
  }

  /** A row in the REST form: each value a {"v": ...} cell holding a string, a list of cells or a record of cells. */
  private def cells(row: JsonArray): JsonObject = json("f" -> array(row.asScala.toSeq.map(value => json("v" -> cellValue(value))): _*))

  private def cellValue(value: JsonElement): JsonElement = value match {
    case list: JsonArray   => array(list.asScala.toSeq.map(element => json("v" -> cellValue(element))): _*)
    case record: JsonObject => cells(record.getAsJsonArray("f"))
    case _: JsonNull        => JsonNull.INSTANCE
    case primitive          => new JsonPrimitive(primitive.getAsString)
  }

  private def json(members: (String, Any)*): JsonObject = {
    val obj = new JsonObject
    members.foreach {
      case (key, value: JsonElement) => obj.add(key, value)
      case (key, value: String)      => obj.addProperty(key, value)
      case (key, value: Boolean)     => obj.addProperty(key, value)
      case (key, value: Int)         => obj.addProperty(key, value)
      case (key, value)              => throw new IllegalArgumentException(s"$key: $value")
    }
    obj
  }

  private def array(elements: JsonElement*): JsonArray = {
    val list = new JsonArray
    elements.foreach(list.add)
    list
  }
}

object BigQueryStandIn {

  /** Starts the stand-in on a port of loopback (0 for any free one) with the projects of a data file. */
  def start(port: Int, dataFile: Path): BigQueryStandIn =
    new BigQueryStandIn(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject, port)

  /** Arguments: port, data file, where to write the service-account key. */
  def main(args: Array[String]): Unit = {
    val standIn = start(args(0).toInt, Paths.get(args(1)))
    standIn.writeKeyFile(Paths.get(args(2)))
    println(s"BigQuery stand-in at ${standIn.endpoint}, key written to ${args(2)}; Ctrl-C stops it")
  }
}
