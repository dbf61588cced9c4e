/*
 * Builds the scheduled task that indexes Kafka Connect metadata for each Kafka cluster, and runs
 * it through the TaskScheduler. make reads the repositories and Config from the environment and
 * wraps a per-cluster indexing function into an IndexTask. runTask folds the scheduler's result
 * stream into an IndexationSummary, logging every per-cluster outcome with structured annotations.
 * When a result marks a completed run, the summary's counts are published as cluster-count metrics
 * and the counters restart at zero for the next run.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster._
import io.alrelin.metadata.db.repository._
import io.alrelin.metadata.indexer.core.KafkaConnectIndexer.{IndexationError, Result}
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.{TaskResult, TaskTap}
import io.alrelin.metadata.indexer.core.scheduler._
import io.alrelin.metadata.indexer.core.service.IndexKafkaConnectMetrics._
import zio._

object ConnectorsIndexingTask {
  /**
   * Each annotation's combine function keeps the newer value. The error annotation records only
   * the throwable's class name, and the duration is written as nanoseconds, so 1.5 seconds becomes
   * "1500000000".
   */
  private val throwableLog         = zio.logging.LogAnnotation[Throwable]("error_class", (_, y) => y, _.getClass.getName)
  private val indexationStatusLog  = zio.logging.LogAnnotation[String]("registry_indexation_status", (_, y) => y, identity)
  private val indexationDurationLog =
    zio.logging.LogAnnotation[Duration]("registry_indexation_duration", (_, y) => y, _.toNanos.toString)
  type ConnectorsIndexingTask = IndexTask[KafkaConnectIndexer.IndexationError, KafkaConnectIndexer.Result]

  /**
   * Every value is passed unchanged into the IndexTask built by make. errorBound becomes the
   * circuit breaker's error bound.
   */
  final case class Config(
    frequency: Duration = Duration.fromSeconds(15),
    clusterParallelism: Int = 20,
    errorBound: Double = 0.1d,
    timeout: Duration = Duration.fromSeconds(30),
    enabled: Boolean = true
  )

  /**
   * Immutable per-run counters of cluster outcomes; each inc method returns a copy with one field
   * raised by one.
   */
  final case class IndexationSummary(
    success: Int = 0,
    failed: Int = 0,
    timeout: Int = 0,
    skipped: Int = 0
  ) {
    /**
     * Sum of all four outcomes, published as the total cluster count.
     */
    def total: Int          = success + failed + timeout + skipped
    /**
     * Returns an all-zero summary, ignoring the current counts.
     */
    def reinit: IndexationSummary = IndexationSummary()
    def incSuccess: IndexationSummary =
      this.copy(success = success + 1)
    def incFailed: IndexationSummary =
      this.copy(failed = failed + 1)
    def incTimeout: IndexationSummary =
      this.copy(timeout = timeout + 1)
    def incSkipped: IndexationSummary =
      this.copy(skipped = skipped + 1)
  }

  /**
   * Cannot fail; it only needs both repositories and Config in the environment.
   */
  def make: ZIO[ConnectMetadataRepository with ConnectorsIndexingTask.Config with IndexRepository, Nothing, IndexTask[
    KafkaConnectIndexer.IndexationError,
    KafkaConnectIndexer.Result
  ]] = {

    for {
      repository      <- ZIO.service[ConnectMetadataRepository]
      indexRepository <- ZIO.service[IndexRepository]
      config          <- ZIO.service[ConnectorsIndexingTask.Config]
      taskIO           = run(repository, indexRepository)
    } yield IndexTask[KafkaConnectIndexer.IndexationError, KafkaConnectIndexer.Result](
      id = "connectors.indexer.task",
      frequency = config.frequency,
      clusterParallelism = config.clusterParallelism,
      circuitBreaker = TaskTap(
        errBound = config.errorBound,
        qualified = _ => false /* no indexation error counts toward the circuit breaker */
      ),
      run = taskIO,
      timeout = config.timeout,
      enabled = config.enabled
    )
  }

  /**
   * Captures the repositories once and returns a function that indexes one cluster, needing a
   * connection manager and a Scope per call.
   */
  private def run(
    repository: ConnectMetadataRepository,
    indexRepository: IndexRepository
  ): KafkaCluster => ZIO[IndexerConnectionManager with Scope, IndexationError, Result] = {
    cluster => KafkaConnectIndexer.run(repository, indexRepository, cluster)
  }

  /**
   * The fold runs for as long as the scheduler's stream emits, and the final summary is discarded
   * by unit.
   */
  def runTask: ZIO[
    ConnectMetadataRepository with ConnectorsIndexingTask.Config with IndexRepository with TaskScheduler,
    Nothing,
    Unit
  ] = {
    ConnectorsIndexingTask.make.flatMap { task =>
      ZIO
        .serviceWithZIO[TaskScheduler](
          _.execute(task)
            .runFoldZIO(IndexationSummary()) {
              // getSeconds truncates, so a 2.9 second run is logged as 2 seconds.
              case (summary, TaskResult.Success(cluster, result, time)) =>
                (ZIO
                  .logInfo(
                    s"Kafka Connect index success for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: " +
                      s"${result.connectorsCount} connectors, ${result.connectorTasksCount} tasks"
                  )
                  .as(summary.incSuccess)
                  @@ indexationStatusLog("success")
                  @@ indexationDurationLog(time))
              case (summary, TaskResult.Failure(cluster, e, time)) =>
                e match {
                  case IndexationError(error) =>
                    (ZIO
                      .logError(
                        s"Kafka connect index failure for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: ${error.getMessage}"
                      )
                      .as(summary.incFailed)
                      @@ throwableLog(error)
                      @@ indexationStatusLog("failed")
                      @@ indexationDurationLog(time))
                }
              case (summary, TaskResult.Timeout(cluster)) =>
                (ZIO
                  .logError(s"Kafka connect index timeout for cluster ${cluster.clusterSlug}")
                  .as(summary.incTimeout)
                  @@ indexationStatusLog("timeout"))
              case (summary, TaskResult.Skipped(cluster)) =>
                (ZIO
                  .logInfo(s"Kafka connect index skipped for cluster ${cluster.clusterSlug}")
                  .as(summary.incSkipped)
                  @@ indexationStatusLog("skipped"))
              // Uncaught errors also raise failed. With 3 successes, 1 Failure, 1 UncaughtError
              // and 1 timeout, failed is 2 and total is 6.
              case (summary, TaskResult.UncaughtError(cluster, err)) =>
                (
                  ZIO
                    .logError(
                      s"Kafka connect index failure for cluster '${cluster.clusterSlug}', error: ${err.getMessage}, stack: ${err.getStackTrace
                          .mkString("")}"
                    )
                    .as(summary.incFailed)
                    @@ throwableLog(err)
                    @@ indexationStatusLog("failed")
                )
              // Publishes this run's counts, then returns reinit so the next run counts from zero.
              // Without the reset, the gauges would accumulate across runs.
              case (summary, TaskResult.IndexationDone(startAt, duration)) =>
                ZIO.logInfo(s"Kafka connect index run completed in $duration started at $startAt.") *>
                  totalDuration.apply(ZIO.succeed(duration)) *>
                  setFailedClusterCount(summary.failed) *>
                  setSucceededClusterCount(summary.success) *>
                  setSkippedClusterCount(summary.skipped) *>
                  setTotalClustersCount(summary.total) *>
                  setTimeoutClusterCount(summary.timeout).as(summary.reinit)
            }
        )
        .unit
    }

  }

}
