/*
 * Sets up a periodic lag-export task that runs once per Kafka cluster. make reads the config and
 * services and wraps the per-cluster function from task in an IndexTask. runTask gives that task
 * to the TaskScheduler and logs each result. Each cluster's last OffsetsSnapshot and
 * TopicPartitionTable live in one in-memory Ref from buildState, so the same Ref must be passed to
 * every call for snapshots to carry from one run to the next. Each run opens an admin client and a
 * consumer, calls LagExporter.run with the previous snapshot, and stores the snapshot it returns.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.metadata.indexer.core.scheduler.{IndexTask, TaskScheduler}
import io.alrelin.metadata.lag.Domain.OffsetsSnapshot
import io.alrelin.metadata.lag.LagExporter.KafkaContract
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import io.alrelin.metadata.lag.{LagExporter, MetricsReporter, TopicPartitionTable}
import zio.{Duration, Ref, Scope, UIO, ZIO, ZLayer}

object LagExporterTask {
  type ExporterTask = IndexTask[LagExporterError, OffsetsSnapshot]
  type State        = Map[ClusterId, ClusterState]

  /**
   * Starts empty; task adds a cluster's entry the first time it processes that cluster id.
   */
  def buildState: UIO[Ref[State]] = Ref.make[State](Map.empty)

  /**
   * Each case wraps the Throwable from the step that failed: admin client creation, consumer
   * creation, or the exporter run.
   */
  sealed trait LagExporterError

  object LagExporterError {
    final case class CantCreateAdminClient(err: Throwable) extends LagExporterError
    final case class CantCreateConsumer(err: Throwable)    extends LagExporterError
    final case class RunLagExporterFailed(err: Throwable)  extends LagExporterError
  }

  // These are not persisted between application restart
  private[core] final case class ClusterState(
    offset: Option[OffsetsSnapshot],
    table: TopicPartitionTable
  )

  object ClusterState {
    /**
     * With no earlier snapshot, a cluster's first run hands None to LagExporter.run.
     */
    private[core] def empty(tableConfig: MemoryTableConfig): ClusterState =
      ClusterState(offset = None, table = TopicPartitionTable.make(config = tableConfig))
  }

  /**
   * make copies these values straight into the IndexTask; by default a run starts every 15
   * seconds, with up to 20 clusters in parallel.
   */
  final case class ExporterTaskConfig(
    frequency: Duration = Duration.fromSeconds(15),
    clusterParallelism: Int = 20,
    timeout: Duration = Duration.fromSeconds(30),
    enabled: Boolean = true
  )

  /**
   * state is a parameter rather than a service, so the caller controls which Ref is shared.
   */
  def layer(
    state: Ref[State]
  ): ZLayer[
    ExporterTaskConfig with MemoryTableConfig with MetricsReporter with MetadataRepository,
    Nothing,
    ExporterTask
  ] =
    ZLayer(make(state))

  def make(state: Ref[State]): ZIO[
    ExporterTaskConfig with MemoryTableConfig with MetricsReporter with MetadataRepository,
    Nothing,
    IndexTask[LagExporterError, OffsetsSnapshot]
  ] = {
    for {
      config      <- ZIO.service[ExporterTaskConfig]
      tableConfig <- ZIO.service[MemoryTableConfig]
      reporter    <- ZIO.service[MetricsReporter]
      repository  <- ZIO.service[MetadataRepository]
      taskIO = prepareTask(tableConfig, reporter, state, repository)
    } yield IndexTask[LagExporterError, OffsetsSnapshot](
      id = "lag.exporter.task",
      frequency = config.frequency,
      clusterParallelism = config.clusterParallelism,
      circuitBreaker = IndexTask.TaskTap(errBound = 0.1, qualified = _ => false),
      run = taskIO,
      timeout = config.timeout,
      enabled = config.enabled
    )
  }

  private def prepareTask(
    config: MemoryTableConfig,
    reporter: MetricsReporter,
    state: Ref[State],
    repository: MetadataRepository
  ): KafkaCluster => ZIO[Scope with IndexerConnectionManager, LagExporterError, OffsetsSnapshot] =
    task(config, reporter, state, repository)

  /**
   * Returns a function of the cluster; its environment needs Scope, so the clients created inside
   * are bound to the scope supplied by whoever runs it.
   */
  private def task(
    tableConfig: MemoryTableConfig,
    reporter: MetricsReporter,
    state: Ref[State],
    repository: MetadataRepository
  ): KafkaCluster => ZIO[Scope with IndexerConnectionManager, LagExporterError, OffsetsSnapshot] = { (cluster: KafkaCluster) =>
    {
      for {
        connectionManager <- ZIO.service[IndexerConnectionManager]
        admin <- connectionManager
          .mkAdminClient(cluster.id)
          .mapError(LagExporterError.CantCreateAdminClient(_))
        consumer <- connectionManager
          .mkLagExporterConsumer(cluster.id)
          .mapError(LagExporterError.CantCreateConsumer(_))
        kafkaContract = KafkaContract.live(
          admin,
          consumer,
          { case (gp, clusterId, lag) =>
            repository.updateLagTime(clusterId, gp.id, gp.topic, gp.partition, lag)
          }
        )

        currentState <- state.get
        // On a cluster's first visit, an empty ClusterState is stored before the run, so its table
        // is kept even if the run then fails.
        clusterState <- currentState.get(cluster.id) match {
          case None =>
            val clusterState = ClusterState.empty(tableConfig)
            state.update(_ + (cluster.id -> clusterState)).as(clusterState)
          case Some(state) => ZIO.succeed(state)
        }

        newOffset <- LagExporter
          .run[Scope](
            reporter,
            kafkaContract,
            cluster.id,
            cluster.clusterSlug,
            clusterState.table,
            clusterState.offset
          )
          .mapError(LagExporterError.RunLagExporterFailed(_))

        // Runs only after LagExporter.run succeeds; on failure the old offset stays, and the next
        // run starts from it again.
        _ <- state.update { currentState =>
          currentState + (cluster.id -> clusterState.copy(offset = Some(newOffset)))
        }

      } yield newOffset
    }.when(cluster.monitoring.toOption.exists(_.applicationMetrics))
      .someOrElse(OffsetsSnapshot())
  }

  def runTask(
    state: Ref[State]
  ): ZIO[
    ExporterTaskConfig with MemoryTableConfig with MetricsReporter with TaskScheduler with MetadataRepository,
    Nothing,
    Unit
  ] = for {
    task <- make(state)
    _ <- ZIO.serviceWithZIO[TaskScheduler](
      _.execute(task).foreach {
        case IndexTask.TaskResult.Success(cluster, _, duration) =>
          ZIO.logInfo(s"Lag exporter success for cluster '${cluster.clusterSlug}' in ${duration.getSeconds} seconds.")
        case IndexTask.TaskResult.Failure(cluster, error, duration) =>
          ZIO.logError(
            s"Lag exporter failure for cluster '${cluster.clusterSlug}' in ${duration.getSeconds} seconds: ${error.toString}"
          )
        case IndexTask.TaskResult.Timeout(cluster) =>
          ZIO.logError(s"Lag exporter timeout for cluster ${cluster.clusterSlug}")
        case IndexTask.TaskResult.Skipped(cluster) =>
          ZIO.logInfo(s"Lag exporter skipped for cluster ${cluster.clusterSlug}")
        case IndexTask.TaskResult.UncaughtError(cluster, err) =>
          ZIO.logError(
            s"Lag exporter failure for cluster '${cluster.clusterSlug}', error: ${err.getMessage}, stack: ${err.getStackTrace.mkString("")}"
          )
        case IndexTask.TaskResult.IndexationDone(time, duration) =>
          ZIO.logInfo(s"Lag exporter completed in $duration started at $time.")
      }
    )
  } yield {}

}
