/*
 * Holds one configuration key and value of a named connector, tagged with its organization,
 * cluster and Kafka Connect cluster by both id and slug.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

final case class ConnectorConfigs(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    connectClusterId: KafkaConnectId,
    connectCluster: KafkaConnectSlug,
    name: String,
    key: String,
    value: String
)
