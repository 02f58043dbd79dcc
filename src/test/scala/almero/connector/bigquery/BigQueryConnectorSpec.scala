package almero.connector.bigquery

import java.nio.file.{Files, Paths}
import java.time.{Instant, LocalDate, LocalTime}
import java.util.regex.Pattern

import almero.connector.bigquery.standin.BigQueryStandIn
import almero.connector.filter.{Filter, FilterKey}
import almero.connector.sample.SampleCellValue
import almero.connector.sample.SampleCellValue.{Bool, Empty, Number, Text}
import almero.connector.source.datatype.DataType
import almero.connector.source.{SourceDataset, SourceItemName, ZeePath}
import almero.connector.spi.IteratorAccumulator
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite

/** Runs each job of the connector through BigQueryConnector against the BigQuery stand-in and its data file. */
class BigQueryConnectorSpec extends AnyFunSuite with BeforeAndAfterAll {

  private val standIn = BigQueryStandIn.start(0, Paths.get("stubs/bigquery-data.json"))
  private val key = JsonKeyConfig(Files.readString(standIn.writeKeyFile(Files.createTempFile("stand-in-key", ".json"))))

  override def afterAll(): Unit = standIn.stop()

  private def connector(projects: Seq[String], filter: Filter = Filter.acceptAll, pattern: Option[String] = None, fingerprintProject: Option[String] = None) =
    BigQueryConnector(
      BigQueryConfiguration("test", projects, key, filter, pattern.map(Pattern.compile), fingerprintProject, fingerprintProject.map(_ => key),
        BigQueryClientConfiguration(standIn.endpoint)))

  private lazy val shop = connector(Seq("shop"))
  private def path(escaped: String) = ZeePath(escaped.split('/').toVector)
  private def paths(c: BigQueryConnector) = c.inventory().get.map(_.path.escapedValue).toVector

  test("connect: one client lists each shard; close shuts the transport") {
    val single = connector(Seq("shop"))
    assert(paths(single).contains("shop/sales/events_20240101") && paths(single).contains("shop/sales/events_20240102"))
    assert(single.estimateCount(path("shop/sales/orders")).get == 3)
    single.close()
    assert(single.estimateCount(path("shop/sales/orders")).isFailure)
  }

  test("inventory: a client per project, partitioned names collapsed") {
    assert(paths(connector(Seq("shop", "analytics"), pattern = Some("_\\d+$"))) == Vector(
      "shop/sales/orders", "shop/sales/big_orders", "shop/sales/legacy_orders", "shop/sales/customer_orders", "shop/sales/events*",
      "shop/hr/staff", "analytics/web/sessions"))
  }

  test("inventory: the filter on project, dataset and table") {
    def key(name: String) = FilterKey.parse(name).get
    val filter = Filter(Map(key("project") -> "shop".r, key("dataset") -> "sales".r, key("table") -> "orders|events.*".r))
    assert(paths(connector(Seq("shop", "analytics"), filter)) == Vector("shop/sales/orders", "shop/sales/events_20240101", "shop/sales/events_20240102"))
  }

  test("duo: inventory through the main client, fingerprint jobs through the fingerprint project") {
    val duo = connector(Seq("shop"), fingerprintProject = Some("nowhere"))
    assert(paths(duo).size == 7)
    assert(duo.estimateCount(path("shop/sales/orders")).failed.get.getMessage.contains("nowhere"))
  }

  test("a path of another shape than project/dataset/table fails every job") {
    assert(shop.extractItems(path("shop/sales")).get.isEmpty)
    assert(shop.estimateCount(path("shop/sales")).failed.get.isInstanceOf[IllegalArgumentException])
  }

  test("extractItems: columns and the metadata of each kind of table") {
    def metadata(p: String): Map[String, Any] = shop.extractItems(path(p)).get.toSeq match {
      case Seq(d: SourceDataset) => d.technicalMetadata.map(v => v.metadata.label -> v.value).toMap
    }
    val orders = shop.extractItems(path("shop/sales/orders")).get.head.asInstanceOf[SourceDataset]
    assert(orders.fields.map(_.name.value).take(3) == Seq("id", "customer", "amount"))
    assert(metadata("shop/sales/orders").toSeq.sortBy(_._1) == Seq(
      "Created" -> "2024-01-01T00:00:00Z", "Data location" -> "EU", "Dataset" -> "sales", "Expiration" -> "2026-01-01T00:00:00Z",
      "Is partitioned" -> "false", "Labels" -> "env=prod, team=sales", "Last modified" -> "2024-01-02T00:00:00Z",
      "Long-Term Storage Size (bytes)" -> BigDecimal(1024), "Number of rows" -> BigDecimal(3), "Project" -> "shop",
      "Size (bytes)" -> BigDecimal(2048), "Table" -> "orders", "Type" -> "TABLE"))
    val view = metadata("shop/sales/big_orders")
    assert(view("SQL Query").toString.startsWith("select `id`") && view("SQL Query dialect") == "standard" && view("Type") == "VIEW")
    assert(metadata("shop/sales/legacy_orders")("SQL Query dialect") == "legacy")
    val materialized = metadata("shop/sales/customer_orders")
    assert(materialized("Enable refresh") == "true" && materialized("Refresh interval (ms)") == BigDecimal(1800000))
    assert(materialized("Last refresh time") == "2024-01-01T12:00:00Z" && materialized("SQL Query dialect") == "standard")
    val range = metadata("shop/hr/staff")
    assert(range("Partitioned by") == "RANGE" && range("Partition range (start, end, interval)") == "0, 100, 10" && range("Clustered by") == "team, name")
    val time = metadata("analytics/web/sessions")
    assert(time("Partitioned by") == "DAY" && time("Partitioned on field") == "started_on" && time("Partition filter") == "true")
    assert(metadata("shop/sales/events*")("Table") == "events*")
    assert(shop.extractItems(path("shop/sales/nope")).get.isEmpty)
  }

  test("collectDataSample: cells typed as read, at most n rows, a view through a query") {
    val sample = shop.collectDataSample(path("shop/sales/orders"), 2).get.get
    assert(sample.records == Vector(
      Vector(Number(1), Text("ada"), Number(BigDecimal("12.50")), Bool(true), SampleCellValue.of(LocalDate.parse("2024-01-01")),
        SampleCellValue.of(Instant.parse("2024-01-01T10:00:00Z")), SampleCellValue.of(Instant.parse("2024-01-02T08:30:00Z")),
        SampleCellValue.of(LocalTime.parse("09:15")), Text("new"), Empty),
      Vector(Number(2), Text("bob"), Number(7), Bool(false), SampleCellValue.of(LocalDate.parse("2024-01-02")),
        SampleCellValue.of(Instant.parse("2024-01-02T10:00:00Z")), Empty, SampleCellValue.of(LocalTime.parse("18:00")), Empty, Empty)))
    assert(shop.collectDataSample(path("shop/sales/big_orders"), 1).get.get.records == Vector(Vector(Number(1), Text("ada"), Number(BigDecimal("12.50")))))
    assert(shop.collectDataSample(path("shop/sales/nope"), 2).get.isEmpty)
  }

  test("accumulateIterator: the values of the named columns between init and end, end also for a missing table, whose failure is thrown") {
    final class Recorder extends IteratorAccumulator {
      var calls: Vector[Any] = Vector.empty
      override def init(): Unit = calls :+= "init"
      override def accumulate(rows: Iterator[Map[String, Option[String]]]): Unit = calls ++= rows
      override def end(): Unit = calls :+= "end"
    }
    val recorder = new Recorder
    shop.accumulateIterator(path("shop/sales/events*"), Seq("event", "missing"), recorder)
    assert(recorder.calls == Vector("init", Map("event" -> Some("open")), Map("event" -> Some("close")), "end"))
    val missing = new Recorder
    intercept[CantReadTableException](shop.accumulateIterator(path("shop/sales/nope"), Seq("event"), missing))
    assert(missing.calls == Vector("init", "end"))
  }

  test("resolveExistingFieldAndType: columns grouped by type; a missing table can't be read") {
    val types = shop.resolveExistingFieldAndType(path("shop/hr/staff"), Nil).get
    assert(types == Map(DataType.NUMBER -> Seq(SourceItemName("id")), DataType.STRING -> Seq(SourceItemName("name"), SourceItemName("team"))))
    assert(shop.resolveExistingFieldAndType(path("shop/sales/nope"), Nil).failed.get.isInstanceOf[CantReadTableException])
  }

  test("estimateCount: rows of a table and of a matched shard; a missing table can't be read") {
    assert(shop.estimateCount(path("shop/sales/orders")).get == 3)
    assert(shop.estimateCount(path("shop/sales/events*")).get == 2)
    assert(shop.estimateCount(path("shop/sales/nope")).failed.get.isInstanceOf[CantReadTableException])
  }
}
