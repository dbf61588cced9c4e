/*
 * Immutable record of one connector task's integer id, state text and optional error, keyed by
 * organization, cluster and connect cluster.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

/**
 * Case-class equality and hashing cover all nine fields, including error.
 */
final case class ConnectorTasks(
  __organizationId: OrganizationId,
  __clusterId: ClusterId,
  cluster: ClusterSlug,
  connectClusterId: KafkaConnectId,
  connectCluster: KafkaConnectSlug,
  name: String,
  taskId: Int,
  state: String,
  error: Option[String]
)
