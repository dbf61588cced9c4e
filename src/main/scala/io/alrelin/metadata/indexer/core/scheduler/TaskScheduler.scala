/*
 * Runs an indexing task regularly on every listed Kafka cluster and emits one result per cluster,
 * then a closing summary for each run. execute builds a circuit-breaker tap and the log timezone
 * once, then drives the schedule. Each tick calls runOnce only while this instance is the leader.
 * runOnce runs the task on the clusters in parallel, maps each outcome to a TaskResult and appends
 * IndexationDone.
 */
package io.alrelin.metadata.indexer.core.scheduler

import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.common.utils.TimezoneForLogs
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.indexer.core.IndexerConnectionManager
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TaskResult
import io.alrelin.metadata.indexer.core.service.{LeaderElectionService, Tap}
import zio.stream.ZStream
import zio.{Clock, Schedule, ZIO, ZLayer}

import java.time.ZoneId

/** TaskScheduler executes the given task on all clusters regularly
  *
  * The task is executed once right away, then it is scheduled with the configured frequency.
  * Each run only happens while this instance is the leader.
  */
sealed abstract case class TaskScheduler private (
    kafkaClusterService: KafkaClusterService,
    connectionManager: IndexerConnectionManager,
    leaderElection: LeaderElectionService
) {

  def execute[E, A](
      task: IndexTask[E, A]
  ): ZStream[Any, Nothing, TaskResult[E, A]] = {
    ZStream.unwrap {
      for {
        // The tap is made once per execute call, so its breaker state is shared by all ticks and
        // clusters.
        tap <- task.circuitBreaker.makeTap
        timezoneForLogs <- TimezoneForLogs.zoneId
      }
      yield
        // The enabled flag is read once, when the stream is built; a disabled task yields an empty
        // stream.
        if (task.enabled)
          // The first tick fires at once, then one fires every frequency; ticks where this
          // instance is not the leader emit nothing.
          ZStream
            .fromSchedule(Schedule.once andThen Schedule.fixed(task.frequency))
            .tap(_ => ZIO.logInfo(s"Execute indexer task ${task.id}[${task.frequency.toString}] "))
            .flatMap(_ => runOnce(task, tap, timezoneForLogs).whenZIO(leaderElection.isLeader))
        else
          ZStream.empty
    }
  }

  private def runOnce[E, A](task: IndexTask[E, A], tap: Tap[ClusterId, IndexTask.TapError[E]], timezoneForLogs: ZoneId): ZStream[Any, Nothing, IndexTask.TaskResult[E, A]] = {
      ZStream.unwrap {
        for {
          // The start time is taken before clusters are listed and is zoned only for log display.
          start <- Clock.instant.map(_.atZone(timezoneForLogs))
          // runCollect waits for every cluster, so results appear only after the whole run; the
          // timing covers listing plus all clusters.
          tupled <- ZStream
            .fromIterableZIO {
              // A failure to list clusters becomes a defect, so no per-cluster results are
              // produced for that run.
              kafkaClusterService.listClusters(ListClustersFilter(None, None)).orDie
            }
            .mapZIOParUnordered(task.clusterParallelism) { cluster =>
              val run = for {
                _      <- ZIO.logDebug(s"Task ${task.id} start on cluster ${cluster.id}...")
                // Errors are wrapped as Regular before timeoutFail, so a timeout stays distinct
                // from task failures.
                result <- task
                  .run(cluster)
                  .mapError[IndexTask.TapError[E]](IndexTask.TapError.Regular(_))
                  .onInterrupt(ZIO.logDebug(s"Task ${task.id} has receive interrupt signal on cluster ${cluster.id}."))
                  .onTermination(cause => ZIO.logDebugCause(s"Task ${task.id} failed on cluster ${cluster.id}", cause))
                  .timeoutFail(IndexTask.TapError.Timeout())(task.timeout)
                _      <- ZIO.logDebug(s"Task ${task.id} succeeded on cluster ${cluster.id}.")
              } yield result
              // The scope releases connection resources after each cluster run, and Skipped can
              // only come from the tap.
              val runTap= tap(cluster.id, ZIO.scoped[IndexerConnectionManager](run)).provideLayer(ZLayer.succeed(connectionManager))
              // either turns typed failures into values, while defects reach catchAll as
              // UncaughtError, so the stream never fails.
              runTap.either.timed
                .map {
                  case (time, Right(result)) => IndexTask.TaskResult.Success[E, A](cluster, result, time)
                  case (time, Left(IndexTask.TapError.Timeout())) => IndexTask.TaskResult.Timeout[E, A](cluster)
                  case (time, Left(IndexTask.TapError.Regular(err))) => IndexTask.TaskResult.Failure[E, A](cluster, err, time)
                  case (_, Left(IndexTask.TapError.Skipped()))     => IndexTask.TaskResult.Skipped[E, A](cluster)
                }
                .tapErrorCause(cause =>
                  ZIO.logErrorCause(s"Uncaught error when executing task ${task.id} on cluster ${cluster.id}.", cause)
                )
                .absorb
                .catchAll(throwable => ZIO.succeed(IndexTask.TaskResult.UncaughtError[E, A](cluster, throwable)))
            }
            .runCollect
            .timed
          (time, results) = tupled
        } yield ZStream.fromIterable(results.appended(IndexTask.TaskResult.IndexationDone[E, A](start, time)))
      }
  }
}

object TaskScheduler {

  /**
   * Reads the three services from the environment; live wraps this as a layer.
   */
  def make(): ZIO[KafkaClusterService with IndexerConnectionManager with LeaderElectionService, Nothing, TaskScheduler] =
    for {
      clusters      <- ZIO.service[KafkaClusterService]
      manager       <- ZIO.service[IndexerConnectionManager]
      leaderService <- ZIO.service[LeaderElectionService]
    } yield new TaskScheduler(clusters, manager, leaderService) {}

  def live(): ZLayer[KafkaClusterService with IndexerConnectionManager with LeaderElectionService, Nothing, TaskScheduler] = ZLayer(make())
}
