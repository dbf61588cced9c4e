/*
 * Describes one connector on a Kafka Connect cluster, with its topics and task counts.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}

import scala.collection.immutable.TreeSet

/**
 * A TreeSet keeps topics sorted and unique; unless given, tasks default to one maximum, none
 * running or failed.
 */
final case class ConnectorInfo(
    name: String,
    `class`: Option[String],
    `type`: String,
    topics: TreeSet[String],
    state: Option[String],
    connectCluster: KafkaConnectSlug,
    connectClusterId: KafkaConnectId,
    maxTasks: Int = 1,
    runningTasks: Int = 0,
    failedTasks: Int = 0
)
