/*
 * Builds the indexer's runtime from the layers given to provide. It first creates the lag and
 * monitoring task states. It then runs five things concurrently: the metadata, schema-registry,
 * connector, lag-exporter and monitoring tasks, a cleanup every minute, and the metrics HTTP
 * server. The cleanup passes the current set of cluster ids to StateCleaner for both states and
 * for the index repository.
 */
package io.alrelin.metadata.indexer

import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.{CertificateService, KafkaClusterService}
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.*
import io.alrelin.metadata.indexer.core.scheduler.TaskScheduler
import io.alrelin.metadata.indexer.core.service.{LeaderElectionService, SelfServeIndexerService}
import io.alrelin.metadata.indexer.core.utils.StateCleaner
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import io.alrelin.metadata.lag.MetricsReporter
import io.alrelin.promexporter.PrometheusExporter
import io.alrelin.promexporter.http.MonitoringRoutes
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server

/** Starts the indexer: every task on every cluster while this instance is the leader, and the metrics endpoint. */
object Main extends ZIOAppDefault {

  /**
   * A missing or non-numeric HTTP_PORT falls back to 8080 without any error.
   */
  private val httpPort = sys.env.get("HTTP_PORT").flatMap(_.toIntOption).getOrElse(8080)


  override def run =
    (for {
      // Both states are built once, before anything runs, so each task and every repetition of the
      // cleanup share the same values.
      lagState        <- LagExporterTask.buildState
      monitoringState <- MonitoringTask.buildState
      // clean is only a description at this point; it runs when the parallel block below repeats
      // it.
      clean = for {
                // The ids become a Set, so a duplicated cluster id appears only once when the
                // cleaners compare against it.
                clusters <- ZIO.serviceWithZIO[KafkaClusterService](_.listClusters(ListClustersFilter(None, None))).map(_.map(_.id).toSet)
                _        <- StateCleaner.cleanState(lagState, clusters)
                _        <- StateCleaner.cleanState(monitoringState, clusters)
                _        <- ZIO.serviceWithZIO[IndexRepository](StateCleaner.cleanDatabase(_, clusters))
              } yield ()
      _ <- ZIO.logInfo(s"Serving GET /monitoring/metrics on port $httpPort")
      // <&> runs every branch in parallel and waits for all of them. If any branch fails, the
      // others are interrupted and run fails. For that reason the cleanup catches and logs its own
      // failures and keeps repeating, one minute apart.
      _ <- MetadataIndexingTask.runTask <&>
             SchemaRegistryIndexingTask.runTask <&>
             ConnectorsIndexingTask.runTask <&>
             LagExporterTask.runTask(lagState) <&>
             MonitoringTask.runTask(monitoringState) <&>
             clean.catchAllCause(ZIO.logErrorCause("Cleaning failed", _)).repeat(Schedule.spaced(1.minute)) <&>
             Server.serve(ZioHttpInterpreter().toHttp(MonitoringRoutes.endpoints[PrometheusMetricRepository]))
    } yield ()).provide(
      GovernanceMetadataDataSource.layer,
      PostgresMetadataRepository.layer,
      PostgresIndexRepository.layer,
      PostgresSchemaMetadataRepository.layer,
      PostgresConnectMetadataRepository.layer,
      PostgresLeaderElectionRepository.layer,
      PostgresPrometheusMetricRepository.layer,
      KafkaClusterService.live,
      CertificateService.live,
      KafkaClientFactory.live,
      KafkaConnectionService.live,
      IndexerConnectionManager.live,
      LeaderElectionService.layer,
      TaskScheduler.live(),
      PrometheusExporter.live,
      MonitoringRunner.live,
      MetricsReporter.live,
      SelfServeIndexerService.noop,
      ZLayer.succeed(MetadataIndexingTask.Config()),
      ZLayer.succeed(SchemaRegistryIndexingTask.Config()),
      ZLayer.succeed(ConnectorsIndexingTask.Config()),
      ZLayer.succeed(LagExporterTask.ExporterTaskConfig()),
      ZLayer.succeed(MemoryTableConfig(MemoryTableConfig.SizeDefault)),
      ZLayer.succeed(MonitoringTask.Config()),
      Server.defaultWithPort(httpPort)
    )
}
