/*
 * Declares a fixed set of technical-metadata descriptors for BigQuery tables and views, each
 * pairing a property id built from a constant UUID with a display label and a value kind. Every
 * descriptor is an immutable val, created once when the object first initialises. The `all`
 * sequence gathers every declared descriptor, so code that needs the full set can iterate it
 * rather than naming each val.
 */
package almero.connector.bigquery

import java.util.UUID

import almero.connector.source._

object BigQueryMetadata {
  /**
   * Project, dataset and table are the only descriptors built with requiredString; every other one
   * uses string, number or longText. If any UUID literal here were malformed, UUID.fromString
   * would throw IllegalArgumentException and the whole object would fail to initialise.
   */
  val projectTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("f817cce2-17f1-4ad5-a302-70d419c9c37c")),
    "Project"
  )

  /**
   * Each UUID must stay unique across the object, because it becomes the property id that
   * identifies the descriptor. Editing one gives that property a new identity, and a duplicate
   * would make two properties share an id.
   */
  val datasetTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("a996fa62-2cad-4b73-9311-a9c0d4195718")),
    "Dataset"
  )

  val tableTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("5062b875-85c1-4ec1-afe0-3638dc6f5bd4")),
    "Table"
  )

  val tableTypeTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("6a16e0b7-a243-41ea-843a-0a839c7fd545")),
    "Type"
  )

  /**
   * Created, expiration, last-modified and last-refresh-time are all string descriptors, so their
   * values are carried as text rather than as numbers.
   */
  val createdTm: StringSourceTechnicalMetadata =  SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("502aea06-213a-407a-a083-c42db9f3c47f")),
    "Created"
  )

  val expirationTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("ef0e1b89-62ba-486e-a718-6231874aa942")),
    "Expiration"
  )

  val lastModifiedTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("229847ed-6343-4786-b6a3-629fc6ba62c0")),
    "Last modified"
  )

  /**
   * Size, long-term size, row count and refresh interval are the only number descriptors here.
   */
  val sizeInBytesTm: NumberSourceTechnicalMetadata = SourceTechnicalMetadata.number(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("c128a347-734f-4cbc-8a34-69efa8fe748b")),
    "Size (bytes)"
  )

  val longTermSizeInBytesTm: NumberSourceTechnicalMetadata = SourceTechnicalMetadata.number(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("6ee40a99-453e-45b0-9b96-3d04385b0a7a")),
    "Long-Term Storage Size (bytes)"
  )

  val numRowsTm: NumberSourceTechnicalMetadata = SourceTechnicalMetadata.number(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("080a1b26-b9ee-454d-8ec3-a6de38935bc2")),
    "Number of rows"
  )

  val locationTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("46910a41-e6f0-45a9-b89f-700fb2d89f27")),
    "Data location"
  )

  // Materialized views

  val enableRefreshTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("dbbe6784-cc3a-49d3-9618-644b7d76fa51")),
    "Enable refresh"
  )

  val lastRefreshTimeTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("a242fc6c-dcfd-4ed8-82bb-0b08ae4e8917")),
    "Last refresh time"
  )

  /**
   * The unit, milliseconds, appears only in the label, so values stored under this id are expected
   * to already be in milliseconds.
   */
  val refreshIntervalTm: NumberSourceTechnicalMetadata = SourceTechnicalMetadata.number(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("9beb13a6-77c3-440a-a3c5-98406f3e3728")),
    "Refresh interval (ms)"
  )

  // Partitions

  val partitionedTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("4031122e-ac84-4804-af7d-ced3e63342e9")),
    "Is partitioned"
  )

  val partitionedByTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("cea7ec65-bd32-4887-a667-2cc2ec2ace0a")),
    "Partitioned by"
  )

  val partitionFieldTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("05dd021f-ced0-4d0d-8d9c-07383fe08052")),
    "Partitioned on field"
  )

  val partitionFilterTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("c64b88be-5841-4e26-b510-a84d38dbba5a")),
    "Partition filter"
  )

  /**
   * This is a single string descriptor, so the label's start, end and interval are three parts of
   * one value rather than three separate properties.
   */
  val partitionRangeTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("43312686-3a59-4cb3-966d-92c65deff4f6")),
    "Partition range (start, end, interval)"
  )

  // clustering

  val clusteringFieldsTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("337961b7-1b7c-4fad-86fc-f5a067bff5e6")),
    "Clustered by"
  )

  // labels

  val labelsTm: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("af18931c-2149-4fc2-9e95-7b41df826b36")),
    "Labels"
  )

  // SQL Definition

  val sqlQuery: LongTextSourceTechnicalMetadata = SourceTechnicalMetadata.longText(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("18c61716-e110-40c1-8ca2-3a1468842a4a")),
    "SQL Query"
  )

  /**
   * This is paired with the longText sqlQuery above: the query text sits in the long-text
   * descriptor, and this one holds only the dialect name as a short string.
   */
  val sqlDialect: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("b94ab627-9b06-4866-b304-47028baf5608")),
    "SQL Query dialect"
  )

  /**
   * Holds all 23 declared descriptors, each exactly once. The order differs slightly from the
   * declarations, since numRowsTm comes before sizeInBytesTm, and any caller iterating this Vector
   * sees this order. A new descriptor is left out of the set unless it is also added here. The
   * trailing comma is legal Scala because the closing parenthesis is on its own line.
   */
  val all: Seq[SourceTechnicalMetadata] = Vector(
    projectTm,
    datasetTm,
    tableTm,
    tableTypeTm,
    createdTm,
    expirationTm,
    lastModifiedTm,
    numRowsTm,
    sizeInBytesTm,
    longTermSizeInBytesTm,
    locationTm,
    enableRefreshTm,
    lastRefreshTimeTm,
    refreshIntervalTm,
    partitionedTm,
    partitionedByTm,
    partitionFieldTm,
    partitionFilterTm,
    partitionRangeTm,
    clusteringFieldsTm,
    labelsTm,
    sqlQuery,
    sqlDialect,
  )
}
