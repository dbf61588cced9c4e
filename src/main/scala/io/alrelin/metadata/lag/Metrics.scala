/*
 * Declares the six lag gauges, each with a name, help text and label names built from the shared
 * cluster, topic and partition labels. definitions lists all six. MetricValue and RemoveMetric
 * carry label values by position, so each list must line up with its definition's labels.
 */
package io.alrelin.metadata.lag

import io.alrelin.promexporter.metrics.KafkaMetrics.*
import io.prometheus.client.Gauge

/** The consumer lag gauges, labelled like the cluster health metrics. */
object Metrics {

  final case class GaugeDefinition(name: String, help: String, labels: List[String])

  type Metrics = Map[GaugeDefinition, Gauge]

  /** A gauge value; the label values follow the definition's label names. */
  final case class MetricValue(definition: GaugeDefinition, labels: List[String], value: Double)

  final case class RemoveMetric(definition: GaugeDefinition, labels: List[String])

  private val cluster        = List(clusterIdLabel, clusterSlugLabel)
  val partitionLabels        = cluster ++ List(topicLabel, partitionLabel)
  val groupLabels            = cluster :+ "group"
  /**
   * LagExporter builds its values in this order: cluster id, slug, group, topic, partition, host,
   * consumer id, client id. Changing one side alone mislabels every value.
   */
  val groupPartitionLabels   = groupLabels ++ List(topicLabel, partitionLabel, "member_host", "consumer_id", "client_id")

  val LatestOffset     = GaugeDefinition("kafka_partition_latest_offset", "Latest offset of a partition", partitionLabels)
  val EarliestOffset   = GaugeDefinition("kafka_partition_earliest_offset", "Earliest offset of a partition", partitionLabels)
  val GroupMaxLag      = GaugeDefinition("kafka_consumergroup_group_max_lag", "Largest offset lag of a group's partitions", groupLabels)
  /**
   * Both seconds gauges receive milliseconds divided by 1000.
   */
  val GroupMaxLagTime  = GaugeDefinition("kafka_consumergroup_group_max_lag_seconds", "Largest time lag of a group's partitions, in seconds", groupLabels)
  val GroupOffsetLag   = GaugeDefinition("kafka_consumergroup_group_lag", "Offsets a group's partition is behind its latest offset", groupPartitionLabels)
  val GroupTimeLag     = GaugeDefinition("kafka_consumergroup_group_lag_seconds", "Time a group's partition is behind its latest offset, in seconds", groupPartitionLabels)

  val definitions: List[GaugeDefinition] = List(LatestOffset, EarliestOffset, GroupMaxLag, GroupMaxLagTime, GroupOffsetLag, GroupTimeLag)
}
