// Stand-in for the connector framework's SDK (the host that loads this connector): the column
// types that the host knows.
package almero.connector.source.datatype

sealed trait DataType

object DataType {
  case object BOOLEAN extends DataType
  case object NUMBER extends DataType
  case object DATE extends DataType
  case object TIMESTAMP extends DataType
  case object TIME extends DataType
  case object STRING extends DataType
  case object STRUCT extends DataType
  case object GEO extends DataType
  case object UNKNOWN extends DataType
}
