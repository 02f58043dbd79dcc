// Example host: does the part of the connector framework's host, and no more. It configures the
// connector from its arguments, runs the inventory and each per-table job, and prints what they give.
package almero.connector.example

import java.nio.file.{Files, Paths}
import java.util.regex.Pattern

import almero.connector.bigquery._
import almero.connector.filter.{Filter, FilterKey}
import almero.connector.source.ZeePath
import almero.connector.spi.IteratorAccumulator

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object ExampleHost {

  /** Counts each column's values and distinct values, as a host's fingerprint would start. */
  final class CountingAccumulator extends IteratorAccumulator {
    val values: mutable.Map[String, Vector[Option[String]]] = mutable.LinkedHashMap.empty
    var ended = false

    override def init(): Unit = values.clear()

    override def accumulate(rows: Iterator[Map[String, Option[String]]]): Unit =
      rows.foreach(_.foreach { case (name, value) => values(name) = values.getOrElse(name, Vector.empty) :+ value })

    override def end(): Unit = ended = true

    override def toString: String =
      values.map { case (name, v) => s"$name: ${v.count(_.isDefined)} values, ${v.flatten.distinct.size} distinct" }.mkString("{", "; ", "}")
  }

  /** Arguments: name=value options (endpoint, key, projects, pattern, filter.KEY, fingerprint-project,
    * fingerprint-key, columns), then the paths to run the per-table jobs on, as project/dataset/table;
    * all the paths of the inventory when none is given.
    */
  def main(args: Array[String]): Unit = {
    val (options, paths) = args.partition(_.contains('='))
    val option = options.map(_.split("=", 2)).map(kv => kv(0) -> kv(1)).toMap
    def key(name: String) = option.get(name).map(file => JsonKeyConfig(Files.readString(Paths.get(file))))
    val filter = Filter(option.collect { case (name, rule) if name.startsWith("filter.") => FilterKey.parse(name.stripPrefix("filter.")).get -> rule.r })
    val config = BigQueryConfiguration(
      connectionCode = "example",
      projects = option("projects").split(',').toSeq,
      jsonKey = key("key").get,
      filter = filter,
      partitionPattern = option.get("pattern").map(Pattern.compile),
      fingerprintProjectId = option.get("fingerprint-project"),
      fingerprintJsonKey = key("fingerprint-key"),
      clientConfig = option.get("endpoint").fold(BigQueryClientConfiguration())(BigQueryClientConfiguration(_))
    )
    val connector = BigQueryConnector(config)
    val found = connector.inventory().map(_.map(_.path).toVector)
    print("inventory", found.map(_.map(_.escapedValue).mkString("\n  ", "\n  ", "")))
    val targets = if (paths.nonEmpty) paths.toVector.map(p => ZeePath(p.split('/').toVector)) else found.getOrElse(Vector.empty)
    targets.foreach { path =>
      println(s"== ${path.escapedValue}")
      print("item", connector.extractItems(path))
      print("sample", connector.collectDataSample(path, 2))
      val types = connector.resolveExistingFieldAndType(path, Nil)
      val columns = option.get("columns").map(_.split(',').toSeq).getOrElse(types.fold(_ => Nil, _.values.flatten.map(_.value).toSeq))
      val accumulator = new CountingAccumulator
      print("fingerprint", Try(connector.accumulateIterator(path, columns, accumulator)).map(_ => s"$accumulator ended=${accumulator.ended}"))
      print("types", types)
      print("count", connector.estimateCount(path))
    }
    connector.close()
  }

  private def print(job: String, result: Try[Any]): Unit = result match {
    case Success(value) => println(s"$job: $value")
    case Failure(e)     => println(s"$job failed: $e")
  }
}
