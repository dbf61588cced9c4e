/*
 * Defines the ZIO timers and gauges for one kind of indexed resource. Every metric name starts
 * with a prefix built from resourceName, and every help text includes descriptionName. Most timers
 * take a cluster and are tagged with its technical id and cluster type. They are then turned into
 * aspects through trackDuration, so callers wrap each indexing subtask effect to record how long
 * it took in milliseconds. Gauges receive counts worked out by the caller. Every member is a def,
 * so each call builds the metric definition again from its name, help text and tags.
 */
package io.alrelin.metadata.indexer.core.service

import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId}
import io.alrelin.core.domain.clusters.values.KafkaClusterProperties
import io.alrelin.metrics.MetricName
import zio.metrics.Metric
import zio.{Chunk, UIO}

import java.time.Duration
import java.time.temporal.ChronoUnit

/** @param resourceName
  *   name of the indexed resource, e.g. partition, consumer_group, etc
  * @param descriptionName
  *   description of the resource, e.g. partitions, consumer groups, etc
  */
class IndexMetrics(resourceName: MetricName, descriptionName: String):
  /**
   * Shared by every metric below, so two instances with the same resourceName write to the same
   * metric names.
   */
  private val prefix = s"console_indexer_$resourceName"

  /**
   * 64 buckets at 100, 200, …, 6400 ms, sized for single subtasks; any duration above 6400 ms
   * falls past the last bound.
   */
  private val milliBinBoundaries      = Chunk.fromIterable((1L to 64L).map(_ * 100.0))
  /**
   * 64 wider buckets at 2000, 4000, …, 128000 ms, because a whole indexing run takes far longer
   * than one subtask.
   */
  private val largeMilliBinBoundaries = Chunk.fromIterable((1L to 64L).map(_ * 2000.0))

  // Generic duration metrics
  def totalDuration: Metric.Histogram[Duration] =
    // Returned as a plain untagged histogram rather than an aspect, so the caller decides how to
    // feed it a Duration.
    Metric.timer(
      s"${prefix}_total_duration",
      s"Total duration in milliseconds to index $descriptionName",
      ChronoUnit.MILLIS,
      largeMilliBinBoundaries
    )

  /**
   * Tagging before trackDuration gives each cluster its own series; the resulting aspect times
   * whatever effect it is applied to.
   */
  def initClusterConnectionDuration(cluster: KafkaCluster) =
    Metric
      .timer(
        s"${prefix}_init_cluster_connection_duration",
        s"Duration in milliseconds to initialize the connection per $descriptionName",
        ChronoUnit.MILLIS,
        milliBinBoundaries
      )
      .tagged(getClusterLabels(cluster))
      .trackDuration

  // Duration metrics for substasks - usually a set of substask is used to retrieve one resource metadata e.g. topic, partition, consumer group
  def listTopicsDuration(cluster: KafkaCluster) =
    Metric
      .timer(
        s"${prefix}_list_topics_duration",
        s"Duration in milliseconds to list topics per $descriptionName",
        ChronoUnit.MILLIS,
        milliBinBoundaries
      )
      .tagged(getClusterLabels(cluster))
      .trackDuration

  def describeTopicsDuration(cluster: KafkaCluster) =
    Metric
      .timer(
        s"${prefix}_describe_topics_duration",
        s"Duration in milliseconds to describes all topics per $descriptionName",
        ChronoUnit.MILLIS,
        milliBinBoundaries
      )
      .tagged(getClusterLabels(cluster))
      .trackDuration

  /**
   * Adds a kafka_connect label holding the connect slug on top of the cluster labels, giving one
   * series per cluster and Connect instance.
   */
  def getDeployedConnectorsDuration(cluster: KafkaCluster, kafkaConnect: KafkaConnectWithId) = Metric
    .timer(
      s"${prefix}_get_deployed_connectors_duration",
      s"Duration in milliseconds to list all deployed connector per $descriptionName",
      ChronoUnit.MILLIS,
      milliBinBoundaries
    )
    .tagged(getClusterLabels(cluster) + zio.metrics.MetricLabel("kafka_connect", kafkaConnect.slug.value))
    .trackDuration

  def getTopicsPartitionsDuration(cluster: KafkaCluster) = Metric
    .timer(
      s"${prefix}_get_topics_partitions_duration",
      s"Duration in milliseconds to get all topics partitions state per $descriptionName",
      ChronoUnit.MILLIS,
      milliBinBoundaries
    )
    .tagged(getClusterLabels(cluster))
    .trackDuration

  def getTopicsConfigsDuration(cluster: KafkaCluster) = Metric
    .timer(
      s"${prefix}_get_topics_configs_duration",
      s"Duration in milliseconds to get all topics topics configuration per $descriptionName",
      ChronoUnit.MILLIS,
      milliBinBoundaries
    )
    .tagged(getClusterLabels(cluster))
    .trackDuration

  def getConsumerGroupsDuration(cluster: KafkaCluster) = Metric
    .timer(
      s"${prefix}_get_consumers_groups_duration",
      s"Duration in milliseconds to get all consumers groups state per $descriptionName",
      ChronoUnit.MILLIS,
      milliBinBoundaries
    )
    .tagged(getClusterLabels(cluster))
    .trackDuration

  /**
   * Per-cluster timing of a whole indexing pass, measured against the narrow 100 ms buckets.
   */
  def clusterDuration(cluster: KafkaCluster) =
    Metric
      .timer(
        s"${prefix}_cluster_duration",
        s"Duration in milliseconds to index $descriptionName",
        ChronoUnit.MILLIS,
        milliBinBoundaries
      )
      .tagged(getClusterLabels(cluster))
      .trackDuration

  /**
   * Carries no cluster tags, so database saves from all clusters are recorded in one series.
   */
  def saveIndexDuration =
    Metric
      .timer(
        s"${prefix}_save_to_database_duration",
        s"Duration in milliseconds to save $descriptionName indexing result to the database",
        ChronoUnit.MILLIS,
        milliBinBoundaries
      )
      .trackDuration

  // Gauges to monitor the indexer state - helps us to monitor the indexing progress
  def setConcurrentClustersCount(count: Int): UIO[Unit] =
    // A gauge set replaces the previous value, so callers must pass the current total rather than
    // an increment.
    Metric.gauge(s"${prefix}_concurrent_clusters_count", s"Number of concurrent $descriptionName indexing").set(count)

  def setTotalClustersCount(count: Int): UIO[Unit] =
    Metric.gauge(s"${prefix}_total_clusters_count", s"Total number of $descriptionName").set(count)

  def setSkippedClusterCount(count: Int): UIO[Unit]   =
    Metric
      .gauge(s"${prefix}_cluster_skipped_count", s"Number of skipped $descriptionName indexing tasks")
      .set(count)
  def setTimeoutClusterCount(count: Int): UIO[Unit]   =
    Metric
      .gauge(s"${prefix}_cluster_timeout_count", s"Number of timed out $descriptionName indexing tasks")
      .set(count)
  def setFailedClusterCount(count: Int): UIO[Unit]    =
    Metric.gauge(s"${prefix}_cluster_failed_count", s"Number of failed $descriptionName indexing tasks").set(count)
  def setSucceededClusterCount(count: Int): UIO[Unit] =
    Metric
      .gauge(s"${prefix}_cluster_succeeded_count", s"Number of succeeded $descriptionName indexing tasks")
      .set(count)

  /**
   * Exactly two labels, under the distinct keys technical_id and cluster_type.
   */
  private def getClusterLabels(cluster: KafkaCluster): Set[zio.metrics.MetricLabel] =
    Set(getClusterTechIdLabel(cluster), getClusterTypeLabel(cluster))

  private def getClusterTypeLabel(cluster: KafkaCluster) =
    extension (cluster: KafkaCluster) {
      /**
       * True only when the cluster has properties that include a sasl.mechanism entry with a
       * non-null value equal to AWS_MSK_IAM, ignoring case. For example, "aws_msk_iam" gives true,
       * while "PLAIN" or missing properties give false.
       */
      def isMskCluster: Boolean =
        cluster.properties
          .map(KafkaClusterProperties.propertiesMap)
          .exists(_.exists { case (k, v) => k == "sasl.mechanism" && v != null && v.equalsIgnoreCase("AWS_MSK_IAM") })
    }
    // Every cluster that is not detected as MSK is grouped under "other".
    if (cluster.isMskCluster) zio.metrics.MetricLabel("cluster_type", "msk")
    else zio.metrics.MetricLabel("cluster_type", "other")

  private def getClusterTechIdLabel(cluster: KafkaCluster) =
    // Uses the cluster slug as the technical id, so each cluster gets its own series.
    zio.metrics.MetricLabel("technical_id", cluster.clusterSlug)
