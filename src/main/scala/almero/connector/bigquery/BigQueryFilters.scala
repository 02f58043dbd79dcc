/*
 * Holds the parsed filter keys for project, dataset and table; each .get throws if parsing fails.
 */
package almero.connector.bigquery

import almero.connector.filter.FilterKey

object BigQueryFilters {
  val projectFilterKey: FilterKey = FilterKey.parse("project").get
  val datasetFilterKey: FilterKey = FilterKey.parse("dataset").get
  val tableFilterKey: FilterKey = FilterKey.parse("table").get
}
