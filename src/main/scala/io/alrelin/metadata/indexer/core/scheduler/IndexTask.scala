package io.alrelin.metadata.indexer.core.scheduler

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.indexer.core.IndexerConnectionManager
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TapError.Regular
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TaskTap
import io.alrelin.metadata.indexer.core.service.Tap
import zio._

import java.time.ZonedDateTime

/** Index task description
 * @param id unique id to describe the task
 * @param run effect to be run for each target cluster
 * @param frequency frequency of this task on a target cluster basis
 * @param clusterParallelism how may cluster should be indexed concurrently
 * @param circuitBreaker config to setup circuit breaker logic
 * @param timeout timeout for this task (for each target cluster)
 * @param enabled if task is enabled
 */
final case class IndexTask[E, A](
    id: String,
    frequency: Duration,
    clusterParallelism: Int,
    circuitBreaker: TaskTap[E] = TaskTap[E](1.0, _ => true),
    run: (target: KafkaCluster) => ZIO[Scope & IndexerConnectionManager, E, A],
    timeout: Duration = Duration.Infinity,
    enabled: Boolean = true
)

object IndexTask {
  /**
   * Sealed and scheduler-private, so matches on it are checked for completeness and only scheduler
   * code creates these values.
   */
  private[scheduler] sealed trait TapError[E]

  object TapError {
    final case class Skipped[E]()  extends TapError[E]
    final case class Timeout[E]()  extends TapError[E]
    final case class Regular[E](err: E) extends TapError[E]
  }

  /** Circuit breaker configuration
   * @param errBound percentage of error to reach to open circuit
   * @param qualified classify if an error should be taken into account
   */
  final case class TaskTap[E](errBound: Double, qualified: E => Boolean) {
    /**
     * Each call builds a new tap keyed by ClusterId, so the error state belongs to whichever
     * caller holds it. Whatever the tap's third argument receives, it always yields Skipped.
     */
    def makeTap: UIO[Tap[ClusterId, TapError[E]]] =
      Tap.make(
        errBound,
        {
          // Only Regular errors that pass `qualified` count toward the error bound; Skipped and
          // Timeout never do, so rejected or timed-out runs do not push the tap further open.
          case Regular(e) => qualified(e)
          case _          => false
        },
        _ => TapError.Skipped()
      )
  }

  sealed trait TaskResult[E, A]
  object TaskResult    {
    /**
     * Reports a whole indexing run rather than one cluster.
     */
    final case class IndexationDone[E, A](startAt: ZonedDateTime, time: Duration)              extends TaskResult[E, A]
    final case class Success[E, A](cluster: KafkaCluster, result: A, time: Duration)           extends TaskResult[E, A]
    final case class Failure[E, A](cluster: KafkaCluster, error: E, time: Duration)            extends TaskResult[E, A]
    final case class Timeout[E, A](cluster: KafkaCluster)                                      extends TaskResult[E, A]
    final case class Skipped[E, A](cluster: KafkaCluster)                                      extends TaskResult[E, A]
    final case class UncaughtError[E, A](cluster: KafkaCluster, throwable: Throwable)          extends TaskResult[E, A]
  }
}
