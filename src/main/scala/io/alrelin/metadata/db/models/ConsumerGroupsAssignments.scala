/*
 * Holds one group's assignment for a single topic partition, with optional member, offset and lag
 * details, and the companion aggregates lag over a list of these rows: total lag through the
 * shared sumOpt fold, and the largest lag time through maxOps.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}

final case class ConsumerGroupsAssignments(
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
    lag: Option[Long],
    lagTimeInMs: Option[Long]
) {

  /**
   * lagTimeInMs is not passed, so the update record carries every field except that one.
   */
  def toUpdateConsumerGroupsAssignments: UpdateConsumerGroupsAssignments =
    UpdateConsumerGroupsAssignments(
      __organizationId,
      __clusterId,
      cluster,
      groupId,
      topic,
      partition,
      memberId,
      clientId,
      groupInstanceId,
      host,
      currentOffset,
      lag
    )
}

object ConsumerGroupsAssignments {

  /**
   * How each pair of None or Some values combines is left to
   * UpdateConsumerGroupsAssignments.sumOpt; an empty list yields None, the fold's start value.
   */
  def sumLags(assignments: List[ConsumerGroupsAssignments]): Option[Long] =
    assignments
      .map(_.lag)
      .foldLeft(Option.empty[Long])((a, b) => UpdateConsumerGroupsAssignments.sumOpt(a, b))

  /**
   * Largest lag time across the assignments: for example Some(5), None and Some(9) give Some(9),
   * while an empty list or all None gives None.
   */
  def overallLagTimeInMs(assignments: List[ConsumerGroupsAssignments]): Option[Long] =
    assignments.map(_.lagTimeInMs).foldLeft(Option.empty[Long])(maxOps)

  // Maximum of the defined values; None only when both are empty
  private def maxOps(a: Option[Long], b: Option[Long]): Option[Long] = (a, b) match {
    case (Some(a), Some(b)) => Some(Math.max(a, b))
    case (Some(a), None)    => Some(a)
    case (None, Some(b))    => Some(b)
    case (None, None)       => None
  }
}
