/*
 * Builds the periodic metadata indexing task from the injected repositories, the self-serve
 * indexer service and a Config, then runs it through the TaskScheduler. make turns
 * MetadataIndexer.run into a per-cluster IndexTask, and runTask executes it. runTask folds the
 * resulting stream of TaskResult values into an IndexationSummary, logging each cluster outcome
 * with structured annotations. On IndexationDone, the accumulated counts are published to
 * IndexClusterMetrics and the summary is reset for the next run.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.metadata.db.repository.IndexRepository
import io.alrelin.metadata.db.repository.{MetadataRepository, SchemaMetadataRepository}
import io.alrelin.metadata.indexer.core.MetadataIndexer.MetadataIndexerError
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TaskTap
import io.alrelin.metadata.indexer.core.scheduler.{IndexTask, TaskScheduler}
import io.alrelin.metadata.indexer.core.service.{IndexClusterMetrics, SelfServeIndexerService}
import zio.*
import zio.logging.LogAnnotation

import IndexTask.TaskResult

object MetadataIndexingTask {

  type MetadataIndexingTask = IndexTask[MetadataIndexerError, MetadataIndexer.Result]

  /**
   * The combine function keeps the newer value, and only the exception's class name is logged, not
   * its message.
   */
  private val throwableLog      = LogAnnotation[Throwable]("error_class", (_, y) => y, _.getClass.getName)
  private val indexationStatusLog   = LogAnnotation[String]("indexation_status", (_, y) => y, identity)
  /**
   * The duration is written as a nanosecond count rendered as a string.
   */
  private val indexationDurationLog   = LogAnnotation[Duration]("indexation_duration", (_, y) => y, _.toNanos.toString)

  final case class Config(
      frequency: Duration = Duration.fromSeconds(15),
      // how many cluster to process concurrently
      clusterParallelism: Int = 20,
      errorBound: Double = 0.1,
      timeout: Duration = Duration.fromSeconds(30),
      enabled: Boolean = true
  )

  /**
   * Resolves the four services once, so every scheduled run shares the same instances. The tap's
   * qualified predicate returns false for every error.
   */
  def make = for {
    repository      <- ZIO.service[MetadataRepository]
    indexRepository <- ZIO.service[IndexRepository]
    selfserve       <- ZIO.service[SelfServeIndexerService]
    config          <- ZIO.service[MetadataIndexingTask.Config]
    taskIO = run(repository, indexRepository, selfserve)
  } yield IndexTask[MetadataIndexerError, MetadataIndexer.Result](
    id = "metadata.indexer.task",
    frequency = config.frequency,
    clusterParallelism = config.clusterParallelism,
    circuitBreaker = TaskTap(errBound = config.errorBound, qualified = _ => false),
    run = taskIO,
    timeout = config.timeout,
    enabled = config.enabled
  )
  /**
   * Returns a function that captures the dependencies, so the scheduler only needs to supply a
   * KafkaCluster per invocation.
   */
  private def run(repository: MetadataRepository, indexRepository: IndexRepository, selfserve: SelfServeIndexerService) = {
    (cluster: KafkaCluster) => MetadataIndexer.run(repository, indexRepository, selfserve, cluster)
  }
  /**
   * An immutable counter: each inc returns a copy. For example, 3 successes, 1 failure and 1
   * timeout give a total of 5.
   */
  final case class IndexationSummary(success: Int = 0, failed: Int = 0, timeout: Int = 0, skipped: Int = 0) {
    def  total: Int = success + failed + timeout + skipped
    /**
     * Ignores the current counts and returns all zeros.
     */
    def  reinit: IndexationSummary = IndexationSummary()
    def  incSuccess: IndexationSummary = copy(success = success + 1)
    def  incFailed: IndexationSummary = copy(failed = failed + 1)
    def  incTimeout: IndexationSummary = copy(timeout = timeout + 1)
    def  incSkipped: IndexationSummary = copy(skipped = skipped + 1)
  }
  def runTask: ZIO[MetadataRepository & SchemaMetadataRepository & Config & IndexRepository & TaskScheduler & SelfServeIndexerService, Nothing, Unit] = for {
    task <- make
    // The fold state is threaded through every result, and the final summary is discarded by unit.
    _ <- ZIO.serviceWithZIO[TaskScheduler](_.execute(task)
      .runFoldZIO(IndexationSummary()){ (state: IndexationSummary, result: TaskResult[MetadataIndexerError, MetadataIndexer.Result]) =>
        (state, result) match {
          case (state, TaskResult.Success(cluster, result, time)) =>
            ZIO.logInfo(s"Index success for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: ${result.topicsCount} topics, ${result.partitionsCount} partitions, ${result.configsCount} configs")
              .as(state.incSuccess) @@ indexationStatusLog("success") @@ indexationDurationLog(time)

          // Both indexer error kinds count as failed, but admin-client errors are logged at
          // warning level with the stack frames concatenated.
          case (state, TaskResult.Failure(cluster, failure, time)) => failure match {
            case MetadataIndexer.IndexationError(err) =>
              ZIO.logError(s"Index failure for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: ${err.getMessage}")
                .as(state.incFailed) @@ throwableLog(err) @@ indexationStatusLog("failed") @@ indexationDurationLog(time)

            case MetadataIndexer.AdminClientInitError(err) =>
              ZIO.logWarning(s"Index failure for cluster '${cluster.clusterSlug}', can't create admin client. error: ${err.getMessage}, stack: ${err.getStackTrace.mkString("")}")
                .as(state.incFailed) @@ throwableLog(err) @@ indexationStatusLog("failed") @@ indexationDurationLog(time)
          }

          // A timeout result carries no elapsed time, so no duration annotation is added here.
          case (state, TaskResult.Timeout(cluster)) =>
            ZIO.logError(s"Index timeout for cluster ${cluster.clusterSlug}")
              .as(state.incTimeout) @@ indexationStatusLog("timeout")

          case (state, TaskResult.Skipped(cluster)) =>
            ZIO.logInfo(s"Index skipped for cluster ${cluster.clusterSlug}")
              .as(state.incSkipped) @@ indexationStatusLog("skipped")

          // Errors escaping the indexer are also counted as failed, so the failed metric mixes
          // them with indexer errors.
          case (state, TaskResult.UncaughtError(cluster, err)) =>
            ZIO.logError(s"Index failure for cluster '${cluster.clusterSlug}', error: ${err.getMessage}, stack: ${err.getStackTrace.mkString("")}")
              .as(state.incFailed) @@ throwableLog(err) @@ indexationStatusLog("failed")

          // Metrics are set from the state before it is reset. Returning reinit starts the next
          // run's counts from zero instead of accumulating across runs.
          case (state, TaskResult.IndexationDone(startAt, duration)) =>
            ZIO.logInfo(s"Index run completed in $duration started at $startAt.") *>
              IndexClusterMetrics.totalDuration(ZIO.succeed(duration)) *>
              IndexClusterMetrics.setFailedClusterCount(state.failed) *>
              IndexClusterMetrics.setSucceededClusterCount(state.success) *>
              IndexClusterMetrics.setTotalClustersCount(state.total) *>
              IndexClusterMetrics.setSkippedClusterCount(state.skipped) *>
              IndexClusterMetrics.setTimeoutClusterCount(state.timeout).as(state.reinit)
        }
      }).unit
  } yield ()
}
