/*
 * Checks that removeOldLabels on the leader-count gauge drops only the stale broker series of one
 * cluster. Samples are read back from the shared Prometheus registry and reduced to the broker-id
 * label of each cluster.
 */
package io.alrelin.promexporter

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.governance.models.kafka.{BrokerHost, BrokerId}
import io.alrelin.promexporter.metrics.KafkaMetrics
import io.alrelin.promexporter.metrics.KafkaMetrics.BrokerMetrics.LeadersCountMetric
import org.junit.runner.RunWith
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.util.UUID
import scala.jdk.CollectionConverters.*

@RunWith(classOf[ZTestJUnitRunner])
class KafkaMetricsSpec extends ZIOSpecDefault {
  /**
   * Random cluster ids keep these series apart from any others that the shared
   * kafkaMetricsRegistry holds.
   */
  private val c1 = ClusterId(UUID.randomUUID())
  private val c2 = ClusterId(UUID.randomUUID())

  /**
   * Label values are positional: the first is matched against the cluster id and the third is
   * taken as the broker id, so this depends on the gauge's label order.
   */
  private def brokersOf(cluster: ClusterId) =
    KafkaMetrics.kafkaMetricsRegistry.metricFamilySamples().asScala
      .filter(_.name == "kafka_server_replicamanager_leadercount")
      .flatMap(_.samples.asScala)
      .map(_.labelValues.asScala.toList)
      .filter(_.head == cluster.toString)
      .map(_(2))
      .toSet

  def spec = suite("KafkaMetrics")(
    test("removing old broker labels keeps the given brokers and other clusters' series") {
      for {
        _ <- LeadersCountMetric.set(c1, ClusterSlug("s1"), BrokerId(1), BrokerHost("h1"), 3)
        _ <- LeadersCountMetric.set(c1, ClusterSlug("s1"), BrokerId(2), BrokerHost("h2"), 4)
        _ <- LeadersCountMetric.set(c2, ClusterSlug("s2"), BrokerId(2), BrokerHost("h2"), 5)
        // Only broker 1 is kept for c1, so c1's broker 2 series should go while c2's broker 2
        // series stays.
        _ <- LeadersCountMetric.removeOldLabels(c1, ClusterSlug("s1"), Set(BrokerId(1) -> BrokerHost("h1")))
      } yield assertTrue(brokersOf(c1) == Set("1"), brokersOf(c2) == Set("2"))
    }
  )
}
