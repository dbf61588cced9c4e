/*
 * Creates per-cluster connections for the indexer: an admin client, a consumer, a schema registry
 * client and Kafka Connect clients. Each method first loads the cluster record by its id. It then
 * asks the connection service for the client, passing the cluster's organization id. The live
 * layer wires both services into the implementation. Results typed with Scope tie the client's
 * lifetime to the caller's scope, while the Kafka Connect lookup needs none.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.core.adapters.{ConfluentSchemaRegistryClient, KafkaConnectClient, ZioAdminClientCentraliser}
import io.alrelin.governance.models.kafka.{KafkaConnectionService}
import zio.{Scope, ZIO, ZLayer}
import zio.kafka.consumer.Consumer

trait IndexerConnectionManager {

  def mkAdminClient(cluster: ClusterId)                                      : ZIO[Scope, Throwable, ZioAdminClientCentraliser]
  def mkLagExporterConsumer(clusterId: ClusterId)                            : ZIO[Scope, Throwable, Consumer]
  def mkRegistryClient(clusterId: ClusterId)                                 : ZIO[Scope, Throwable, Option[ConfluentSchemaRegistryClient]]
  def mkKafkaConnectClient(clusterId: ClusterId)                             : ZIO[Any, Throwable, Map[KafkaConnectWithId, KafkaConnectClient]]
}

object IndexerConnectionManager {

  /**
   * Building the layer cannot fail; it only pulls the two services from the environment.
   */
  def live: ZLayer[KafkaConnectionService with KafkaClusterService, Nothing, IndexerConnectionManagerLive] = ZLayer {
    for {
      clusterService <- ZIO.service[KafkaClusterService]
      connectionService <- ZIO.service[KafkaConnectionService]

    } yield new IndexerConnectionManagerLive(connectionService, clusterService)
  }
}

class IndexerConnectionManagerLive(kafkaConnectionService: KafkaConnectionService, clusterService: KafkaClusterService) extends IndexerConnectionManager {
  /**
   * If the cluster lookup fails, the effect fails before any client is created. The connection
   * service's admin client is wrapped together with the cluster slug.
   */
  override def mkAdminClient(clusterId: ClusterId): ZIO[Scope, Throwable, ZioAdminClientCentraliser] = for {
    cluster <- clusterService.getById(clusterId)
    client <- kafkaConnectionService.mkAdminClient(cluster.organizationId, cluster.id)
  } yield new IndexerAdminClient(client, cluster.clusterSlug)


  override def mkLagExporterConsumer(clusterId: ClusterId): ZIO[Scope, Throwable, Consumer] = for {
    cluster <- clusterService.getById(clusterId)
    // The consumer is always requested under the fixed name "lag-exporter".
    client <- kafkaConnectionService.mkConsumer(cluster.organizationId, clusterId, "lag-exporter")
  } yield  client

  override def mkRegistryClient(clusterId: ClusterId): ZIO[Scope, Throwable, Option[ConfluentSchemaRegistryClient]] = for {
    cluster <- clusterService.getById(clusterId)
    client <- kafkaConnectionService.mkRegistryClient(cluster.organizationId, clusterId)
  } yield client

  /**
   * The connection service's map is returned unchanged, and since the effect requires Any, the
   * caller needs no Scope.
   */
  override def mkKafkaConnectClient(clusterId: ClusterId): ZIO[Any, Throwable, Map[KafkaConnectWithId, KafkaConnectClient]] = for {
    cluster <- clusterService.getById(clusterId)
    client <- kafkaConnectionService.mkKafkaConnectClient(cluster.organizationId, clusterId)
  } yield client
}
