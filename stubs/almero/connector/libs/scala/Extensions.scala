// Stand-in for the connector framework's SDK (the host that loads this connector): only the
// members that the connector calls.
package almero.connector.libs.scala

import scala.util.{Failure, Success, Try}

object Extensions {
  implicit class TryExtensions[A](val attempt: Try[A]) extends AnyVal {
    /** Runs the handler on a Failure and returns the same Try. */
    def onFailure(handler: Throwable => Unit): Try[A] = {
      attempt.failed.foreach(handler)
      attempt
    }
  }

  implicit class OptionExtensions[A](val option: Option[A]) extends AnyVal {
    def toTry(exception: => Throwable): Try[A] = option.fold[Try[A]](Failure(exception))(Success(_))
  }
}
