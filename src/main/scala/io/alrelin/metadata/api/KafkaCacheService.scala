/*
 * Declares the read side for cached Kafka cluster data: topics, consumer groups and schema
 * subjects, each answered as an optional response inside an effect that cannot fail. The companion
 * layer builds the live implementation from the metadata, index and schema repositories plus the
 * platform permission service, passed to its constructor in that order.
 */
package io.alrelin.metadata.api

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.domain.values.Email
import io.alrelin.metadata.api.models.{ConsumerGroupCacheResponse, SubjectAndLatestSchemaCacheResponse, TopicCacheResponse}
import io.alrelin.metadata.db.repository.{IndexRepository, MetadataRepository, SchemaMetadataRepository}
import zio.{UIO, ZLayer}

trait KafkaCacheService {

  def getClusterTopics(organizationId: OrganizationId, id: ClusterId): UIO[Option[TopicCacheResponse]]

  def getClusterGroups(organizationId: OrganizationId, id: ClusterId): UIO[Option[ConsumerGroupCacheResponse]]

  def getSubjects(organizationId: OrganizationId, clusterId: ClusterId, clusterSlug: ClusterSlug, email: Email, page: Int, pageSize: Int, contains: Option[String]): UIO[Option[SubjectAndLatestSchemaCacheResponse]]
}

object KafkaCacheService {
  val live: ZLayer[MetadataRepository & IndexRepository & SchemaMetadataRepository & PlatformPermissionService, Nothing, KafkaCacheServiceLive] =
    ZLayer.fromFunction(new KafkaCacheServiceLive(_, _, _, _))

}
