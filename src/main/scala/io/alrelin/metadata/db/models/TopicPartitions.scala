/*
 * Models one sampled offset snapshot of a topic partition and maps it to and from a 12-column
 * database row through doobie. Instances are built by make, by the row reader, or by
 * computeProduceRate, which compares a new sample with the stored one. computeProduceRate returns
 * a new instance and leaves the receiver unchanged.
 */
package io.alrelin.metadata.db.models

import doobie.{Read, Write}
import doobie.postgres.implicits.*
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.governance.models.primitives.Partition

import java.time.Instant
import java.util.UUID

/**
 * Being abstract, the case class gets no generated apply or copy, so each instance is built as an
 * anonymous subclass with new ... {}; being sealed, those subclasses can only be written in this
 * file.
 */
sealed abstract case class TopicPartitions(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    __id: UUID,
    cluster: ClusterSlug,
    topic: TopicName,
    partition: Partition,
    beginOffset: Long,
    endOffset: Long,
    messageCount: Long,
    size: Option[Long],
    lastActivityAt: Option[Instant],
    produceRate: Long
):

  /** Derives the produce rate (offsets per second) from the previous sample of the same partition. */
  def computeProduceRate(previous: Option[TopicPartitions]): TopicPartitions =
    val (newLastActivity, newProduceRate) = previous match
      // With no earlier sample, the current lastActivityAt is dropped and the rate starts at zero.
      case None => (None, 0L) // I've just seen this topic
      case Some(prev) =>
        (lastActivityAt zip prev.lastActivityAt) match
          // If either sample lacks a timestamp, the current one is kept and no rate is computed.
          case None                                                         => (lastActivityAt, 0L)
          case Some((currentLastActivity, previousLastActivity: Instant)) =>
            // We are comparing values from previous sample
            val diffOffset = endOffset - prev.endOffset
            // When the end offset stays the same or moves backwards, the earlier timestamp is
            // kept, so the next offset growth is divided by the whole idle span.
            if (diffOffset > 0)
              // Integer division over at least one second, e.g. endOffset 1000 at 100s after 400 at
              // 40s gives 600 / 60 = 10; 50 offsets over 60s gives 0.
              val rate = diffOffset / (currentLastActivity.getEpochSecond - previousLastActivity.getEpochSecond).abs.max(1L)
              (Some(currentLastActivity), rate)
            else
              (Some(previousLastActivity), 0L)
    new TopicPartitions(__organizationId, __clusterId, __id, cluster, topic, partition, beginOffset, endOffset, messageCount, size, newLastActivity, newProduceRate) {}

object TopicPartitions:

  /**
   * The tuple order must match doobieWrite and the table's columns, because fields are read by
   * position.
   */
  implicit val doobieRead: Read[TopicPartitions] = Read[
    (
        OrganizationId,
        ClusterId,
        UUID,
        ClusterSlug,
        TopicName,
        Partition,
        Long,
        Long,
        Long,
        Option[Long],
        Option[Instant],
        Long
    )
  ].map {
    case (
          orgId,
          clusterId,
          id,
          cluster,
          topicName,
          partition,
          beginOffset,
          endOffset,
          messageCount,
          size,
          lastProducedAt,
          produceRate
        ) =>
      new TopicPartitions(
        orgId,
        clusterId,
        id,
        cluster,
        topicName,
        partition,
        beginOffset,
        endOffset,
        messageCount,
        size,
        lastProducedAt,
        produceRate
      ) {}
  }

  /**
   * Writes the fields in the same positional order as doobieRead reads them back.
   */
  implicit val doobieWrite: Write[TopicPartitions] =
    Write[
      (
          OrganizationId,
          ClusterId,
          UUID,
          ClusterSlug,
          TopicName,
          Partition,
          Long,
          Long,
          Long,
          Option[Long],
          Option[Instant],
          Long
      )
    ].contramap(x =>
      (
        x.__organizationId,
        x.__clusterId,
        x.__id,
        x.cluster,
        x.topic,
        x.partition,
        x.beginOffset,
        x.endOffset,
        x.messageCount,
        x.size,
        x.lastActivityAt,
        x.produceRate
      )
    )

  // smart constructor
  def make(
      __organizationId: OrganizationId,
      __clusterId: ClusterId,
      cluster: ClusterSlug,
      topic: TopicName,
      partition: Partition,
      beginOffset: Long,
      endOffset: Long,
      messageCount: Long,
      size: Option[Long],
      lastActivityAt: Option[Instant],
      produceRate: Long = 0
  ): TopicPartitions =
    // nameUUIDFromBytes gives a name-based, MD5-derived UUID from "topic#partition" using the
    // platform's default charset, so the same topic and partition always yield the same id,
    // whatever the cluster or organization.
    new TopicPartitions(
      __organizationId,
      __clusterId,
      // combine topic & partition to make the id deterministic
      // TODO: check if it creates collisions
      // TODO: Use MurmurHash3 instead ?
      UUID.nameUUIDFromBytes(s"$topic#$partition".getBytes),
      cluster,
      topic,
      partition,
      beginOffset,
      endOffset,
      messageCount,
      size,
      lastActivityAt,
      produceRate
    ) {}
