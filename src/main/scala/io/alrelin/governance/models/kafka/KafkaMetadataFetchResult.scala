/*
 * Derives cluster health figures from one snapshot of Kafka admin results. Partitions flattened
 * from the topic descriptions feed per-leader and per-replica counts, and per-partition
 * under-replication and under-min-ISR flags whose 0/1 values are summed into totals. All vals are
 * computed once at construction from the immutable fields, while uncleanCount also needs the
 * descriptions of an earlier snapshot.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.core.domain.cluster.KafkaCluster
import zio.kafka.admin.AdminClient.*

/**
 * This object gather the result of all calls to Kafka (using the AdminClient)
 * Cannot make illegal states unrepresentable easily, so a few assumptions:
 *
 * Assumptions:
 * - topic names in topicsDescriptions, topicsConfigs and topicsMinISRs are supposed to be the same
 */
final case class KafkaMetadataFetchResult(
    cluster: KafkaCluster,
    nodes: List[Node],
    topicsDescriptions: Map[TopicName, TopicDescription],
    topicsConfigs: Map[TopicName, KafkaConfig],
    topicsMinISRs: Map[TopicName, TopicMinISR],
    controllerCount: Option[ControllerCount],
    logsDirByBrokerId: Iterable[(BrokerId, TopicPartition, ReplicaInfo)]
) {

  val partitions: List[TopicPartitionInfo]           = topicsDescriptions.view.flatMap(_._2.partitions).toList
  /**
   * Leaderless partitions are counted under the None key.
   */
  val partitionsCountByLeader: Map[Option[Node], Int] = partitions.groupMapReduce(_.leader)(_ => 1)(_ + _)
  val partitionsCountByBroker: Map[Node, Int] = {
    partitions
      .flatMap(_.replicas)
      .groupMapReduce(identity)(_ => 1)(_ + _)
  }

  /**
   * A node without a host maps to an empty string; if node ids repeat, the last one wins.
   */
  val hostByBrokerId: Map[BrokerId, BrokerHost] = nodes.map(node => BrokerId(node.id) -> BrokerHost(node.host.getOrElse(""))).toMap

  val isUnderReplicatedPerPartition: Map[(TopicPartitionInfo, TopicName), Int] = topicsDescriptions.flatMap { case (topicName, description) =>
    val hasPlacementConstraintsTopics: Boolean = topicsConfigs.get(topicName) match {
      // A null or empty constraint value counts as no constraint.
      case Some(topicConfig) => topicConfig.entries.get("confluent.placement.constraints").exists(e => Option(e.value()).filter(_.nonEmpty).nonEmpty)
      case None => false
    }
    // Under any placement constraint every partition reports 0; otherwise replicas 1,2,3 with ISR
    // 1,2 leave 3 over and give 1.
    if (hasPlacementConstraintsTopics || cluster.hasConfluentPlacementConstraint) description.partitions.map(p => (p, topicName) -> 0)
    else description.partitions.map(p => (p, topicName) -> p.replicas.diff(p.isr).nonEmpty.toInt)
  }.toMap

  val isUnderMinIsrPerPartition: Map[(TopicPartitionInfo, TopicName), Int] =
    topicsDescriptions.view.flatMap { case (topicName, description) =>
      description.partitions.map { partition =>
        // A topic without a known min ISR gives 0; min ISR 2 with an ISR of size 1 gives 1.
        val isUnderMinIsr = topicsMinISRs.get(topicName).exists(_ > partition.isr.size).toInt
        (partition, topicName) -> isUnderMinIsr
      }
    }.toMap

  // careful to this count since it compares to previous leaders. Will only be non-zero once previous descriptions are given
  def uncleanCount(previousTopicDescriptions: Map[TopicName, TopicDescription]): Int = topicsDescriptions.view.flatMap { case (topicName, description) =>
    val maybePreviousTopicDescription = previousTopicDescriptions.get(topicName)
    description.partitions.map { partition =>
      // Partitions are matched by number; a topic or partition missing from the earlier snapshot
      // yields None and so counts 0.
      val maybePreviousPartitionInfo = maybePreviousTopicDescription.flatMap(prevTopicDesc => prevTopicDesc.partitions.find(_.partition == partition.partition))
      // Counts 1 when the current leader was not in the previous ISR; a leaderless partition
      // counts 0.
      partition.leader.exists(leader => maybePreviousPartitionInfo.exists(!_.isr.contains(leader))).toInt
    }
  }.sum

  /**
   * Equals the number of flagged partitions, because each flag is 0 or 1.
   */
  def isUnderReplicated: Int      = isUnderReplicatedPerPartition.view.values.sum
  def isUnderMinInSyncReplicas: Int = isUnderMinIsrPerPartition.view.values.sum

  extension (b: Boolean) {
    def toInt: Int = {
      if (b) 1 else 0
    }
  }
}
