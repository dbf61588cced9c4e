package io.alrelin.testkit

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.service.{CertificateService, KafkaClusterService}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.TestCluster
import io.alrelin.metadata.indexer.core.IndexerConnectionManager
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import zio.{URIO, ZLayer}

import java.util.UUID

/** One Kafka broker for the whole test run, started on first use. */
object TestKafka {
  private def freePort(): Int = { val socket = new java.net.ServerSocket(0); try socket.getLocalPort finally socket.close() }

  lazy val bootstrapServers: String = {
    val port = freePort()
    EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = port, controllerPort = freePort()))
    s"localhost:$port"
  }

  /**
   * Registers a console cluster row; `monitoring` is the JSON of its monitoring settings, `properties` its client
   * properties (Java properties text).
   */
  def registerCluster(
      servers: => String = bootstrapServers,
      monitoring: String = """{"coreMetrics": true, "applicationMetrics": true}""",
      schemaRegistryUrl: Option[String] = None,
      properties: Option[String] = None
  ): URIO[GovernanceMetadataDataSource, TestCluster] = {
    val cluster = TestCluster.fresh
    TestCluster
      .exec(sql"""INSERT INTO cdk_console.clusters (id, organization_id, slug, bootstrap_servers, monitoring, schema_registry_url, properties)
                  VALUES (${cluster.id}, ${cluster.org}, ${cluster.slug}, $servers, $monitoring::jsonb, $schemaRegistryUrl, $properties)""".update.run)
      .as(cluster)
  }

  /** The program's own connection layers, as Main joins them. */
  val connections
      : ZLayer[GovernanceMetadataDataSource, Throwable, IndexerConnectionManager & KafkaClusterService & KafkaConnectionService] =
    ZLayer.makeSome[GovernanceMetadataDataSource, IndexerConnectionManager & KafkaClusterService & KafkaConnectionService](
      KafkaClusterService.live,
      CertificateService.live,
      KafkaClientFactory.live,
      KafkaConnectionService.live,
      IndexerConnectionManager.live
    )
}
