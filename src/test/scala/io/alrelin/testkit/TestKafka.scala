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

/** One Kafka broker for the whole test run, started on first use, with a plain and an SSL listener. */
object TestKafka {
  private def freePort(): Int = { val socket = new java.net.ServerSocket(0); try socket.getLocalPort finally socket.close() }

  private def keytool(args: String*): String = {
    val process = new ProcessBuilder((s"${System.getProperty("java.home")}/bin/keytool" +: args)*).start()
    try new String(process.getInputStream.readAllBytes()) finally process.waitFor()
  }

  /** A key store with a self-signed certificate for localhost, made for this run. */
  private lazy val keyStore: String = {
    val file = java.io.File.createTempFile("broker", ".p12")
    file.delete()
    file.deleteOnExit()
    keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
      "-keystore", file.getPath, "-storepass", "changeit")
    file.getPath
  }

  /** The PEM of the certificate the broker's SSL listener presents. */
  lazy val sslCertificate: String = keytool("-exportcert", "-rfc", "-alias", "broker", "-keystore", keyStore, "-storepass", "changeit")

  private lazy val ports = (freePort(), freePort(), freePort())

  lazy val bootstrapServers: String = {
    val (port, controller, ssl) = ports
    EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = port, controllerPort = controller, customBrokerProperties = Map(
      "listeners"                      -> s"BROKER://localhost:$port,CONTROLLER://localhost:$controller,SSL://localhost:$ssl",
      "advertised.listeners"           -> s"BROKER://localhost:$port,SSL://localhost:$ssl",
      "listener.security.protocol.map" -> "BROKER:PLAINTEXT,CONTROLLER:PLAINTEXT,SSL:SSL",
      "ssl.keystore.location"          -> keyStore,
      "ssl.keystore.password"          -> "changeit"
    )))
    s"localhost:$port"
  }

  /** The broker's SSL listener. */
  lazy val sslServers: String = { bootstrapServers; s"localhost:${ports._3}" }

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
