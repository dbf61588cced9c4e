/*
 * Collects a snapshot of a Kafka cluster's metadata through the admin client and packs it into a
 * KafkaMetadataFetchResult. fetchMetadata reads the broker nodes first, then the topic
 * descriptions, and the topic names from those descriptions drive the config and min-ISR lookups.
 * Nodes also feed the controller count and the per-broker log-dir query. Failures in nodes,
 * topics, configs or min-ISR fail the whole effect, while controller count and log dirs fall back
 * to None or an empty list.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import io.alrelin.governance.models.kafka.syntax._
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient._
import zio.{Task, ZIO}

import scala.collection.immutable

object KafkaMetadataFetcher {

  def fetchMetadata(cluster: KafkaCluster, adminClient: ZioAdminClientCentraliser): ZIO[Any, Throwable, KafkaMetadataFetchResult] =
    for {
      _                  <- ZIO.logDebug(s"Fetching kafka metrics for the cluster ${cluster.id}")
      nodes              <- adminClient.describeClusterNodes()
      topicsDescriptions <- topicsDescriptions(adminClient)
      topicsConfigs      <- topicsConfigurations(adminClient, topicsDescriptions.keySet)
      topicsMinISRs      <- adminClient.minISRs(topicsDescriptions.keys.toList)
      // Skipped for Confluent Cloud clusters. The unless step yields Option[Option[Int]], and
      // flatten turns both "skipped" and "failed with a warning" into None.
      controllerCount <- adminClient
        .controllerCount(nodes)
        .foldZIO(
          error => ZIO.logWarning(s"Failed to get controller count: $error").as(None),
          count => ZIO.succeed(Some(count))
        )
        .unless(cluster.isConfluentCloud)
        .map(_.flatten)
      // Any log-dir error is swallowed into an empty list, so the result is still built.
      infosByBrokerId <- logsDirByBrokerId(nodes, adminClient).catchAll(_ => ZIO.succeed(List.empty))
    } yield KafkaMetadataFetchResult(
      cluster = cluster,
      nodes = nodes,
      topicsDescriptions = topicsDescriptions,
      topicsConfigs = topicsConfigs,
      topicsMinISRs = topicsMinISRs,
      controllerCount = controllerCount,
      logsDirByBrokerId = infosByBrokerId
    )

  private def logsDirByBrokerId(nodes: Iterable[Node], adminClient: AdminClient) = {
    type ReplicaInfo = (BrokerId, TopicPartition, AdminClient.ReplicaInfo)

    // Rewraps the raw Int broker ids and String log-dir paths into BrokerId and LogDir.
    def enforceNestedKeysTypes(
        input: Map[Int, Map[String, LogDirDescription]]
    ): Map[BrokerId, Map[LogDir, LogDirDescription]] =
      input.map { case (brokerId, logsDirMap) =>
        BrokerId(brokerId) -> logsDirMap.map { case (logDir, logDirDescription) =>
          LogDir(logDir) -> logDirDescription
        }
      }

    def refineInfos(
        logDirDescByBrokerId: Map[BrokerId, Map[LogDir, LogDirDescription]]
    ): immutable.Iterable[ReplicaInfo] =
      // Produces one tuple per replica. For example, a broker with two log dirs holding 3 and 2
      // partitions yields 5 tuples tagged with that broker id.
      logDirDescByBrokerId.flatMap { case (brokerId, logDirs) =>
        logDirs.values
          .flatMap(_.replicaInfos.toSeq)
          .map { case (topicPartition, info) => (brokerId, topicPartition, info) }
      }

    adminClient
      .describeLogDirs(nodes.map(_.id))
      .map(enforceNestedKeysTypes)
      .map(refineInfos)
  }

  private def topicsDescriptions(adminClient: AdminClient): Task[Map[TopicName, TopicDescription]] =
    for {
      // Passing true asks the listing to include internal topics as well.
      topicNames <- adminClient
        .listTopics(Some(ListTopicsOptions(true, None)))
        .map(_.map { case (k, v) => TopicName.unsafe(k) -> v })
      // Only names returned by the listing are described, and this description map's key set
      // becomes the topic set for the later lookups.
      topicDescriptions <- adminClient.describeTopics(topicNames.keys.map(_.toString)).map(_.map { case (k, v) =>
        TopicName.unsafe(k) -> v
      })
    } yield topicDescriptions

  private def topicsConfigurations(
      adminClient: AdminClient,
      topics: Set[TopicName]
  ): Task[Map[TopicName, KafkaConfig]] = {
    // Builds one topic-type config resource per topic, so the configs come back in a single call.
    val resources = topics.map(topic => ConfigResource(ConfigResourceType.Topic, topic))
    adminClient
      .describeConfigs(resources)
      .map(_.view.map { case (resource, config) => (TopicName.unsafe(resource.name), config) }.toMap)
  }
}
