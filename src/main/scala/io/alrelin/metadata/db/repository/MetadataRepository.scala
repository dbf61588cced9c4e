/*
 * Declares a storage interface for cluster metadata: topics, partitions, configs, consumer groups
 * and their assignments, plus the filter, sort, input and result types its methods use. A whole
 * snapshot enters through indexClusters as one IndexationResult. Per-cluster getters and
 * organization-scoped queries read it back. Every method returns UIO, so no failure shows in any
 * signature.
 */
package io.alrelin.metadata.db.repository

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug, Color}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.core.model.ConsumerGroupState
import io.alrelin.metadata.db.models._
import io.alrelin.metadata.db.models.Topics.Labels
import zio.UIO
import zio.prelude.NonEmptySet

import java.time.Instant

trait MetadataRepository {
  /**
   * Takes one cluster's snapshot in one call; since each payload is a Set, equal entries collapse
   * before they arrive.
   */
  def indexClusters(index: MetadataRepository.IndexationResult): UIO[Unit]

  def getTopics(cluster: ClusterId): UIO[List[Topics]]

  def getPartitions(cluster: ClusterId): UIO[List[TopicPartitions]]

  def getConfigs(cluster: ClusterId): UIO[List[TopicConfigs]]

  def getGroups(cluster: ClusterId): UIO[List[ConsumerGroups]]

  def getAssignments(cluster: ClusterId): UIO[List[ConsumerGroupsAssignments]]

  /**
   * Takes the same filter set, sort key and desc flag as getConsumerGroup, but yields only names.
   */
  def listConsumerGroupName(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      consumerGroupFilter: Set[MetadataRepository.ConsumerGroupFilterDb],
      sort: MetadataRepository.ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[ConsumerGroupName]]

  /**
   * Overloads the cluster-only getTopics by parameter list; the result pairs each Topic with a
   * string config map and its tags.
   */
  def getTopics(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      configKeys: List[String],
      names: Set[TopicName]
  ): UIO[Map[MetadataRepository.Topic, MetadataRepository.TopicExtraInfo]]

  /**
   * Groups string values under string keys as sets, so repeated values appear once.
   */
  def getAllLabels(organizationId: OrganizationId): UIO[Map[String, Set[String]]]

  /**
   * Each filter is optional; within labels, NonEmptySet makes a present key always name at least
   * one value.
   */
  def getCatalogTopics(
      organizationId: OrganizationId,
      fulltext: Option[String],
      cluster: Option[NonEmptySet[ClusterSlug]],
      name: Option[ResourceName],
      labels: Option[Map[String, NonEmptySet[String]]]
  ): UIO[List[CatalogTopics]]

  /**
   * An absent topic surfaces as None rather than as a failure.
   */
  def getCatalogStats(
      organizationId: OrganizationId,
      topicName: TopicName,
      clusterId: ClusterSlug
  ): UIO[Option[TopicCatalogStats]]

  def getConsumerGroup(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      names: List[ConsumerGroupName],
      consumerGroupFilter: Set[MetadataRepository.ConsumerGroupFilterDb],
      sort: MetadataRepository.ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[ConsumerGroupInfo]]

  /**
   * Unlike the typed names elsewhere, the group and topic arrive here as plain strings.
   */
  def updateLagTime(
      clusterId: ClusterId,
      consumerGroup: String,
      topic: String,
      partition: Int,
      lagTime: Long
  ): UIO[Unit]

  def stats(): UIO[List[IndexedKafkaClusterStats]]
}

object MetadataRepository {
  /**
   * Sealed, so a match over the filters can be checked for exhaustiveness.
   */
  sealed trait ConsumerGroupFilterDb
  object ConsumerGroupFilterDb {
    final case class OnConsumerGroupName(contains: String) extends ConsumerGroupFilterDb
    final case class OnState(oneOf: NonEmptySet[ConsumerGroupState]) extends ConsumerGroupFilterDb
  }

  /**
   * Sort direction travels separately, as the desc flag.
   */
  sealed trait ConsumerGroupSortDb
  object ConsumerGroupSortDb {
    case object ByName extends ConsumerGroupSortDb
    case object ByState extends ConsumerGroupSortDb
    case object ByOverallLag extends ConsumerGroupSortDb
    case object ByMaxLagTimeInSeconds extends ConsumerGroupSortDb
    case object ByMembers extends ConsumerGroupSortDb
  }

  /**
   * Carries the cluster as both ClusterId and ClusterSlug, matching the two keys the methods
   * accept.
   */
  final case class IndexationResult(
      organization: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      topics: Set[Topics],
      topicPartitions: Set[TopicPartitions],
      topicConfigs: Set[TopicConfigs],
      groups: Set[ConsumerGroups],
      groupsAssignments: Set[UpdateConsumerGroupsAssignments]
  )

  final case class TagInfoDb(id: TagId, name: TagName, color: Color)

  final case class TopicExtraInfo(config: Map[String, String], tag: Set[MetadataRepository.TagInfoDb])
  /**
   * Size and last activity are optional, while the counts and produce rate are always present.
   */
  final case class Topic(
      __organizationId: OrganizationId,
      __clusterId: ClusterId,
      cluster: ClusterSlug,
      topic: TopicName,
      replicationFactor: Int,
      labels: Labels,
      partitionCount: Int,
      messageCount: Long,
      size: Option[Long],
      lastActivityAt: Option[Instant],
      produceRate: Int
  )
}
