/*
 * Publishes Prometheus series about Kafka clusters, brokers, topic partitions and Kafka Connect
 * connectors, all in one shared registry. Each nested object owns one private gauge or counter
 * built by the Builders helpers. It offers get and set (or inc) effects that select the labelled
 * child by positional label values and run the call inside ZIO.attempt, so an exception from the
 * Prometheus client becomes a failed effect rather than a thrown one. Callers must pass values in
 * the same order as that metric's label names. The two broker-level gauges also offer
 * removeOldLabels, which drops one cluster's series that are absent from a given set, through
 * KafkaMetricsUtils.
 */
package io.alrelin.promexporter.metrics

import io.alrelin.promexporter.metrics.Builders.{counter, gauge}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.governance.models.kafka.{BrokerHost, BrokerId, PartitionId}
import io.alrelin.metrics.MetricName
import io.prometheus.client.{CollectorRegistry, Counter, Gauge}
import zio.*

/**
 * Scala initializes each nested object on first access, so a metric is created and registered in
 * kafkaMetricsRegistry only when code first touches its object; a metric object that is never used
 * adds nothing to the registry.
 */
object KafkaMetrics {
  /**
   * The true argument turns on the client's auto-describe, so each collector is described when it
   * is registered; a clash with a name already in this registry then fails at that point.
   */
  val kafkaMetricsRegistry = new CollectorRegistry(true)
  /**
   * Exported under the name cluster_id, this label receives the ClusterSlug value at every call
   * site, because label values are matched by position against labelsNames, not by name.
   */
  val clusterSlugLabel     = "cluster_id"
  /**
   * The cluster_name label carries clusterId.toString. It is the first label of every metric here
   * except LogSizeMetric, which is what the head-value test in removeOldLabels depends on.
   */
  val clusterIdLabel       = "cluster_name"
  val brokerIdLabel        = "broker_id"
  val brokerHostLabel      = "broker_host"
  val topicLabel           = "topic"
  val partitionLabel       = "partition"
  val connectClusterIdLabel= "connect_cluster_id"
  val connectorLabel       = "connector"

  object ClusterMetrics {
    object GlobalPartitionCountMetric {
      /**
       * The labelsNames sequence fixes the order of values passed to labels(); with only the two
       * cluster labels there is one series per cluster.
       */
      private val globalPartitionsCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_controller_kafkacontroller_globalpartitioncount"),
          registry = kafkaMetricsRegistry,
          description = Some("Total number of partitions on the Kafka cluster"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      /**
       * labels() creates the child when it does not exist yet, so reading a cluster that was never
       * set returns 0.0 and also starts exporting that zero-valued series.
       */
      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(globalPartitionsCountMetric.labels(clusterId.toString, clusterSlug).get())

      /**
       * set replaces the previous value outright. A wrong number of label values or a null value
       * makes labels() throw, which ZIO.attempt turns into a failure of the returned effect.
       */
      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(globalPartitionsCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }

    object OfflinePartitionCountMetric {
      private val offlinePartitionsCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_controller_kafkacontroller_offlinepartitionscount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Partitions with no active Leader"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(offlinePartitionsCountMetric.labels(clusterId.toString, clusterSlug).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(offlinePartitionsCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }

    object BrokersCountMetric {
      private val brokersCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_controller_kafkacontroller_activebrokercount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of active Brokers on the Kafka cluster"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(brokersCountMetric.labels(clusterId.toString, clusterSlug).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(brokersCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }

    object ControllerCountMetric {
      private val controllerCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_controller_kafkacontroller_activecontrollercount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of active Controllers on the Kafka cluster"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(controllerCountMetric.labels(clusterId.toString, clusterSlug).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(controllerCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }

    object UncleanLeaderElectionMetric {
      /**
       * Unlike the neighbouring gauges this is a counter, so its value only grows within the
       * process; there is no set, and callers add deltas through inc.
       */
      private val uncleanLeaderElectionMetric: Counter =
        counter(
          name = MetricName("kafka_controller_controllerstats_uncleanleaderelectionspersec"),
          registry = kafkaMetricsRegistry,
          description = None,
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(uncleanLeaderElectionMetric.labels(clusterId.toString, clusterSlug).get())

      /**
       * inc adds value to the running total, e.g. inc(c, s, 2) twice makes get return 4.0. The
       * Prometheus client rejects a negative amount with an exception, which surfaces here as a
       * failed effect.
       */
      def inc(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(uncleanLeaderElectionMetric.labels(clusterId.toString, clusterSlug).inc(value))
    }

    object UrpCountMetric {
      private val urpCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_server_replicamanager_underreplicatedpartitions"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Partitions with replicas that don't meet their replication factor"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(urpCountMetric.labels(clusterId.toString, clusterSlug).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(urpCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }

    object UnderMinIsrCountMetric {
      private val underMinIsrCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_server_replicamanager_underminisrpartitioncount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Partitions with replicas that don't meet their minimum ISR"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug): ZIO[Any, Throwable, Double] =
        ZIO.attempt(underMinIsrCountMetric.labels(clusterId.toString, clusterSlug).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(underMinIsrCountMetric.labels(clusterId.toString, clusterSlug).set(value))
    }
  }

  object BrokerMetrics { 

    object LeadersCountMetric {
      /**
       * One series per cluster, broker id and broker host; a broker's series keeps its last value
       * until removeOldLabels removes it.
       */
      private val leadersCountMetrics: Gauge =
        gauge(
          name = MetricName("kafka_server_replicamanager_leadercount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Partition Leaders on this Broker"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, brokerIdLabel, brokerHostLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, brokerId: BrokerId, brokerHost: BrokerHost): ZIO[Any, Throwable, Double] =
        ZIO.attempt(leadersCountMetrics.labels(clusterId.toString, clusterSlug, brokerId.toString, brokerHost.toString).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, brokerId: BrokerId, brokerHost: BrokerHost, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(leadersCountMetrics.labels(clusterId.toString, clusterSlug, brokerId.toString, brokerHost.toString).set(value))

      // Removes this cluster's label sets that are not in labelsToKeep
      def removeOldLabels(clusterId: ClusterId, clusterSlug: ClusterSlug, labelsToKeep: Set[(BrokerId, BrokerHost)]): ZIO[Any, Throwable, Unit] = {
        // Each kept pair becomes the full four-value list in label order, so a series survives
        // only when id, slug, broker id and host all match. A broker that reappears with a new
        // host therefore has its old series removed.
        val labelsAsStringSet: Set[List[String]] = labelsToKeep.map { 
          case (brokerId, brokerHost) => List(clusterId.toString, clusterSlug, brokerId.toString, brokerHost)
        }
        // The predicate selects series whose first value is this cluster id and that are not in
        // the keep set. With keep = {(1, h1)} for cluster c, series [c, s, 1, h1] stays, [c, s, 2,
        // h2] is removed, and [d, s2, 5, h5] from cluster d is untouched. An empty keep set
        // selects every series of cluster c.
        KafkaMetricsUtils.removeOldLabels(
          (elem) => elem.headOption == Some(clusterId.toString) && !labelsAsStringSet.contains(elem),
          leadersCountMetrics
        )
      }
    }

    object PartitionsCountMetric {
      private val partitionsCountMetric: Gauge =
        gauge(
          name = MetricName("kafka_server_replicamanager_partitioncount"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Partitions on this Broker"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, brokerIdLabel, brokerHostLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, brokerId: BrokerId, brokerHost: BrokerHost): ZIO[Any, Throwable, Double] =
        ZIO.attempt(partitionsCountMetric.labels(clusterId.toString, clusterSlug, brokerId.toString, brokerHost.toString).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, brokerId: BrokerId, brokerHost: BrokerHost, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(partitionsCountMetric.labels(clusterId.toString, clusterSlug, brokerId.toString, brokerHost.toString).set(value))

      // Removes this cluster's label sets that are not in labelsToKeep
      def removeOldLabels(clusterId: ClusterId, clusterSlug: ClusterSlug, labelsToKeep: Set[(BrokerId, BrokerHost)]): ZIO[Any, Throwable, Unit] = {
        // Same matching as LeadersCountMetric.removeOldLabels: the full four-value list built from
        // each kept broker must equal a series for it to stay.
        val labelsAsStringSet: Set[List[String]] = labelsToKeep.map { 
          case (brokerId, brokerHost) => List(clusterId.toString, clusterSlug, brokerId.toString, brokerHost)
        }
        // Only this gauge's series are examined, so the leader-count gauge needs its own call with
        // the same keep set to stay in step.
        KafkaMetricsUtils.removeOldLabels(
          (elem) => elem.headOption == Some(clusterId.toString) && !labelsAsStringSet.contains(elem),
          partitionsCountMetric
        )
      }
    }
  }

  object PartitionsMetrics
  {
    object UnderMinIsrMetric
    {
      /**
       * Keyed by cluster and topic partition; set stores whatever Double it receives, so the
       * 0-or-1 convention in the description is up to callers.
       */
      private val underMinIsr: Gauge =
        gauge(
          name = MetricName("kafka_cluster_partition_underminisr"),
          registry = kafkaMetricsRegistry,
          description = Some("`1` when the partition is under min ISR"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, topicLabel, partitionLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, topic: TopicName, partition: PartitionId): ZIO[Any, Throwable, Double] =
        ZIO.attempt(underMinIsr.labels(clusterId.toString, clusterSlug, topic.toString, partition.toString).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, topic: TopicName, partition: PartitionId, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(underMinIsr.labels(clusterId.toString, clusterSlug, topic.toString, partition.toString).set(value))
    }

    object UrpMetric
    {
      /**
       * Same labels and key shape as the under-min-ISR gauge, so for one partition both flags can
       * be read with the same four values.
       */
      private val urpMetrics: Gauge =
        gauge(
          name = MetricName("kafka_cluster_partition_underreplicated"),
          registry = kafkaMetricsRegistry,
          description = Some("`1` when the partition is under-replicated"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, topicLabel, partitionLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, topic: TopicName, partition: PartitionId): ZIO[Any, Throwable, Double] =
        ZIO.attempt(urpMetrics.labels(clusterId.toString, clusterSlug, topic.toString, partition.toString).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, topic: TopicName, partition: PartitionId, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(urpMetrics.labels(clusterId.toString, clusterSlug, topic.toString, partition.toString).set(value))
    }

    object LogSizeMetric {
      /**
       * Label order differs from the other metrics: broker host comes first and cluster id fifth,
       * and the get and set parameters follow that same order, so the cluster-first order used
       * elsewhere does not apply here.
       */
      private val logSizeMetric: Gauge =
        gauge(
          name = MetricName("kafka_log_log_size"),
          registry = kafkaMetricsRegistry,
          description = Some("Size in bytes of the current topic-partition"),
          labelsNames = Seq(brokerHostLabel, partitionLabel, brokerIdLabel, topicLabel, clusterIdLabel, clusterSlugLabel)*
        )

      /**
       * The series is keyed per broker as well as per topic partition, so each replica of a
       * partition on a different broker has its own size value.
       */
      def get(
               brokerHost: BrokerHost,
               partition: PartitionId,
               brokerId: BrokerId,
               topic: TopicName,
               clusterId: ClusterId,
               clusterSlug: ClusterSlug
             ): ZIO[Any, Throwable, Double] =
        ZIO.attempt(
          logSizeMetric
            .labels(brokerHost.toString, partition.toString, brokerId.toString, topic.toString, clusterId.toString, clusterSlug)
            .get()
        )

      def set(
               brokerHost: BrokerHost,
               partition: PartitionId,
               brokerId: BrokerId,
               topic: TopicName,
               clusterId: ClusterId,
               clusterSlug: ClusterSlug,
               value: Double
             ): ZIO[Any, Throwable, Unit] =
        // The values are listed in the same order as labelsNames; swapping two would, for example,
        // put a topic name under broker_id with no error, since only the count of values is
        // checked.
        ZIO.attempt(
          logSizeMetric
            .labels(
              brokerHost.toString,
              partition.toString,
              brokerId.toString,
              topic.toString,
              clusterId.toString,
              clusterSlug,
            )
            .set(value)
        )
    }

  }

  object KafkaConnectMetrics {
    object ConnectorTotalTasksMetric {
      /**
       * Keyed by cluster, Connect cluster and connector name; connectorName is passed through
       * unchanged, so two spellings of one connector give two separate series.
       */
      private val totalTask: Gauge =
        gauge(
          name = MetricName("kafka_connect_total_tasks"),
          registry = kafkaMetricsRegistry,
          description = Some("Total number of tasks configured for this Connector"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, connectClusterIdLabel, connectorLabel)*
        )

      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, connectClusterId: KafkaConnectSlug, connectorName: String): ZIO[Any, Throwable, Double] =
        ZIO.attempt(totalTask.labels(clusterId.toString, clusterSlug, connectClusterId.toString, connectorName).get())

      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, connectClusterId: KafkaConnectSlug, connectorName: String, value: Double): ZIO[Any, Throwable, Unit] =
        ZIO.attempt(
          totalTask
            .labels(
              clusterId.toString,
              clusterSlug,
              connectClusterId.toString,
              connectorName
            )
            .set(value)
        )
    }

    object ConnectorFailedTasksMetric {
      /**
       * Uses the same four labels as the total-tasks gauge, so a failure share can be read per
       * connector, e.g. 2 failed out of 5 total.
       */
      private val failedTask: Gauge =
        gauge(
          name = MetricName("kafka_connect_failed_tasks"),
          registry = kafkaMetricsRegistry,
          description = Some("Number of Failed tasks for this Connector"),
          labelsNames = Seq(clusterIdLabel, clusterSlugLabel, connectClusterIdLabel, connectorLabel)*
        )

      /**
       * Task[Double] is ZIO's alias for ZIO[Any, Throwable, Double], so these signatures have the
       * same types as those of the other metric objects.
       */
      def get(clusterId: ClusterId, clusterSlug: ClusterSlug, connectClusterId: KafkaConnectSlug, connectorName: String): Task[Double] =
        ZIO.attempt(failedTask.labels(clusterId.toString, clusterSlug, connectClusterId.toString, connectorName).get())

      /**
       * As with the other gauges, calling set for a new connector creates its series; nothing in
       * this object removes it afterwards.
       */
      def set(clusterId: ClusterId, clusterSlug: ClusterSlug, connectClusterId: KafkaConnectSlug, connectorName: String, value: Double):  Task[Unit] =
        ZIO.attempt(
          failedTask
            .labels(
              clusterId.toString,
              clusterSlug,
              connectClusterId.toString,
              connectorName
            )
            .set(value)
        )
    }
  }
}
