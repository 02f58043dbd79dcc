// Stand-in for the connector framework's SDK (the host that loads this connector): the filter
// of a connection's configuration, with only the members called.
package almero.connector.filter

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

final case class FilterKey private (name: String)

object FilterKey {
  def parse(name: String): Try[FilterKey] =
    if (name.matches("[a-z][a-z_]*")) Success(new FilterKey(name))
    else Failure(new IllegalArgumentException(s"'$name' is not a filter key"))
}

/** Each rule is a pattern that the whole value of its key must match. */
final case class Filter(rules: Map[FilterKey, Regex]) {
  /** True when every given pair passes its key's rule; a key that has no rule, or that is not given, passes. */
  def accepts(values: Map[FilterKey, String]): Boolean =
    values.forall { case (key, value) => rules.get(key).forall(_.matches(value)) }

  override def toString: String = rules.map { case (key, rule) => s"${key.name}~$rule" }.mkString("[", ", ", "]")
}

object Filter {
  val acceptAll: Filter = Filter(Map.empty)
}
