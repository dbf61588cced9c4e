package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

/** An assignment as the indexer writes it: every column but lag_time. */
final case class UpdateConsumerGroupsAssignments(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    groupId: String,
    topic: String,
    partition: Int,
    memberId: Option[String],
    clientId: Option[String],
    groupInstanceId: Option[String],
    host: Option[String],
    currentOffset: Option[Long],
    lag: Option[Long]
)

object UpdateConsumerGroupsAssignments {

  /** Sum of the defined values; None only when both are empty. */
  def sumOpt(a: Option[Long], b: Option[Long]): Option[Long] =
    (a ++ b).reduceOption(_ + _)
}
