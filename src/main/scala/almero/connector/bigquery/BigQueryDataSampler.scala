/*
 * Fetches a small sample of rows from a BigQuery table or other table kind and turns it into a
 * DataSample with a simplified field schema. sampleData looks up the table through the client,
 * reads rows either by listing table data directly or by running a limited select query, then
 * takes the schema from the result or falls back to the table definition. Each cell is converted
 * by its field type, and any value that fails to convert is logged and stored as an empty cell.
 */
package almero.connector.bigquery

import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, ZoneOffset}

import com.google.cloud.bigquery._
import org.slf4j.LoggerFactory
import almero.connector.bigquery.RichTableExt.RichTableId
import almero.connector.sample._

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.Try

final class BigQueryDataSampler(client: BigQueryClient) {

  private val logger = LoggerFactory.getLogger(classOf[BigQueryDataSampler])

  /**
   * Gives Success(None) when the table is not found or no schema is available; Try.map also turns
   * exceptions thrown while querying or reading into a Failure.
   */
  def sampleData(tableRef: TableRef, sampleSize: Int): Try[Option[DataSample]] = {
    client.getTable(tableRef).map { tableOpt =>
      for {
        table <- tableOpt
        rawSample = querySample(table, sampleSize)
        rawSchema <- readRawSchema(table, rawSample)
      } yield readSample(table, rawSchema.getFields.asScala.toVector, rawSample)
    }
  }

  private def querySample(table: Table, sampleSize: Int): TableResult = {
    if (table.getDefinition[TableDefinition].getType == TableDefinition.Type.TABLE)
      // readSample reads only getValues, which holds just this page, so pageSize caps the sample
      // at sampleSize rows without starting a query job.
      table.list(BigQuery.TableDataListOption.pageSize(sampleSize.toLong))
    else {
      val tableQueryName = table.getTableId.queryTableName
      // Non-TABLE kinds such as views are sampled through a query with a limit instead of a data
      // listing.
      val sampleQuery = s"select * from `$tableQueryName` limit $sampleSize"
      client.bigQuery.query(QueryJobConfiguration.of(sampleQuery))
    }
  }

  private def readRawSchema(table: Table, rawSample: TableResult) = {
    // Each step is wrapped in Option because the result schema, the definition or its schema may
    // be null.
    Option(rawSample.getSchema).orElse(Option(table.getDefinition[TableDefinition]).flatMap(definition => Option(definition.getSchema)))
  }

  private def readSchema(fields: Vector[Field]): Vector[SampleField] = {
    fields.map(field => {
      SampleField(
        name = field.getName,
        `type` = readType(field.getType)
      )
    })
  }

  /**
   * Cell i of a row is matched to fields(i), and newRecord closes each row, so every row must add
   * exactly one cell per field.
   */
  private def readSample(table: Table, fields: Vector[Field], rawSample: TableResult): DataSample = {
    val builder = DataSampleBuilder(readSchema(fields))
    rawSample.getValues.forEach(row => {
      fields.zipWithIndex.foreach {
        case (f, i) =>
          val value = row.get(i)
          try {
            builder.newCell(readValue(f.getType, value))
          } catch {
            // An empty cell still goes in, which keeps the row's column count aligned with the
            // schema.
            case t: Throwable =>
              logger.warn("Error while reading sample from table {} column {} value='{}': {}", table.getTableId, f.getName, value, t.getMessage)
              builder.newCell(SampleCellValue.empty)
          }
      }
      builder.newRecord()
    })
    builder.build()
  }

  @tailrec
  private def readValue(fieldType: LegacySQLTypeName, fieldValue: FieldValue): SampleCellValue = {
    if (fieldValue.isNull) {
      return SampleCellValue.empty
    }
    fieldValue.getAttribute match {
      // Only the first element of an array is sampled, so [3, 5] gives 3 and an empty array gives
      // an empty cell; the recursive call is the last step, which @tailrec requires.
      case FieldValue.Attribute.REPEATED =>
        val repeatedValue = fieldValue.getRepeatedValue
        if (repeatedValue.isEmpty)
          return SampleCellValue.empty
        readValue(fieldType, repeatedValue.get(0))
      case FieldValue.Attribute.RECORD =>
        // Nested records give an empty cell even though readType reports them as STRUCT.
        SampleCellValue.empty
      case FieldValue.Attribute.PRIMITIVE =>
        fieldType match {
          case LegacySQLTypeName.STRING                                                                    => SampleCellValue.of(fieldValue.getStringValue)
          case LegacySQLTypeName.BOOLEAN                                                                   => SampleCellValue.of(fieldValue.getBooleanValue)
          case LegacySQLTypeName.BYTES | LegacySQLTypeName.FLOAT | LegacySQLTypeName.INTEGER | LegacySQLTypeName.NUMERIC | LegacySQLTypeName.BIGNUMERIC => SampleCellValue.of(fieldValue.getNumericValue)
          case LegacySQLTypeName.DATE                                                                      => SampleCellValue.of(LocalDate.parse(fieldValue.getStringValue))
          // timestamp values are in microseconds
          case LegacySQLTypeName.TIMESTAMP                                                                 => SampleCellValue.of(Instant.ofEpochMilli(fieldValue.getTimestampValue / 1000))
          // DATETIME carries no zone, so it is read as UTC: a value at 10:00 becomes the instant
          // 10:00Z.
          case LegacySQLTypeName.DATETIME                                                                  => SampleCellValue.of(LocalDateTime.parse(fieldValue.getStringValue).atZone(ZoneOffset.UTC).toInstant)
          case LegacySQLTypeName.TIME                                                                      => SampleCellValue.of(LocalTime.parse(fieldValue.getStringValue))
          case _                                                                                           => SampleCellValue.empty
        }
    }
  }

  /**
   * DATETIME and TIMESTAMP both map to TIMESTAMP, matching readValue, which turns both into an
   * Instant.
   */
  private def readType(bqType: LegacySQLTypeName): SampleFieldType = {
    bqType match {
      case LegacySQLTypeName.BOOLEAN   => SampleFieldType.BOOLEAN
      case LegacySQLTypeName.BYTES | LegacySQLTypeName.FLOAT | LegacySQLTypeName.INTEGER | LegacySQLTypeName.NUMERIC | LegacySQLTypeName.BIGNUMERIC  =>
        SampleFieldType.NUMBER
      case LegacySQLTypeName.DATE      => SampleFieldType.DATE
      case LegacySQLTypeName.DATETIME | LegacySQLTypeName.TIMESTAMP => SampleFieldType.TIMESTAMP
      case LegacySQLTypeName.RECORD | LegacySQLTypeName.JSON        => SampleFieldType.STRUCT
      case LegacySQLTypeName.STRING    => SampleFieldType.STRING
      case LegacySQLTypeName.TIME      => SampleFieldType.TIME
      case LegacySQLTypeName.GEOGRAPHY => SampleFieldType.GEO
      case _                           => SampleFieldType.UNKNOWN
    }
  }
}

object BigQueryDataSampler {
  def apply(client: BigQueryClient) = new BigQueryDataSampler(client)
}
