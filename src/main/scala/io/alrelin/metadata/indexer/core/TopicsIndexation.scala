/*
 * Builds a snapshot of a Kafka cluster's topics through the admin client: names, per-partition
 * rows with offsets, message counts and sizes, per-topic rows with replication factor, and
 * per-entry config rows. index lists and describes topics, fetches partition data and configs
 * concurrently, then derives topic rows from the partition rows. Each stage is timed by a metric
 * aspect tagged with the cluster. A failed offset, size or config lookup becomes a default value
 * or a dropped row instead of failing the run.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.models.{TopicConfigs, TopicPartitions, Topics}
import io.alrelin.metadata.indexer.core.service.IndexClusterMetrics.*
import zio.kafka.admin.AdminClient.{ConfigResource, ConfigResourceType, DescribeConfigsOptions, ListTopicsOptions, OffsetSpec, TopicDescription, TopicPartition}
import zio.kafka.admin.AdminClient
import zio.{Clock, Task, ZIO}

object TopicsIndexation {

  final case class Result(names: List[String], topics: List[Topics], partitions: List[TopicPartitions], configs: List[TopicConfigs])

  def index(cluster: KafkaCluster, client: AdminClient): Task[TopicsIndexation.Result] = {

    for {
      // The true flag includes internal topics in the listing.
      topicNames      <- client.listTopics(Some(ListTopicsOptions(true, None))).map(_.keys.toList) @@ listTopicsDuration(cluster)
      topicDesc        <- client.describeTopics(topicNames) @@ describeTopicsDuration(cluster)
      zipped          <- getTopicPartitions(client, cluster, topicDesc).zipPar(getTopicConfigs(client, cluster, topicNames))
      // Topic rows come from partition rows, so a listed topic with no partition rows appears in
      // names but not in topics.
      topics           = getTopics(cluster.organizationId, cluster.id, zipped._1, topicDesc)
    } yield Result(topicNames, topics, zipped._1, zipped._2)
  }

  /**
   * Gets the result by expanding every described partition and joining it with three lookups, and
   * the whole effect is timed by the aspect on its closing brace.
   */
  private def getTopicPartitions(admin: AdminClient, cluster: KafkaCluster, topicDesc: Map[String, TopicDescription]): Task[List[TopicPartitions]] = {
    val partitions = topicDesc.values.toList.flatMap(t => t.partitions.map(p => TopicPartition(t.name, p.partition)))

    for {
      // Sizes, earliest offsets and latest offsets are fetched concurrently.
      zipped              <- getSizes(admin).zipPar(getOffsets(admin, partitions, OffsetSpec.EarliestSpec)).zipPar(getOffsets(admin, partitions, OffsetSpec.LatestSpec))
      (sizes, earliest, latest)        = zipped
      // A single instant is read once and shared by every partition row.
      now                 <- Clock.instant
      topicPartitions      = partitions.map(tp => {
        // A missing offset counts as 0, and the end is never before the beginning. With earliest 100
        // and latest 250 the count is 150; if only earliest is missing, the count equals latest.
        val beginOffset = earliest.getOrElse(tp, 0L)
        val endOffset = latest.getOrElse(tp, 0L).max(beginOffset)

        TopicPartitions.make(
          __organizationId = cluster.organizationId,
          __clusterId = cluster.id,
          cluster = cluster.clusterSlug,
          topic = TopicName.unsafe(tp.name),
          partition = tp.partition,
          beginOffset = beginOffset,
          endOffset = endOffset,
          messageCount = endOffset - beginOffset,
          size = sizes.get(tp),
          lastActivityAt = Some(now)
        )
      })
    } yield topicPartitions
  } @@ getTopicsPartitionsDuration(cluster)

  private def getTopics(organizationId: OrganizationId, clusterId: ClusterId, partitions: List[TopicPartitions], topicDescriptions: Map[String, TopicDescription]): List[Topics] = {
    // The row's cluster comes from the group's first row; groupBy never yields an empty group.
    partitions.groupBy(_.topic).map { case (topicName, partitions) =>
      Topics(
        __organizationId = organizationId,
        __clusterId = clusterId,
        cluster = partitions.head.cluster,
        topic = topicName,
        replicationFactor = topicDescriptions.get(topicName).flatMap(_.partitions.headOption.map(_.replicas.size)).getOrElse(0)
      )
    }.toList
  }

  private def getTopicConfigs(admin: AdminClient, cluster: KafkaCluster, topics: List[String]): Task[List[TopicConfigs]] = {
    val configs = for {
      configAsync <- admin.describeConfigsAsync(
        topics.map(n => ConfigResource(ConfigResourceType.Topic, n)),
        Some(DescribeConfigsOptions(includeSynonyms = true, includeDocumentation = false, None))
      )
      // Each topic's lookup is awaited in parallel, and option turns a failure into None, so that
      // topic contributes no rows.
      configMap <- ZIO.foreachPar(configAsync){case (k, v) => v.option.map(option => (k,option))}
    } yield configMap.toList.flatMap { case (r, config) =>
      config.toList.flatMap(config =>
        config.entries.map { case (_, entry) =>
          TopicConfigs.make(
            __organizationId = cluster.organizationId,
            __clusterId = cluster.id,
            cluster = cluster.clusterSlug,
            topic = TopicName.unsafe(r.name),
            key = entry.name,
            value = entry.value,
            source = entry.source.toString
          )
        }
      )
    }

    configs @@ getTopicsConfigsDuration(cluster)

  }

  private def getSizes(admin: AdminClient): Task[Map[TopicPartition, Long]] = {
    for {
      nodes <- admin.describeClusterNodes()
      async <- admin.describeLogDirsAsync(nodes.map(_.id))
      sizes <- ZIO.foreachPar(async.values) { vAsync =>
        // A broker whose log-dir lookup fails contributes an empty map.
        vAsync.option.map(
          _.getOrElse(Map.empty).values.flatMap(_.replicaInfos.view.mapValues(_.size)).toMap
        )
      }
    } yield sizes.flatten.toMap
  }

  private def getOffsets(admin: AdminClient, partitions: List[TopicPartition], spec: OffsetSpec): Task[Map[TopicPartition, Long]] = {
    for {
      async   <- admin.listOffsetsAsync(partitions.map(_ -> spec).toMap)
      // A partition whose offset lookup fails or returns nothing gets 0.
      offsets <- ZIO.foreachPar(async) {case (k,v) => v.option.map(vOpt => (k, vOpt.map(_.offset).getOrElse(0L)))}
    } yield offsets
  }
}
