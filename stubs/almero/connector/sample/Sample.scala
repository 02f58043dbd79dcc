// Stand-in for the connector framework's SDK (the host that loads this connector): the data
// sample that a connector hands to the host, with only the members called.
package almero.connector.sample

import java.time.{Instant, LocalDate, LocalTime}

import scala.collection.mutable

/**
 * Models a data sample as typed fields plus records of cells: the of overloads wrap raw values as
 * cells, and DataSampleBuilder appends cells with newCell and closes each record with newRecord.
 * build returns only closed records.
 */
sealed trait SampleFieldType

object SampleFieldType {
  case object BOOLEAN extends SampleFieldType
  case object NUMBER extends SampleFieldType
  case object DATE extends SampleFieldType
  case object TIMESTAMP extends SampleFieldType
  case object TIME extends SampleFieldType
  case object STRING extends SampleFieldType
  case object STRUCT extends SampleFieldType
  case object GEO extends SampleFieldType
  case object UNKNOWN extends SampleFieldType
}

final case class SampleField(name: String, `type`: SampleFieldType)

sealed trait SampleCellValue

object SampleCellValue {
  case object Empty extends SampleCellValue
  final case class Text(value: String) extends SampleCellValue
  final case class Bool(value: Boolean) extends SampleCellValue
  final case class Number(value: BigDecimal) extends SampleCellValue
  final case class Date(value: LocalDate) extends SampleCellValue
  final case class Timestamp(value: Instant) extends SampleCellValue
  final case class Time(value: LocalTime) extends SampleCellValue

  val empty: SampleCellValue = Empty
  def of(value: String): SampleCellValue = Text(value)
  def of(value: Boolean): SampleCellValue = Bool(value)
  def of(value: java.math.BigDecimal): SampleCellValue = Number(BigDecimal(value))
  def of(value: LocalDate): SampleCellValue = Date(value)
  def of(value: Instant): SampleCellValue = Timestamp(value)
  def of(value: LocalTime): SampleCellValue = Time(value)
}

final case class DataSample(fields: Vector[SampleField], records: Vector[Vector[SampleCellValue]])

/** Collects the cells of the current record until newRecord closes it. */
final case class DataSampleBuilder(fields: Vector[SampleField]) {
  private val records = Vector.newBuilder[Vector[SampleCellValue]]
  private val cells = mutable.ArrayBuffer.empty[SampleCellValue]

  def newCell(cell: SampleCellValue): Unit = cells += cell

  def newRecord(): Unit = {
    records += cells.toVector
    cells.clear()
  }

  def build(): DataSample = DataSample(fields, records.result())
}
