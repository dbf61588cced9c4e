package io.alrelin.metadata.indexer.core

import io.alrelin.metrics.MetricName

/** This object provides access to pre-configured [[IndexMetrics]] instances for Kafka Cluster, Schema Registry, and
  * Kafka Connect servers. These [[IndexMetrics]] instances are designed to capture metrics related to indexing
  * operations for their respective services.
  */
package object service {
  /**
   * Each value pairs a metric name with a human-readable server label; the three names differ per
   * server type.
   */
  val IndexClusterMetrics      = IndexMetrics(MetricName("kafka"), "Kafka cluster")
  val IndexRegistryMetrics     = IndexMetrics(MetricName("schema_registry"), "Schema Registry server")
  val IndexKafkaConnectMetrics = IndexMetrics(MetricName("kafka_connect"), "Kafka Connect server")
}
