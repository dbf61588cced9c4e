/*
 * Turns indexed Kafka metadata into cache responses stamped with the time the cluster was last
 * indexed. Each method first asks the index repository for that time. If there is none, it answers
 * None without reading any other repository. Otherwise it loads the rows, groups them by their
 * parent key in one pass, and builds the response. Topics and groups both depend on the broker
 * index. Subjects depend on the schema index, are filtered by the caller's permissions, and are
 * then paged.
 */
package io.alrelin.metadata.api

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.domain.values.Email
import io.alrelin.metadata.api.models.{ConsumerGroupCache, ConsumerGroupCacheResponse, ConsumerGroupMember, SubjectAndLatestSchemaCacheResponse, TopicCache, TopicCacheResponse, TopicPartition, TopicPartitionCache}
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.{IndexRepository, MetadataRepository, SchemaMetadataRepository}
import zio.{UIO, ZIO}

class KafkaCacheServiceLive(
    metadata: MetadataRepository,
    index: IndexRepository,
    subject: SchemaMetadataRepository,
    permissions: PlatformPermissionService
) extends KafkaCacheService {

  override def getClusterTopics(organizationId: OrganizationId, clusterId: ClusterId): UIO[Option[TopicCacheResponse]] =
    for {
      lastIndexTime <- index.getLastIndexedTime(clusterId, IndexKind.Brokers)
      // Foreach over an Option runs the inner effect only for Some, so the result is None exactly
      // when the cluster has never been indexed.
      result <- ZIO.foreach(lastIndexTime)(indexTime => {
        for {
          topics            <- metadata.getTopics(clusterId)
          partitions        <- metadata.getPartitions(clusterId)
          // Grouping once avoids rescanning every partition for each topic.
          partitionsByTopic = partitions.groupBy(_.topic)
        } yield TopicCacheResponse(
          cachedAt = indexTime,
          data = topics.map { topic =>
            // A topic with no partition rows reports 0 partitions, 0 messages and a size of None.
            // The size sums only the partitions that report one and stays None when none do: sizes
            // Some(10), None and Some(5) give Some(15).
            val p = partitionsByTopic.getOrElse(topic.topic, List.empty)
            TopicCache(
              name = topic.topic,
              partitions = p.size,
              replicationFactor = topic.replicationFactor,
              messages = p.map(_.messageCount).sum,
              size = p.flatMap(_.size).reduceOption(_ + _),
              partitionData = p.map(partition =>
                TopicPartitionCache(
                  partition = partition.partition,
                  startOffset = partition.beginOffset,
                  endOffset = partition.endOffset,
                  messages = partition.messageCount,
                  size = partition.size
                )
              )
            )
          }
        )
      })
    } yield result

  override def getClusterGroups(
      organizationId: OrganizationId,
      clusterId: ClusterId
  ): UIO[Option[ConsumerGroupCacheResponse]] =
    for {
      lastIndexTime <- index.getLastIndexedTime(clusterId, IndexKind.Brokers)
      result <- ZIO.foreach(lastIndexTime)(indexTime => {
        for {
          groups             <- metadata.getGroups(clusterId)
          assignments        <- metadata.getAssignments(clusterId)
          assignmentsByGroup = assignments.groupBy(_.groupId)
        } yield ConsumerGroupCacheResponse(
          cachedAt = indexTime,
          data = groups.map { group =>
            // Assignments are grouped again by member id, so each group holds at least one row and
            // head is always defined. Client, instance and host come from that member's first row.
            // The member order follows map iteration, and the topic partitions become a set, so
            // identical assignment rows collapse into one.
            val a = assignmentsByGroup.getOrElse(group.consumerGroup, List.empty)
            ConsumerGroupCache(
              name = group.consumerGroup,
              state = group.state,
              members = a
                .groupBy(_.memberId)
                .values
                .map(member =>
                  ConsumerGroupMember(
                    memberId = member.head.memberId,
                    clientId = member.head.clientId,
                    groupInstanceId = member.head.groupInstanceId,
                    topicPartitions = member
                      .map(assignment =>
                        TopicPartition(
                          topic = assignment.topic,
                          partition = assignment.partition,
                          offset = assignment.currentOffset,
                          lag = assignment.lag
                        )
                      )
                      .toSet,
                    host = member.head.host
                  )
                )
                .toList
            )
          }
        )
      })
    } yield result

  override def getSubjects(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      email: Email,
      page: Int,
      pageSize: Int,
      contains: Option[String]
  ): UIO[Option[SubjectAndLatestSchemaCacheResponse]] = {
    for {
      lastIndexTime <- index.getLastIndexedTime(clusterId, IndexKind.Schemas)
      result <- ZIO.foreach(lastIndexTime)(indexTime =>
        for {
          // With no filter, an empty string is passed as the match text.
          names <- subject.getSubjectsName(clusterSlug, contains.getOrElse(""))
          // orDie turns a permission lookup failure into a defect, which keeps the method's UIO
          // type.
          subjectPermissions <- permissions
            .resolveRBAC(organizationId, email, names.map(name => Resource.Subject(name, Some(clusterId.toString))))
            .orDie
          // A name is kept only if its resolved permissions include describe. A name with no entry
          // in the result is dropped.
          filteredNames = names.filter(name =>
            subjectPermissions
              .get(Resource.Subject(name, Some(clusterId.toString)))
              .exists(_.contains(PlatformPermission.KafkaSubjectsDescribe))
          )
          // Pages are 1-based: page 2 with pageSize 10 takes filtered names 10 to 19, and a page
          // past the end yields no subjects.
          subjects <- subject.getSubjectsAndLatestSchema(
            clusterSlug,
            filteredNames.slice((page - 1) * pageSize, page * pageSize)
          )
        } yield SubjectAndLatestSchemaCacheResponse(
          indexTime,
          subjects,
          if (filteredNames.isEmpty) 0 else (filteredNames.length - 1) / pageSize + 1
        )
      )
    } yield result
  }
}
