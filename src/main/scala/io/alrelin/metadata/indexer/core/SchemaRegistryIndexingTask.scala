/*
 * Builds a recurring schema-registry indexing task and runs it through the scheduler, turning each
 * per-cluster outcome into logs and metrics. `make` reads the repositories and `Config` from the
 * environment and creates one shared `FilterState` ref. It then wraps `SchemaRegistryIndexer.run`
 * as the per-cluster effect of an `IndexTask`. `runTask` folds the scheduler's result stream into
 * an `IndexationSummary`. On each `IndexationDone` it publishes the counters and starts again from
 * zero.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.metadata.db.repository.{IndexRepository, SchemaMetadataRepository}
import io.alrelin.metadata.indexer.core.SchemaRegistryIndexer.{FilterState, IndexationError}
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TaskResult
import io.alrelin.metadata.indexer.core.scheduler.{IndexTask, TaskScheduler}
import io.alrelin.metadata.indexer.core.service.IndexRegistryMetrics
import zio.logging.LogAnnotation
import zio.{Duration, Ref, Scope, ZIO}

object SchemaRegistryIndexingTask {
  type SchemaRegistryIndexingTask = IndexTask[IndexationError, Option[SchemaRegistryIndexer.Result]]

  /**
   * Every field goes unchanged into the `IndexTask` built by `make`; with the defaults, a round is
   * scheduled every 15 seconds and each cluster run gets 30 seconds.
   */
  final case class Config(
      frequency: Duration = Duration.fromSeconds(15),
      clusterParallelism: Int = 20, // how many clusters schemas are fetched at the same time
      errorBound: Double = 0.1, // how many errors are tolerated before calling it off
      timeout: Duration = Duration.fromSeconds(30),
      enabled: Boolean = true,
  )

  def make: ZIO[SchemaMetadataRepository with Config with IndexRepository, Nothing, SchemaRegistryIndexingTask] = {
    for {
      schemaRepository <- ZIO.service[SchemaMetadataRepository]
      indexRepository <- ZIO.service[IndexRepository]
      config <- ZIO.service[Config]
      // The ref is created once per `make` and captured by the closure, so all clusters and all
      // rounds of this task read and update the same `FilterState`.
      state <- Ref.make(FilterState())
      taskIO = run(schemaRepository, indexRepository, state)
    } yield IndexTask(
      "schema-registry.indexer.task",
      config.frequency,
      config.clusterParallelism,
      IndexTask.TaskTap(config.errorBound, _ => false),
      taskIO,
      config.timeout,
      config.enabled
    )
  }

  private def run(
      schemaRepository: SchemaMetadataRepository,
      indexRepository: IndexRepository,
      state: Ref[FilterState]
  ): KafkaCluster => ZIO[IndexerConnectionManager & Scope, IndexationError, Option[SchemaRegistryIndexer.Result]] =
    // Turns the indexer call into a function of the cluster, the shape `IndexTask` expects for its
    // per-cluster effect.
    cluster => SchemaRegistryIndexer.run(schemaRepository, indexRepository, cluster, state)

  /**
   * Immutable counters: each `inc` returns a copy. For example, 3 successes, 1 failure and 1
   * timeout give a total of 5.
   */
  final case class IndexationSummary(success: Int = 0, failed: Int = 0, timeout: Int = 0, skipped: Int = 0) {
    def total: Int = success + failed + timeout + skipped
    def reinit: IndexationSummary = IndexationSummary()
    def incSuccess: IndexationSummary = copy(success = success + 1)
    def incFailed: IndexationSummary = copy(failed = failed + 1)
    def incTimeout: IndexationSummary = copy(timeout = timeout + 1)
    def incSkipped: IndexationSummary = copy(skipped = skipped + 1)
  }

  /**
   * For all three annotations, `combine` keeps the newer value when the same key is applied twice.
   * This one renders only the error's class name, not its message.
   */
  private val throwableLog = LogAnnotation[Throwable](
    name = "error_class",
    combine = (_, y) => y,
    render = _.getClass.getName
  )

  private val indexationStatusLog = LogAnnotation[String](
    name = "registry_indexation_status",
    combine = (_, y) => y,
    render = identity
  )

  /**
   * Duration is logged as a nanosecond count in string form, not in seconds like the message text.
   */
  private val indexationDurationLog = LogAnnotation[Duration](
    name = "registry_indexation_duration",
    combine = (_, y) => y,
    render = _.toNanos.toString
  )

  def runTask
  : ZIO[SchemaMetadataRepository with Config with IndexRepository with TaskScheduler, Nothing, Unit] =
    // `runFoldZIO` threads the summary through every result from the scheduler's stream; the final
    // summary is discarded by `.unit`.
    make.flatMap { task =>
      ZIO
        .serviceWithZIO[TaskScheduler](
          _.execute(task)
            .runFoldZIO(IndexationSummary()) {
              (summary: IndexationSummary, result: TaskResult[IndexationError, Option[SchemaRegistryIndexer.Result]]) =>
                result match {
                  // Only a `Some` result counts as a success. A `None` result logs -1 for both
                  // counts and leaves the summary unchanged, so it is not part of `total`.
                  case IndexTask.TaskResult.Success(cluster, result, time) =>
                    ZIO
                      .logInfo(
                        s"Schema registry index success for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: " +
                          s"${result.map(_.subjectSchemasCount).getOrElse(-1)} schemas, ${result.map(_.subjectsCount).getOrElse(-1)} subjects"
                      )
                      .as(result.map(_ => summary.incSuccess).getOrElse(summary)) @@ indexationStatusLog("success") @@ indexationDurationLog(
                      time
                    )
                  // Destructures the `IndexationError` to reach the underlying throwable for the
                  // message and the `error_class` annotation.
                  case IndexTask.TaskResult.Failure(cluster, IndexationError(err), time) =>
                    ZIO
                      .logError(
                        s"Schema registry index failure for cluster '${cluster.clusterSlug}' in ${time.getSeconds} seconds: ${err.getMessage}"
                      )
                      .as(summary.incFailed) @@ throwableLog(err) @@ indexationStatusLog("failed") @@ indexationDurationLog(
                      time
                    )
                  // Timeout carries no duration, so only the status annotation is attached.
                  case IndexTask.TaskResult.Timeout(cluster) =>
                    ZIO
                      .logError(
                        s"Schema registry index timeout for cluster ${cluster.clusterSlug}"
                      )
                      .as(summary.incTimeout) @@ indexationStatusLog("timeout")
                  case IndexTask.TaskResult.Skipped(cluster) =>
                    ZIO
                      .logInfo(
                        s"Schema registry index skipped for cluster ${cluster.clusterSlug}"
                      )
                      .as(summary.incSkipped) @@ indexationStatusLog("skipped")
                  // Counted as failed, like `Failure`. The stack trace elements are joined with no
                  // separator.
                  case IndexTask.TaskResult.UncaughtError(cluster, err) =>
                    ZIO
                      .logError(
                        s"Schema registry index failure for cluster '${cluster.clusterSlug}', error: ${err.getMessage}, stack: ${err.getStackTrace.mkString}"
                      )
                      .as(summary.incFailed) @@ throwableLog(err) @@ indexationStatusLog("failed")
                  // Marks the end of a round: the counters gathered since the last reset go to the
                  // metrics, then `reinit` makes the next round count from zero. The total metric
                  // includes timeouts but not `None` successes.
                  case IndexTask.TaskResult.IndexationDone(time, duration) =>
                    ZIO.logInfo(s"Schema registry index run completed in $duration started at $time.") *>
                      IndexRegistryMetrics.totalDuration(ZIO.succeed(duration)) *>
                      IndexRegistryMetrics.setFailedClusterCount(summary.failed) *>
                      IndexRegistryMetrics.setSucceededClusterCount(summary.success) *>
                      IndexRegistryMetrics.setSkippedClusterCount(summary.skipped) *>
                      IndexRegistryMetrics.setTotalClustersCount(summary.total) *>
                      IndexRegistryMetrics.setTimeoutClusterCount(summary.timeout).as(summary.reinit)
                }
            }
        )
        .unit
    }
}
