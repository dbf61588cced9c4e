/*
 * Tests KafkaComputedMetrics.fromFetchResult on two brokers and two topics against a previous
 * topic view. It checks cluster counts, per-broker leader and replica counts, per-partition flags
 * and log sizes. It also checks that a cluster flagged as having placement constraints reports no
 * under-replicated partitions.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaClusterMonitoring}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import org.apache.kafka.clients.admin.ConfigEntry
import org.junit.runner.RunWith
import zio.kafka.admin.AdminClient.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.util.UUID

@RunWith(classOf[ZTestJUnitRunner])
class KafkaComputedMetricsSpec extends ZIOSpecDefault {
  private val (n1, n2) = (Node(1, Some("h1"), Some(9092), None), Node(2, Some("h2"), Some(9092), None))
  private val cluster = KafkaCluster(ClusterId(UUID.randomUUID()), OrganizationId(UUID.randomUUID()), ClusterSlug("c"),
    BootstrapServers("h1:9092"), None, false, false, Right(KafkaClusterMonitoring(true, true)), Nil, None)

  private def p(id: Int, leader: Option[Node], replicas: List[Node], isr: List[Node]) = TopicPartitionInfo(id, leader, replicas, isr)
  /**
   * Wraps each key and value in a ConfigEntry under its own key.
   */
  private def config(entries: (String, String)*) = KafkaConfig(entries.map((k, v) => k -> new ConfigEntry(k, v)).toMap)
  private val constraint = "confluent.placement.constraints"

  // a: min ISR 2, an empty placement constraint; b: a placement constraint, no min ISR.
  private val result = KafkaMetadataFetchResult(
    cluster,
    List(n1, n2),
    Map(
      TopicName("a") -> TopicDescription("a", List(
        p(0, Some(n1), List(n1, n2), List(n1, n2)),
        p(1, Some(n2), List(n1, n2), List(n2)),
        p(2, None, List(n1), Nil))),
      TopicName("b") -> TopicDescription("b", List(p(0, Some(n1), List(n1, n2), List(n1))))
    ),
    Map(TopicName("a") -> config(constraint -> "", "min.insync.replicas" -> "2"), TopicName("b") -> config(constraint -> "{}")),
    Map(TopicName("a") -> TopicMinISR(2)),
    Some(ControllerCount(1)),
    List((BrokerId(1), TopicPartition("a", 0), ReplicaInfo(100, 0, false)), (BrokerId(2), TopicPartition("a", 0), ReplicaInfo(90, 0, false)))
  )

  // Before: a-0 led from its ISR, a-1's ISR lacked its new leader n2, a-2 absent; b unknown.
  private val previous = Map(TopicName("a") -> TopicDescription("a", List(
    p(0, Some(n2), List(n1, n2), List(n1, n2)),
    p(1, Some(n1), List(n1, n2), List(n1)))))

  /**
   * Topic b's non-empty placement constraint keeps b-0 out of the URP count, while a's empty
   * constraint does not.
   */
  def spec = suite("KafkaComputedMetrics")(
    test("offline, URP (placement constraints aside), under-min-ISR, unclean elections, brokers and log sizes") {
      val m       = KafkaComputedMetrics.fromFetchResult(result, previous)
      val flagged = KafkaComputedMetrics.fromFetchResult(result.copy(cluster = cluster.copy(hasConfluentPlacementConstraint = true)), previous)
      // From the fixture: four partitions, and a-2 has no leader, giving one offline. a-1 and a-2
      // have fewer in-sync replicas than replicas and fewer than a's min ISR of 2, which gives
      // IsURP 2 and IsUnderMinISR 2. a-1's new leader n2 was outside its previous ISR [n1], giving
      // one unclean election; a-0's leader n1 was in its previous ISR. Broker 1 leads a-0 and b-0
      // and holds 4 replicas, and broker 2 leads a-1 and holds 3. The first value of each
      // partition pair follows URP, as the flagged run zeroing all of them shows.
      assertTrue(
        m.clusterMetrics == ClusterMetrics(PartitionsCount(4), OfflinePartitionsCount(1), BrokersCount(2), Some(ControllerCount(1)),
          UncleanLeaderElectionCount(1), IsURP(2), IsUnderMinISR(2)),
        KafkaComputedMetrics.fromFetchResult(result, Map.empty).clusterMetrics.uncleanLeaderElectionCount == 0,
        m.brokersMetrics == Map(BrokerId(1) -> ("h1", 2, 4), BrokerId(2) -> ("h2", 1, 3)),
        m.partitionsMetrics.map((k, v) => (k._1: String, k._2: String) -> v) ==
          Map(("a", "0") -> (0.0, 0.0), ("a", "1") -> (1.0, 1.0), ("a", "2") -> (1.0, 1.0), ("b", "0") -> (0.0, 0.0)),
        m.logsSizes.toSet == Set(("0", "h1", 1, "a", 100.0), ("0", "h2", 2, "a", 90.0)),
        flagged.clusterMetrics.urpCount == 0,
        flagged.partitionsMetrics.values.forall(_._1 == 0)
      )
    }
  )
}
