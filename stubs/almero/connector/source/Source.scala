// Stand-in for the connector framework's SDK (the host that loads this connector): the paths,
// items and technical metadata that a connector hands to the host, with only the members called.
package almero.connector.source

import java.util.UUID

import almero.connector.source.datatype.DataType

/** A path of the host's catalogue, one segment per level. */
final case class ZeePath(segments: Vector[String]) {
  def escapedValue: String = segments.map(_.replace("\\", "\\\\").replace("/", "\\/")).mkString("/")
}

final case class SourcePath(path: ZeePath, label: Option[String] = None)

final case class SourceItemName(value: String)

final case class SourcePropertyId(uuid: UUID)

object SourcePropertyId {
  def propertyIdFromUUID(uuid: UUID): SourcePropertyId = SourcePropertyId(uuid)
}

sealed trait SourceTechnicalMetadata {
  def id: SourcePropertyId
  def label: String
}

/** A value of one technical metadata entry of an item. */
final case class SourceTechnicalMetadataValue(metadata: SourceTechnicalMetadata, value: Any)

final case class StringSourceTechnicalMetadata(id: SourcePropertyId, label: String, required: Boolean) extends SourceTechnicalMetadata {
  def apply(value: String): SourceTechnicalMetadataValue = SourceTechnicalMetadataValue(this, value)
}

final case class NumberSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata {
  def apply(value: BigDecimal): SourceTechnicalMetadataValue = SourceTechnicalMetadataValue(this, value)
}

final case class LongTextSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata {
  def apply(value: String): SourceTechnicalMetadataValue = SourceTechnicalMetadataValue(this, value)
}

object SourceTechnicalMetadata {
  def requiredString(id: SourcePropertyId, label: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, label, required = true)
  def string(id: SourcePropertyId, label: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, label, required = false)
  def number(id: SourcePropertyId, label: String): NumberSourceTechnicalMetadata = NumberSourceTechnicalMetadata(id, label)
  def longText(id: SourcePropertyId, label: String): LongTextSourceTechnicalMetadata = LongTextSourceTechnicalMetadata(id, label)
}

/** What a connector extracts at a path. */
sealed trait SourceItem {
  def path: ZeePath
}

final case class SourceField(name: SourceItemName, dataType: DataType)

/** A table-like item: its columns and its technical metadata values. */
final case class SourceDataset(
    path: ZeePath,
    name: SourceItemName,
    fields: Seq[SourceField],
    technicalMetadata: Seq[SourceTechnicalMetadataValue]
) extends SourceItem
