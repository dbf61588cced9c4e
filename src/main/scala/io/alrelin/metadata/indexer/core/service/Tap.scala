package io.alrelin.metadata.indexer.core.service

import zio.*

/** A Tap that let's fixed a max defined failure rate per key. A Failure rate is defined by the number of error /
  * requests within the N latest requests where N is defined by [[Tap#tailSize]] E.g A client has had 10 errors within
  * the last 100 requests Accepted errors can still pass through the tap by defining a qualified function from E. This
  * lets to define technical errors that should be taken in account when computing the error rate.
  * @tparam K:
  *   tap indexed by key.
  * @tparam E:
  *   Custom error type.
  */
trait Tap[K, E] {
  def apply[R, A](key: K, f: ZIO[R, E, A]): ZIO[R, E, A]

  def removeKeys(keysToRemove: Set[K]): UIO[Unit]

  def keys: UIO[Set[K]]
}

object Tap {

  /** Build a tap layer
    * @param errBound:
    *   accepted failure rate before a tap more let requests pass through.
    * @param qualified:
    *   service owner's defined function that indicates which error will be taken into account for computing the failure
    *   rate within the last N requests.
    * @param rejected:
    *   service owner's defined error to send when a request by a tapped client is not sent because the failure rate has
    *   been met.
    */
  def live[K: Tag, E: Tag](
      errBound: Double,
      qualified: E => Boolean,
      rejected: K => E
  ): ULayer[Tap[K, E]] =
    ZLayer(make(errBound, qualified, rejected))

  def make[K, E](
      errBound: Double,
      qualified: E => Boolean,
      rejected: K => E
  ): UIO[Tap[K, E]] =
    // One Ref holds every key's history.
    Ref
      .make(Map.empty[K, TapState])
      .map(new TapLive[K, E](_, errBound, qualified, rejected))

  /**
   * Window size: only the latest 100 results per key count towards the failure rate.
   */
  val tailSize: Int = 100

  /**
   * One entry per request, newest at the head; false marks a counted failure, true anything else.
   */
  type TapState = List[Boolean]
  object TapState {
    def init: TapState = List.empty

    extension (state: TapState) {

      /**
       * Prepending then taking tailSize keeps at most 100 entries, so the oldest result drops off
       * once the window is full.
       */
      def addResult(boolean: Boolean): TapState = (boolean :: state).take(tailSize)
      def failed: Int                           = state.count(!_)
      def size: Int                             = state.size
    }
  }
}
