/*
 * Defines the model for consumer-lag collection: partitions, group-member partitions, offset maps
 * keyed by them, and snapshots of collected offsets. A snapshot derives its metric keys from its
 * latest-offset partitions, its group list and its group-partition offsets, and diff yields the
 * keys present only in this snapshot.
 */
package io.alrelin.metadata.lag

object Domain {

  final case class TopicPartition(topic: String, partition: Int) {

    def asKafka: org.apache.kafka.common.TopicPartition =
      new org.apache.kafka.common.TopicPartition(topic, partition)

    /**
     * Comparison is string-wise, so within a topic "t:10" sorts before "t:2".
     */
    def orderingKey: String = topic + ":" + partition
  }

  object TopicPartition {
    // Orders by the "topic:partition" key
    implicit val topicPartitionOrdering: Ordering[TopicPartition] =
      new Ordering[TopicPartition] {
        override def compare(left: TopicPartition, right: TopicPartition): Int =
          left.orderingKey.compare(right.orderingKey)
      }
  }

  final case class GroupTopicPartition(
    id: String,
    clientId: String,
    consumerId: String,
    host: String,
    topic: String,
    partition: Int
  ) {
    /**
     * Not a constructor field, so it takes no part in case-class equality or hashing.
     */
    lazy val tp: TopicPartition = TopicPartition(topic, partition)
  }

  type GroupOffsets     = Map[GroupTopicPartition, Option[LookupTable.Point]]
  type PartitionOffsets = Map[TopicPartition, LookupTable.Point]

  object GroupOffsets {
    def apply(): GroupOffsets                                                  = Map.empty
    def apply(tuples: (GroupTopicPartition, Option[LookupTable.Point])*): GroupOffsets = Map(tuples: _*)
  }
  object PartitionOffsets {
    def apply(): PartitionOffsets                                        = Map.empty
    def apply(tuples: (TopicPartition, LookupTable.Point)*): PartitionOffsets = Map(tuples: _*)
  }

  object OffsetsSnapshot {

    final case class MetricKeys(
      tps: List[TopicPartition] = Nil,
      groups: List[String] = Nil,
      gtps: List[GroupTopicPartition] = Nil
    )

  }
  final case class OffsetsSnapshot(
    timestamp: Long = 0L,
    groups: List[String] = Nil,
    earliestOffsets: PartitionOffsets = Map.empty,
    latestOffsets: PartitionOffsets = Map.empty,
    lastGroupOffsets: GroupOffsets = Map.empty
  ) {
    /**
     * Built eagerly at construction; partition keys come from latestOffsets only, so partitions
     * that only have earliest offsets are never listed.
     */
    val metricKeys: OffsetsSnapshot.MetricKeys =
      OffsetsSnapshot.MetricKeys(latestOffsets.keys.toList, groups, lastGroupOffsets.keys.toList)

    // keys in this but not in the other
    def diff(other: OffsetsSnapshot): OffsetsSnapshot.MetricKeys = {
      // Map keys are unique, so each of these diffs acts as a set difference, e.g. [a,b] diff [b]
      // gives [a].
      val evictedTps    = metricKeys.tps.diff(other.metricKeys.tps)
      val evictedGroups = metricKeys.groups.diff(other.metricKeys.groups)
      val evictedGtps   = metricKeys.gtps.diff(other.metricKeys.gtps)
      OffsetsSnapshot.MetricKeys(evictedTps, evictedGroups, evictedGtps)
    }
  }

  final case class CollectorState(lastSnapshot: Option[OffsetsSnapshot] = None)

  final case class GroupPartitionLag(gtp: GroupTopicPartition, offsetLag: Double, timeLag: Double)
}
