/*
 * Declares how labels on topics are stored and read for each organization and cluster. The two
 * writes, upsertLabels and upsertCdkLabels, take the same arguments and each returns a Boolean.
 * Reads fetch one topic's labels as an Option or several topics' labels as a map keyed by topic
 * name.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.*

trait TopicMetadataRepository {
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      topic: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]

  def upsertCdkLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      topic: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]

  def getLabelsByTopic(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topic: TopicName
  ): UIO[Option[Map[LabelKey, String]]]

  /**
   * Batch form of getLabelsByTopic; the NonEmptyList ensures at least one topic is asked for.
   */
  def getLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topics: NonEmptyList[TopicName]
  ): UIO[Map[TopicName, Map[LabelKey, String]]]
}
