// Stand-in for the connector framework's SDK (the host that loads this connector): the traits
// through which the host drives a connector, with only the members that the connector calls.
package almero.connector.spi

import almero.connector.sample.DataSample
import almero.connector.source.datatype.DataType
import almero.connector.source.{SourceItem, SourceItemName, SourcePath, ZeePath}

import scala.util.Try

trait DatasetCollect extends AutoCloseable {
  def inventory(): Try[Iterator[SourcePath]]
  def extractItems(path: ZeePath): Try[Iterable[SourceItem]]
  def close(): Unit
}

trait DataSampleCollect {
  def collectDataSample(nativePath: ZeePath, sampleSize: Int): Try[Option[DataSample]]
}

trait AnalyzeSamplingFromIterator {
  def accumulateIterator(zeePath: ZeePath, technicalNames: Seq[String], iteratorAccumulator: IteratorAccumulator): Unit
  def resolveExistingFieldAndType(zeePath: ZeePath, technicalNames: Seq[String]): Try[Map[DataType, Seq[SourceItemName]]]
  def estimateCount(zeePath: ZeePath): Try[Long]
}

/** The host's side of a fingerprint: it is given the values of the columns read, row by row. */
trait IteratorAccumulator {
  def init(): Unit
  /** Each row maps a column name to its value, None for null. */
  def accumulate(rows: Iterator[Map[String, Option[String]]]): Unit
  def end(): Unit
}

final case class TracingContext(connectionCode: String, operation: String, path: Option[ZeePath]) {
  override def toString: String =
    s"connection='$connectionCode' operation='$operation'" + path.fold("")(p => s" target='${p.escapedValue}'")
}

object TracingContext {
  def inventory(connectionCode: String): TracingContext = TracingContext(connectionCode, "inventory", None)
  def extractItem(connectionCode: String, path: ZeePath): TracingContext = TracingContext(connectionCode, "extract_item", Some(path))
}
