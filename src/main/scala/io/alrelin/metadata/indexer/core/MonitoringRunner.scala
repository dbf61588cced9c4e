/*
 * Runs one monitoring pass for a Kafka cluster: it opens an admin client, fetches the cluster's
 * metadata, computes metrics against the previous pass's topic descriptions and exports them to
 * Prometheus. The caller passes the returned map into the next call.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.governance.models.kafka.{KafkaComputedMetrics, KafkaMetadataFetcher}
import io.alrelin.metadata.indexer.core.MonitoringRunner.MonitoringState
import io.alrelin.promexporter.PrometheusExporter
import zio.kafka.admin.AdminClient.TopicDescription
import zio.{RIO, Scope, ZIO, ZLayer}

object MonitoringRunner {
  type MonitoringState = Map[TopicName, TopicDescription]
  type Env             = PrometheusExporter
  val live: ZLayer[IndexerConnectionManager & PrometheusExporter, Nothing, MonitoringRunnerLive] =
    ZLayer.scoped {
      for {
        promExporter           <- ZIO.service[PrometheusExporter]
        indexerConnectionManager <- ZIO.service[IndexerConnectionManager]
      } yield new MonitoringRunnerLive(promExporter, indexerConnectionManager)
    }
}

trait MonitoringRunner {
  def run(cluster: KafkaCluster, state: MonitoringState): RIO[Scope, MonitoringState]
}

class MonitoringRunnerLive(promExporter: PrometheusExporter, connectionManager: IndexerConnectionManager)
    extends MonitoringRunner {
  override def run(cluster: KafkaCluster, state: MonitoringState): ZIO[Scope, Throwable, MonitoringState] =
    for {
      adminClient <- connectionManager.mkAdminClient(cluster.id)
      kafkaMetadataFetchResult <- KafkaMetadataFetcher
        .fetchMetadata(cluster, adminClient)
      // Metrics see the state from before this pass, since the merge with fresh descriptions
      // happens only in the yield.
      computedMetrics = KafkaComputedMetrics.fromFetchResult(kafkaMetadataFetchResult, state)
      // A failed export fails the whole pass, so no state is returned. On success, Map ++ lets
      // freshly fetched topics overwrite same-named entries and keeps topics absent from this
      // fetch.
      _ <- promExporter.exportToProm(computedMetrics)
    } yield state ++ kafkaMetadataFetchResult.topicsDescriptions
}
