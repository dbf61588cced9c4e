/*
 * Pushes one snapshot of computed Kafka cluster state into the shared KafkaMetrics gauges and
 * counters, then hands the whole registry to a repository. PrometheusExporterLive runs its steps
 * in a fixed order: cluster-wide values first, then per-broker values with pruning of stale broker
 * labels, then per-partition flags and log sizes. It calls repository.update with
 * KafkaMetrics.kafkaMetricsRegistry only after all of these succeed. The metric objects are global
 * state shared across calls, so each call overwrites the series it sets and leaves other series as
 * they were, apart from the broker labels it prunes.
 */
package io.alrelin.promexporter

import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import io.alrelin.governance.models.kafka.KafkaComputedMetrics
import io.alrelin.promexporter.metrics.KafkaMetrics
import zio._

trait PrometheusExporter {
  def exportToProm(kafkaComputedMetrics: KafkaComputedMetrics): Task[Unit]
}

object PrometheusExporter {
  /**
   * Builds the exporter from a PrometheusMetricRepository taken from the environment; construction
   * itself runs no effect.
   */
  val live: ZLayer[PrometheusMetricRepository, Throwable, PrometheusExporter] =
    ZLayer.fromFunction((repository: PrometheusMetricRepository) => new PrometheusExporterLive(repository))
}

class PrometheusExporterLive(repository: PrometheusMetricRepository) extends PrometheusExporter {
  override def exportToProm(kafkaComputedMetrics: KafkaComputedMetrics): Task[Unit] =
    for {
      _ <- updateClusterMetrics(kafkaComputedMetrics)
      _ <- updateBrokersMetrics(kafkaComputedMetrics)
      _ <- updatePartitionsMetrics(kafkaComputedMetrics)
      // Runs last so the repository receives the registry after every set and inc above; a failure
      // in any earlier step short-circuits the comprehension and skips this update.
      _ <- repository.update(KafkaMetrics.kafkaMetricsRegistry)
    } yield ()

  private def updateClusterMetrics(kafkaComputedMetrics: KafkaComputedMetrics): Task[Unit] = {
    val clusterId   = kafkaComputedMetrics.clusterId
    val clusterSlug = kafkaComputedMetrics.clusterSlug
    for {
      _ <- KafkaMetrics.ClusterMetrics.GlobalPartitionCountMetric.set(
        clusterId,
        clusterSlug,
        kafkaComputedMetrics.clusterMetrics.partitionsCount
      )
      _ <- KafkaMetrics.ClusterMetrics.OfflinePartitionCountMetric.set(
        clusterId,
        clusterSlug,
        kafkaComputedMetrics.clusterMetrics.offlinePartitionsCount
      )
      _ <- KafkaMetrics.ClusterMetrics.BrokersCountMetric.set(
        clusterId,
        clusterSlug,
        kafkaComputedMetrics.clusterMetrics.brokersCount
      )
      // The gauge is set once for each value held in controllersCount; when it holds none, no set
      // happens and the gauge keeps whatever it held before.
      _ <- ZIO.foreach(kafkaComputedMetrics.clusterMetrics.controllersCount)(count =>
        KafkaMetrics.ClusterMetrics.ControllerCountMetric.set(clusterId, clusterSlug, count)
      )
      // This is a COUNTER, we only increase it when the value > 0
      // Otherwise, we make sure the metric is init
      _ <- ZIO.whenCase(kafkaComputedMetrics.clusterMetrics.uncleanLeaderElectionCount) {
        // For example, a count of 3 adds 3 to the counter, while 0 or a negative value falls
        // through to the get branch and adds nothing.
        case uncleanCount if uncleanCount > 0 =>
          KafkaMetrics.ClusterMetrics.UncleanLeaderElectionMetric.inc(clusterId, clusterSlug, uncleanCount)
        case _ =>
          KafkaMetrics.ClusterMetrics.UncleanLeaderElectionMetric.get(clusterId, clusterSlug)
      }
      _ <- KafkaMetrics.ClusterMetrics.UrpCountMetric.set(
        clusterId,
        clusterSlug,
        kafkaComputedMetrics.clusterMetrics.urpCount
      )
      _ <- KafkaMetrics.ClusterMetrics.UnderMinIsrCountMetric.set(
        clusterId,
        clusterSlug,
        kafkaComputedMetrics.clusterMetrics.underMinISRCount
      )
    } yield ()
  }

  private def updateBrokersMetrics(kafkaComputedMetrics: KafkaComputedMetrics): Task[Unit] = {
    val clusterId   = kafkaComputedMetrics.clusterId
    val clusterSlug = kafkaComputedMetrics.clusterSlug
    for {
      // Each entry maps a broker id to a (host, leader count, partition count) tuple, and both
      // broker gauges are set for that id and host.
      _ <- ZIO
        .foreachDiscard(kafkaComputedMetrics.brokersMetrics) { case (brokerId, (brokerHost, leaderCount, partitionsCount)) =>
          for {
            _ <- KafkaMetrics.BrokerMetrics.LeadersCountMetric.set(clusterId, clusterSlug, brokerId, brokerHost, leaderCount)
            _ <- KafkaMetrics.BrokerMetrics.PartitionsCountMetric.set(clusterId, clusterSlug,brokerId, brokerHost, partitionsCount)
          } yield ()
        }
      // We remove old brokers (id or host for specific id changed, aka broker dropped, or changed host)
      labelsToKeep = kafkaComputedMetrics.brokersMetrics
        .map { case (brokerId, (brokerHost, _, _)) =>
          (brokerId, brokerHost)
        }
        .toSet
      // Any (id, host) pair absent from labelsToKeep is dropped, scoped by the cluster id and slug
      // passed in. For example, if broker 1 moved from host a to host b, the (1, a) series goes
      // and (1, b) stays.
      _ <- KafkaMetrics.BrokerMetrics.LeadersCountMetric.removeOldLabels(clusterId, clusterSlug, labelsToKeep)
      _ <- KafkaMetrics.BrokerMetrics.PartitionsCountMetric.removeOldLabels(clusterId, clusterSlug, labelsToKeep)
    } yield ()
  }

  private def updatePartitionsMetrics(kafkaComputedMetrics: KafkaComputedMetrics): Task[Unit] = for {
    // Each (topic, partition) key sets two gauges in sequence, and *> runs the UnderMinIsr set
    // only if the Urp set succeeded. Nothing here removes series for partitions that no longer
    // appear.
    _ <- ZIO.foreachDiscard(kafkaComputedMetrics.partitionsMetrics) {
      case ((topicName, partitionId),  (isUnderReplicated, isUnderMinISR)) => {
        KafkaMetrics.PartitionsMetrics.UrpMetric.set(
            kafkaComputedMetrics.clusterId,
            kafkaComputedMetrics.clusterSlug,
            topicName,
            partitionId,
            isUnderReplicated
          ) *>
          KafkaMetrics.PartitionsMetrics.UnderMinIsrMetric.set(
            kafkaComputedMetrics.clusterId,
            kafkaComputedMetrics.clusterSlug,
            topicName,
            partitionId,
            isUnderMinISR
          )
      }
    }
    // The tuple order differs from the argument order of LogSizeMetric.set, which takes host
    // before partition and cluster id and slug last, so a change to either side must keep the two
    // in step.
    _ <- ZIO.foreachDiscard(kafkaComputedMetrics.logsSizes){
      case (
        partitionId,
        brokerHost,
        brokerId,
        topicName,
        logSize) => KafkaMetrics.PartitionsMetrics.LogSizeMetric.set(
        brokerHost,
        partitionId,
        brokerId,
        topicName,
        kafkaComputedMetrics.clusterId,
        kafkaComputedMetrics.clusterSlug,
        logSize
      )
    }
  } yield ()
}
