/*
 * Row for one consumer group in a cluster, keyed by organization and cluster ids, with a free-text
 * state and an optional numeric coordinator.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}

final case class ConsumerGroups(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    consumerGroup: String,
    state: String,
    coordinator: Option[Int]
)
