package io.alrelin.admin.repository

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId

object KafkaClusterRepository {

  /** Optional restrictions of a cluster listing; None lists them all. */
  final case class ListClustersFilter(organizationId: Option[OrganizationId], clusterSlug: Option[ClusterSlug])
}
