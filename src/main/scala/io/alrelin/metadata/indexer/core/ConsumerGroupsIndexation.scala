/*
 * Builds database rows describing every Kafka consumer group of one cluster, together with one
 * assignment row per partition a group either has assigned or has committed offsets for. index
 * drives getConsumerGroups, which chains four admin calls in order: list groups, describe them,
 * fetch their committed offsets, then fetch the latest offset of every such partition. Per group,
 * makeConsumerGroups and makeConsumerGroupsAssignments turn those results into rows. index then
 * splits the per-group pairs into the two flat lists of Result.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import io.alrelin.metadata.db.models.{ConsumerGroups, UpdateConsumerGroupsAssignments}
import io.alrelin.metadata.indexer.core.service.IndexClusterMetrics
import zio.{Task, ZIO}
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient.{
  ConsumerGroupDescription,
  ListOffsetsResultInfo,
  OffsetAndMetadata,
  OffsetSpec,
  TopicPartition
}

object ConsumerGroupsIndexation {

  final case class Result(
      consumerGroups: List[ConsumerGroups],
      consumerGroupsAssignments: List[UpdateConsumerGroupsAssignments]
  )

  // kafka consumer groups -----------------------------------------------------------------------------------------

  def index(cluster: KafkaCluster, client: ZioAdminClientCentraliser): ZIO[Any, Throwable, Result] =
    getConsumerGroups(client, cluster).map { result =>
      // Keeps one ConsumerGroups row per described group and concatenates all of their assignment
      // lists into a single list.
      Result(result.map(_._1), result.flatMap(_._2))
    }

  private def getConsumerGroups(
      admin: ZioAdminClientCentraliser,
      cluster: KafkaCluster
  ): Task[List[(ConsumerGroups, List[UpdateConsumerGroupsAssignments])]] =
    (for {
      // The whole chain runs under the IndexClusterMetrics.getConsumerGroupsDuration aspect
      // applied at its end, and any failing step fails the whole indexation.
      listOfGroups    <- admin.listConsumerGroups()
      groupIds         = listOfGroups.map(_.groupId)
      describedGroups <- admin.describeConsumerGroups(listOfGroups.map(_.groupId))
      groupOffsets    <- admin.listConsumerGroupOffsets(groupIds.toSet)
      lastOffset      <- retrieveLastOffsets(groupOffsets, admin)
      // A listed group with no entry in describedGroups is dropped by the flatMap, so it gets no
      // rows at all.
      result = listOfGroups.flatMap(g => describedGroups.get(g.groupId)).map { group =>
                 val consumerGroupsAssignments =
                   makeConsumerGroupsAssignments(
                     cluster,
                     group,
                     groupOffsets.getOrElse(group.groupId, Map.empty),
                     lastOffset.getOrElse(group.groupId, Map.empty)
                   )
                 makeConsumerGroups(cluster, group) -> consumerGroupsAssignments
               }
    } yield result) @@ IndexClusterMetrics.getConsumerGroupsDuration(cluster)

  private def retrieveLastOffsets(
      groupOffsets: Map[String, Map[AdminClient.TopicPartition, AdminClient.OffsetAndMetadata]],
      adminClient: AdminClient
  ): ZIO[Any, Throwable, Map[String, Map[TopicPartition, ListOffsetsResultInfo]]] =
    // Sends one request for the union of all groups' committed partitions, and toMap collapses
    // partitions shared by several groups into one key.
    adminClient
      .listOffsets(groupOffsets.flatMap(_._2.keySet).map(t => t -> OffsetSpec.LatestSpec).toMap)
      .map(r =>
        groupOffsets.map { case (groupId, partitions) =>
          // A partition the broker returned nothing for is left out, which later makes its lag
          // None.
          groupId -> partitions.keySet.flatMap(tp => r.get(tp).map(tp -> _)).toMap
        }
      )

  private def makeConsumerGroupsAssignments(
      cluster: KafkaCluster,
      description: ConsumerGroupDescription,
      groupOffsets: Map[TopicPartition, OffsetAndMetadata],
      lastOffset: Map[TopicPartition, ListOffsetsResultInfo]
  ): List[UpdateConsumerGroupsAssignments] = {

    // Maps each assigned partition to its member; if two members listed the same partition, the
    // later one wins.
    val partitionsMember = description.members
      .flatMap(r => r.assignment.map(_ -> r))
      .toMap

    // Partitions that are assigned but never committed get offset and lag None, while partitions
    // committed with no current member get member fields None.
    val partitions: Set[TopicPartition] = partitionsMember.keySet ++ groupOffsets.keySet
    partitions
      .map { partition =>
        // Lag is Some only when both offsets exist, e.g. latest 150 and committed 120 give 30.
        val offsetOpt = groupOffsets.get(partition).map(_.offset)
        val memberOpt = partitionsMember.get(partition)
        // lag: latest offset of the partition minus the group's committed offset
        val lag = lastOffset.get(partition).zip(offsetOpt).map { case (last, offset) => last.offset - offset }
        (partition, offsetOpt, memberOpt, lag)
      }
      .map { case (partition, offsetOpt, memberOpt, lag) =>
        UpdateConsumerGroupsAssignments(
          __organizationId = cluster.organizationId,
          __clusterId = cluster.id,
          cluster = cluster.clusterSlug,
          groupId = description.groupId,
          topic = partition.name,
          partition = partition.partition,
          memberId = memberOpt.map(_.consumerId),
          clientId = memberOpt.map(_.clientId),
          groupInstanceId = memberOpt.flatMap(_.groupInstanceId),
          host = memberOpt.map(_.host),
          currentOffset = offsetOpt,
          lag = lag
        )
      }
      .toList

  }

  /**
   * The state is stored as its string form, and the coordinator is kept only as an optional broker
   * id.
   */
  private def makeConsumerGroups(cluster: KafkaCluster, description: ConsumerGroupDescription): ConsumerGroups =
    ConsumerGroups(
      __organizationId = cluster.organizationId,
      __clusterId = cluster.id,
      cluster = cluster.clusterSlug,
      consumerGroup = description.groupId,
      state = description.state.toString,
      coordinator = description.coordinator.map(_.id)
    )
}
