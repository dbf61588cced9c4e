/*
 * Response shapes for the metadata cache API. Each response carries the instant its data was
 * cached; topics nest per-partition offsets and sizes, consumer groups nest members with their
 * assigned partitions, and subjects come in pages with a page count.
 */
package io.alrelin.metadata.api.models

import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.models.SubjectAndLatestSchema

import java.time.Instant

final case class TopicCacheResponse(cachedAt: Instant, data: List[TopicCache])

final case class TopicCache(
    name: TopicName,
    partitions: Int,
    replicationFactor: Int,
    messages: Long,
    size: Option[Long],
    partitionData: List[TopicPartitionCache]
)

final case class TopicPartitionCache(partition: Int, startOffset: Long, endOffset: Long, messages: Long, size: Option[Long])

final case class ConsumerGroupCacheResponse(cachedAt: Instant, data: List[ConsumerGroupCache])

/**
 * state is a plain String here, not the ConsumerGroupState enum.
 */
final case class ConsumerGroupCache(name: String, state: String, members: List[ConsumerGroupMember])

/**
 * topicPartitions is a Set, so two identical topic, partition, offset and lag entries collapse to
 * one.
 */
final case class ConsumerGroupMember(
    memberId: Option[String],
    clientId: Option[String],
    groupInstanceId: Option[String],
    topicPartitions: Set[TopicPartition],
    host: Option[String]
)

final case class TopicPartition(topic: String, partition: Int, offset: Option[Long], lag: Option[Long])

final case class SubjectAndLatestSchemaCacheResponse(cachedAt: Instant, subjects: List[SubjectAndLatestSchema], pageCount: Int)
