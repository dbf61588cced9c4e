/*
 * Domain model of a Kafka cluster as KafkaClusterServiceLive assembles it from the clusters and
 * kafka_connects tables. It also holds the Kafka Connect and schema registry value types that a
 * cluster carries.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.Decoder
import zio.prelude.Subtype

import java.util.UUID

/**
 * monitoring is Left with a reason when the settings are absent or unreadable. kafkaConnects keeps
 * the order in which it was built.
 */
final case class KafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    clusterSlug: ClusterSlug,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties],
    ignoreUntrustedCertificate: Boolean,
    hasConfluentPlacementConstraint: Boolean,
    monitoring: Either[String, KafkaClusterMonitoring],
    kafkaConnects: List[KafkaConnectWithId],
    schemaRegistry: Option[ClusterSchemaRegistry]
) {
  /**
   * A plain substring test on the whole bootstrap list: "b1.eu.confluent.cloud:9092" gives true,
   * and one such broker among others is enough.
   */
  def isConfluentCloud: Boolean = bootstrapServers.value.contains(".confluent.cloud")
}

/** Which metrics the console collects for a cluster. */
final case class KafkaClusterMonitoring(coreMetrics: Boolean, applicationMetrics: Boolean) derives Decoder

final case class KafkaConnectWithId(id: KafkaConnectId, slug: KafkaConnectSlug, url: String) {
  /**
   * The caller chooses the PEMs, and this connect's url is passed on unchanged.
   */
  def toConnectionParams(pems: List[KafkaServerCaPem]): KafkaConnectConnectionParams = KafkaConnectConnectionParams(url, pems)
}

object KafkaConnectValues {
  object KafkaConnectId extends Subtype[UUID] with ExtendedSub[UUID]
  type KafkaConnectId = KafkaConnectId.Type

  object KafkaConnectSlug extends Subtype[String] with ExtendedSub[String]
  type KafkaConnectSlug = KafkaConnectSlug.Type
}

final case class ClusterSchemaRegistry(schemaRegistry: SchemaRegistry)

sealed trait SchemaRegistry

object SchemaRegistry {
  final case class ConfluentLike(url: String) extends SchemaRegistry
}
