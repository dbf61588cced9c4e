/*
 * Builds Kafka admin, consumer, producer, schema-registry and Kafka Connect clients for one
 * cluster of an organization. Each method first loads the cluster, or its connection parameters,
 * through KafkaClusterService. A missing cluster surfaces as NotFound, while any other lookup
 * failure becomes a fiber defect. Consumer and producer settings come from merging fixed timeouts,
 * the TLS properties from buildPropertiesForCertificate and the cluster's own properties. Admin
 * and schema-registry clients come from cached factory layers whose resources are tied to the
 * caller's Scope.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.admin.service.CertificateService
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.admin.service.KafkaClusterService.NotFound
import io.alrelin.certificate.KafkaConnectionProperties.ClientCertificateAuth.CertAuth
import io.alrelin.certificate.KafkaConnectionProperties.ClientCertificateAuth.NoAuth
import io.alrelin.certificate.KafkaConnectionProperties.ServerCertificateCheck
import io.alrelin.certificate.KafkaConnectionProperties.ServerCertificateCheck.CheckChain
import io.alrelin.certificate.KafkaConnectionProperties.ServerCertificateCheck.IgnoreUntrustedCertificate
import io.alrelin.certificate.PemCertificate
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.KafkaClusterProperties
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import zio.kafka.consumer.{Consumer, ConsumerSettings}
import zio.kafka.producer.{Producer, ProducerSettings}
import zio.durationInt
import zio.Scope
import zio.ZIO
import zio.ZLayer

/**
 * Every method except mkKafkaConnectClient needs a Scope, and the clients it returns are only
 * usable while that Scope stays open.
 */
trait KafkaConnectionService {
  def mkAdminClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, ZioAdminClientCentraliser]

  def mkConsumer(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      groupId: String,
      extraSettings: Map[String, String] = Map.empty
  ): ZIO[Scope, KafkaClusterService.NotFound, Consumer]

  def mkProducer(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, Producer]

  def mkRegistryClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, Option[ConfluentSchemaRegistryClient]]

  def mkKafkaConnectClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Any, KafkaClusterService.NotFound, Map[KafkaConnectWithId, KafkaConnectClient]]
}

object KafkaConnectionService {

  /**
   * Both timeouts are 10 seconds. This map is first in every merge, so extra settings, auth
   * properties or cluster properties with the same key replace these values.
   */
  private[kafka] def defaultProperties: Map[String, String] = Map(
    "request.timeout.ms" -> "10000",
    "default.api.timeout.ms" -> "10000"
  )
  /**
   * Only reads the three services and wires them in; it acquires nothing, so the scoped layer has
   * no finalizers of its own.
   */
  val live: ZLayer[KafkaClusterService with CertificateService with KafkaClientFactory, Nothing, KafkaConnectionService] =
    ZLayer.scoped(for {
      clusters <- ZIO.service[KafkaClusterService]
      certificates <- ZIO.service[CertificateService]
      kafka <- ZIO.service[KafkaClientFactory]
    } yield new KafkaConnectionServiceLive(clusters, certificates, kafka))

  /** The certificate properties of a cluster's Kafka clients, shared by every client of the cluster. */
  private[alrelin] def buildPropertiesForCertificate(
      cluster: KafkaCluster,
      certificates: List[io.alrelin.admin.domain.models.Certificate]
  ): Map[String, AnyRef] = {
    // When the cluster ignores untrusted certificates, the organization certificates are never
    // read. Otherwise every one of them goes into the chain check, and an empty list gives
    // CheckChain with no certificates.
    val serverCertCheck: ServerCertificateCheck =
      if (cluster.ignoreUntrustedCertificate) {
        IgnoreUntrustedCertificate
      } else {
        val pemCertificates = certificates.map(encodedCertificate => PemCertificate(encodedCertificate.encoded))
        CheckChain(pemCertificates*)
      }

    // None when the cluster has no properties, which makes the client check below fall back to
    // NoAuth.
    val clusterProps = cluster.properties.map(KafkaClusterProperties.propertiesMap)
    // Client certificate auth needs both keys. Zipping the two Options gives None if either is
    // absent, so a chain without a key still yields NoAuth.
    val clientCertCheck = clusterProps
      .flatMap(_.get("ssl.keystore.certificate.chain"))
      .zip(clusterProps.flatMap(_.get("ssl.keystore.key")))
      .map { case (cert, key) =>
        CertAuth(
          PemCertificate(cert),
          PemCertificate(key)
        )
      }
      .getOrElse(NoAuth)

    io.alrelin.certificate.KafkaConnectionProperties.forCertificates(
      server = serverCertCheck,
      client = clientCertCheck
    )
  }

}

private[kafka] class KafkaConnectionServiceLive(
    clusters: KafkaClusterService,
    certificates: CertificateService,
    kafkaClientFactory: KafkaClientFactory
) extends KafkaConnectionService {
  import KafkaConnectionService.buildPropertiesForCertificate

  def mkAdminClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, ZioAdminClientCentraliser] = {
    for {
      // Lookup failures other than NotFound become defects instead of typed errors.
      brokerConnectionParam <- clusters.getConnectionParams(clusterId, organizationId).refineToOrDie[NotFound]
      // Factory failures are turned into defects by orDie, so the only typed error stays NotFound.
      client <- ZIO
        // extendScope keeps the cached client's resources in the caller's scope
        .service[ZioAdminClientCentraliser]
        .provideLayer(kafkaClientFactory.makeCachedZioAdminClient(brokerConnectionParam).extendScope)
        .orDie
    } yield (client)
  }

  override def mkKafkaConnectClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Any, KafkaClusterService.NotFound, Map[KafkaConnectWithId, KafkaConnectClient]] = {
    // Only a NotFound failure of the cluster lookup stays in the error channel.
    val kafkaConnectsM = clusters.get(clusterId, organizationId).map(_.kafkaConnects).refineToOrDie[NotFound]

    for {
      kafkaConnects <- kafkaConnectsM
      certificate <- certificates.listAsPem(organizationId)
      // Each Connect client is built on its own. A failure is logged and turned into Left, so one
      // bad endpoint never fails the whole call. Only successful clients reach the map, which can
      // be empty.
      clients <- ZIO.foreach(kafkaConnects)(kafkaConnect =>
        ZIO
          .serviceWith[KafkaConnectClient](kafkaConnect -> _)
          .provideLayer(
            kafkaClientFactory.makeKafkaConnectClient(
              kafkaConnect.toConnectionParams(certificate),
              None
            )
          )
          .tapError(e => ZIO.logWarning(s"can create kafka connect client for ${kafkaConnect.id} because of $e"))
          .either
      )
    } yield clients.flatMap(_.toOption).toMap
  }

  def mkConsumer(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      groupId: String,
      extraSettings: Map[String, String]
  ): ZIO[Scope, KafkaClusterService.NotFound, Consumer] =
    // The certificate list and the cluster lookup run in parallel. A certificate-listing failure
    // is a defect, and a missing cluster is NotFound.
    for {
      (allCertificates, cluster) <- certificates
        .list(organizationId)
        .orDie
        .zipPar(clusters.get(clusterId, organizationId).refineToOrDie[NotFound])
      authProperties = buildPropertiesForCertificate(cluster, allCertificates)
      // Later maps override earlier ones: defaults, then extraSettings, then auth, then cluster
      // properties. So a cluster property beats a caller's extra setting with the same key.
      // Bootstrap servers "a:9092,b:9092" split into two entries, with no trimming of spaces.
      settings = ConsumerSettings(
        KafkaConnectionService.defaultProperties ++
          extraSettings ++
          authProperties ++
          cluster.properties.map(KafkaClusterProperties.propertiesMap).getOrElse(Map.empty),
        5.seconds,
        50.millis
      )
        .withGroupId(groupId)
        .withBootstrapServers(cluster.bootstrapServers.value.split(",").toList)
      // The consumer belongs to the caller's Scope and is closed when that Scope closes. A
      // creation failure is a defect.
      consumer <- Consumer.make(settings).orDie
    } yield consumer

  override def mkProducer(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, Producer] =
    for {
      (allCertificates, cluster) <- certificates
        .list(organizationId)
        .orDie
        .zipPar(clusters.get(clusterId, organizationId).refineToOrDie[NotFound])
      authProperties = buildPropertiesForCertificate(cluster, allCertificates)
      // Same merge as the consumer without caller overrides: defaults, then auth, then cluster
      // properties.
      settings = ProducerSettings(
        properties = KafkaConnectionService.defaultProperties ++
          authProperties ++
          cluster.properties.map(KafkaClusterProperties.propertiesMap).getOrElse(Map.empty)
      )
        .withBootstrapServers(
          cluster.bootstrapServers.value.split(",").toList
        )
      producer <- Producer.make(settings).orDie
    } yield producer

  override def mkRegistryClient(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): ZIO[Scope, KafkaClusterService.NotFound, Option[ConfluentSchemaRegistryClient]] = {
    // Keeps the registry only when it is ConfluentLike. Any other kind, or no registry at all,
    // gives None.
    val schemaRegistryM = clusters
      .get(clusterId, organizationId)
      .map(_.schemaRegistry.map(_.schemaRegistry).collect { case x: ConfluentLike => x })
      .refineToOrDie[NotFound]

    for {
      schemaRegistryOpt <- schemaRegistryM
      // Every organization certificate goes through KafkaServerCaPem.fromCert, and a failure here
      // is a defect.
      pems              <- mapC(certificates.list(organizationId))(KafkaServerCaPem.fromCert).orDie
      // Iterating over the Option means no client is built when there is no ConfluentLike
      // registry, and the result is then None.
      client <- ZIO.foreach(schemaRegistryOpt)(schemaRegistry =>
        ZIO
          .service[ConfluentSchemaRegistryClient]
          .provideLayer(
            kafkaClientFactory
              .makeCachedConfluentSchemaRegistryClient(ConfluentSchemaRegistryConnectionParams(schemaRegistry, pems))
              .extendScope
          )
          .orDie
      )
    } yield client
  }
}
