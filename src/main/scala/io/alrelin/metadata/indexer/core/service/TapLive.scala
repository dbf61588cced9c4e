package io.alrelin.metadata.indexer.core.service

import io.alrelin.metadata.indexer.core.service.Tap.TapState
import io.alrelin.metadata.indexer.core.service.Tap.TapState.*
import zio.*

class TapLive[K, E](
    ref: Ref[Map[K, TapState]],
    errBound: Double,
    qualified: E => Boolean,
    rejected: K => E
) extends Tap[K, E] {

  private def getState(key: K) = ref.get.map(_.getOrElse(key, TapState.init))

  // Adds to the key's current history, so results of concurrent calls for the same key all stay.
  private def record(key: K, result: Boolean) = ref.update(m => m.updated(key, m.getOrElse(key, TapState.init).addResult(result)))

  private def process[R, A](key: K, state: TapState, f: ZIO[R, E, A]) =
    // Passes while failures stay within the bound: with errBound 0.1 and 100 entries, 10 failures
    // pass and 11 reject. An empty history passes since 0 <= 0.
    if (state.failed <= state.size * errBound)
      f.tapBoth(
        error => record(key, !qualified(error)),
        _ => record(key, true)
      )
    else
      // rejected calls are recorded as successes so the tap can reopen over time
      record(key, true) *> ZIO.fail(rejected(key))

  override def apply[R, A](key: K, f: ZIO[R, E, A]): ZIO[R, E, A] = {
    for {
      state  <- getState(key)
      result <- process(key, state, f)
    } yield result
  }

  override def removeKeys(keysToRemove: Set[K]): UIO[Unit] =
    // Removed keys restart with an empty history.
    ref.update(_ -- keysToRemove)

  override def keys: UIO[Set[K]] = ref.get.map(_.keySet)
}
