/*
 * Turns one metadata fetch result from a Kafka cluster into a snapshot of computed metrics:
 * cluster-wide counts, per-broker leader and partition counts, per-partition replication flags and
 * per-replica log sizes. fromFetchResult is the entry point and builds every section from the same
 * result. Only the unclean leader election count also needs the caller's previous topic
 * descriptions. extractPartitionMetrics and extractLogsSizes are public and can be used on their
 * own.
 */
package io.alrelin.governance.models.kafka

import cats.implicits._
import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.kafka.admin.AdminClient.TopicDescription

final case class KafkaComputedMetrics(
  clusterId: ClusterId,
  clusterSlug: ClusterSlug,
  clusterMetrics: ClusterMetrics,
  brokersMetrics: Map[BrokerId, (BrokerHost, ControllerCount, PartitionsCount)],
  partitionsMetrics: Map[(TopicName, PartitionId), (IsURP, IsUnderMinISR)],
  logsSizes: Seq[(PartitionId, BrokerHost, BrokerId, TopicName, LogSize)]
)

/**
 * urpCount and underMinISRCount carry the whole-cluster values result.isUnderReplicated and
 * result.isUnderMinInSyncReplicas, wrapped in the same types used for per-partition flags.
 */
final case class ClusterMetrics(
  partitionsCount: PartitionsCount,
  offlinePartitionsCount: OfflinePartitionsCount,
  brokersCount: BrokersCount,
  controllersCount: Option[ControllerCount],
  uncleanLeaderElectionCount: UncleanLeaderElectionCount,
  urpCount: IsURP,
  underMinISRCount: IsUnderMinISR
)

object KafkaComputedMetrics {
  /**
   * previousTopicDescriptions is used only by result.uncleanCount; every other metric comes from
   * result alone.
   */
  def fromFetchResult(
    result: KafkaMetadataFetchResult,
    previousTopicDescriptions: Map[TopicName, TopicDescription]
  ): KafkaComputedMetrics = {
    val clusterId   = result.cluster.id
    val clusterSlug = result.cluster.clusterSlug

    // Leaderless partitions are counted under the None key of partitionsCountByLeader.
    def extractClusterMetrics() = ClusterMetrics(
      partitionsCount = PartitionsCount(result.partitions.size),
      // partitions without a leader are counted as offline
      offlinePartitionsCount = OfflinePartitionsCount(result.partitionsCountByLeader.getOrElse(None, 0)),
      brokersCount = BrokersCount(result.nodes.size),
      controllersCount = result.controllerCount,
      uncleanLeaderElectionCount = UncleanLeaderElectionCount(result.uncleanCount(previousTopicDescriptions)),
      urpCount = IsURP(result.isUnderReplicated),
      underMinISRCount = IsUnderMinISR(result.isUnderMinInSyncReplicas)
    )

    // The ControllerCount slot holds the number of partitions this node leads, looked up under
    // Some(node), and a node leading none gets 0. For example, a node leading 4 partitions and
    // counted 10 in partitionsCountByBroker yields (host, ControllerCount(4),
    // PartitionsCount(10)). If two nodes share an id, toMap keeps the later one.
    def extractBrokerMetrics(): Map[BrokerId, (BrokerHost, ControllerCount, PartitionsCount)] = result.nodes
      .map { node =>
        // A node with no host still gets an entry rather than being dropped.
        val host = node.host.getOrElse("")
        BrokerId(node.id) ->
          (
            BrokerHost(host),
            ControllerCount(result.partitionsCountByLeader.getOrElse(Some(node), 0)),
            PartitionsCount(result.partitionsCountByBroker.getOrElse(node, 0))
          )
      }
      .toMap

    KafkaComputedMetrics(
      clusterId = clusterId,
      clusterSlug = clusterSlug,
      clusterMetrics = extractClusterMetrics(),
      brokersMetrics = extractBrokerMetrics(),
      partitionsMetrics = extractPartitionMetrics(result),
      logsSizes = extractLogsSizes(result)
    )
  }

  def extractPartitionMetrics(result: KafkaMetadataFetchResult): Map[(TopicName, PartitionId), (IsURP, IsUnderMinISR)] =
    // cats map2 on two Maps keeps only keys present in both, so a partition missing from either
    // per-partition map gets no entry here.
    result.isUnderReplicatedPerPartition
      .map2(result.isUnderMinIsrPerPartition)((isURP, isUnderMinISR) => (isURP, isUnderMinISR))
      .map { case ((partitionInfo, topicName), (isUrp, isUnderMinISR)) =>
        // Partition numbers become decimal strings, e.g. 3 becomes "3".
        val partitionId = partitionInfo.partition.toString
        (topicName, PartitionId(partitionId)) -> (IsURP(isUrp), IsUnderMinISR(isUnderMinISR))
      }

  def extractLogsSizes(result: KafkaMetadataFetchResult): Seq[(PartitionId, BrokerHost, BrokerId, TopicName, LogSize)] =
    // Emits one tuple per entry of logsDirByBrokerId. LogSize is the number of elements in
    // replicasInfos, so three replica infos give LogSize(3).
    result.logsDirByBrokerId.map { case (brokerId, topicPartition, replicasInfos) =>
      val brokerHost  = result.hostByBrokerId(brokerId)
      val partitionId = topicPartition.partition.toString
      val topicName   = topicPartition.name
      (
        PartitionId(partitionId),
        brokerHost,
        brokerId,
        TopicName.unsafe(topicName),
        LogSize(replicasInfos.size)
      )
    }.toSeq
}
