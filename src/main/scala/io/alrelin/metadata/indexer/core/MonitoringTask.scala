/*
 * Builds a scheduled per-cluster monitoring task and runs it through the TaskScheduler, logging
 * every result it reports. A shared Ref maps each cluster id to that cluster's last topic
 * descriptions. make reads Config and MonitoringRunner and wraps run into an IndexTask. run gives
 * the runner the cluster's previous map and stores what it returns. Create the Ref once with
 * buildState and pass that same Ref to runTask so stored results persist between executions.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.{TaskResult, TaskTap}
import io.alrelin.metadata.indexer.core.scheduler.{IndexTask, TaskScheduler}
import zio.kafka.admin.AdminClient.TopicDescription
import zio.{Duration, Ref, Scope, UIO, ZIO}

object MonitoringTask {

  type MonitoringTask = IndexTask[Throwable, Unit]

  /**
   * Defaults: run every 15 seconds, up to 20 clusters in parallel, a 30-second timeout, enabled.
   */
  final case class Config(
      frequency: Duration = Duration.fromSeconds(15),
      clusterParallelism: Int = 20,
      timeout: Duration = Duration.fromSeconds(30),
      enabled: Boolean = true
  )

  /**
   * Starts empty, so each cluster's first run receives an empty previous map.
   */
  def buildState: UIO[Ref[Map[ClusterId, Map[TopicName, TopicDescription]]]] =
    Ref.make[Map[ClusterId, Map[TopicName, TopicDescription]]](Map.empty)

  /** Builds the monitoring task for the scheduler of clusters
    */
  def make(
      state: Ref[Map[ClusterId, Map[TopicName, TopicDescription]]]
  ): ZIO[Config with MonitoringRunner, Nothing, IndexTask[Any, Unit]] =
    for {
      config <- ZIO.service[Config]
      runner <- ZIO.service[MonitoringRunner]
      taskIO = run(state, runner)
    } yield IndexTask(
      id = "monitoring.task",
      frequency = config.frequency,
      clusterParallelism = config.clusterParallelism,
      circuitBreaker = TaskTap[Any](0.1, _ => false),
      run = taskIO,
      timeout = config.timeout,
      enabled = config.enabled
    )

  private def run(
      stateRef: Ref[Map[ClusterId, Map[TopicName, TopicDescription]]],
      runner: MonitoringRunner
  ): KafkaCluster => ZIO[IndexerConnectionManager with Scope, Throwable, Unit] =
    (cluster: KafkaCluster) =>
      // Only clusters with core metrics enabled are monitored; the result is kept per cluster
      (for {
        // The block is skipped, and the effect succeeds with Unit, both when the monitoring
        // setting yields no value through toOption and when coreMetrics is false.
        state <- stateRef.get
        result <- runner.run(cluster, state.getOrElse(cluster.id, Map.empty))
        // The update rewrites only this cluster's key inside an atomic update, so clusters
        // finishing in parallel do not overwrite each other's entries.
        _ <- stateRef.update(_.updated(cluster.id, result))
      } yield ()).when(cluster.monitoring.toOption.exists(_.coreMetrics)).unit

  /** Runs the monitoring task through the scheduler and logs each result
    * @param state The state to use for the monitoring
    */
  def runTask(
      state: Ref[Map[ClusterId, Map[TopicName, TopicDescription]]]
  ): ZIO[Config with MonitoringRunner with TaskScheduler, Nothing, Unit] = for {
    task <- make(state)
    _ <- ZIO.serviceWithZIO[TaskScheduler](
      _.execute(task).foreach {
        case TaskResult.Success(cluster, _, duration) =>
          // getSeconds truncates, so a 1.9-second run logs as 1 second.
          ZIO.logInfo(s"Monitoring success for cluster '${cluster.clusterSlug}' in ${duration.getSeconds} seconds.")
        case TaskResult.Failure(cluster, error, duration) =>
          ZIO.logError(
            s"Monitoring failure for cluster '${cluster.clusterSlug}' in ${duration.getSeconds} seconds: ${error.toString}"
          )
        case TaskResult.Timeout(cluster) =>
          ZIO.logError(s"Monitoring timeout for cluster ${cluster.clusterSlug}")
        case TaskResult.Skipped(cluster) => ZIO.logInfo(s"Monitoring skipped for cluster ${cluster.clusterSlug}")
        case TaskResult.UncaughtError(cluster, err) =>
          ZIO.logError(
            s"Monitoring failure for cluster '${cluster.clusterSlug}', error: ${err.getMessage}, stack: ${err.getStackTrace
              .mkString("")}"
          )
        // IndexationDone carries no cluster, so this message names only the start time and
        // duration.
        case TaskResult.IndexationDone(time, duration) =>
          ZIO.logInfo(s"Monitoring completed in $duration started at $time.")
      }
    )
  } yield ()
}
