/*
 * Immutable record of a named connector's type text and optional status, keyed by organization,
 * cluster and connect cluster.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

/**
 * The field `type` is backquoted because type is a reserved word in Scala.
 */
final case class Connectors(
  __organizationId: OrganizationId,
  __clusterId: ClusterId,
  cluster: ClusterSlug,
  connectClusterId: KafkaConnectId,
  connectCluster: KafkaConnectSlug,
  name: String,
  `type`: String,
  status: Option[String]
)
