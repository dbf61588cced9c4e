/*
 * Checks the rules the repositories rely on, with no database. DiffSet splits a new snapshot
 * against the old one into upserts and deleted keys. HashFilter drops values seen in the previous
 * batch. Assignment lags are summed and their lag times maxed. A produce rate is computed from two
 * partition samples. Nothing is stored, so fixed organization, cluster and slug values serve every
 * row.
 */
package io.alrelin.metadata.db

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.models.{ConsumerGroupsAssignments, TopicPartitions}
import io.alrelin.metadata.db.repository.DiffSet
import io.alrelin.metadata.indexer.core.utils.HashFilter
import org.junit.runner.RunWith
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.time.Instant
import java.util.UUID

@RunWith(classOf[ZTestJUnitRunner])
class ModelRulesSpec extends ZIOSpecDefault {
  private val org     = OrganizationId(UUID.randomUUID())
  private val cluster = ClusterId(UUID.randomUUID())
  private val slug    = ClusterSlug("c1")

  private def partition(end: Long, at: Option[Long]) =
    TopicPartitions.make(org, cluster, slug, TopicName("t"), 0, 0, end, end, None, at.map(Instant.ofEpochSecond))

  private def assignment(lag: Option[Long], lagTime: Option[Long]) =
    ConsumerGroupsAssignments(org, cluster, slug, "g", "t", 0, None, None, None, None, None, lag, lagTime)

  def spec = suite("model rules")(
    test("DiffSet upserts new or changed elements and deletes vanished keys") {
      // Keyed by the first element: a changed from 1 to 2 and the new c are upserted, and b,
      // missing from the new set, is deleted by key.
      val (upsert, delete) = DiffSet.diff(Set("a" -> 1, "b" -> 1), Set("a" -> 2, "c" -> 1))(_._1)
      assertTrue(upsert == Set("a" -> 2, "c" -> 1), delete == Set("b"))
    },
    test("HashFilter lets through only values unseen in the previous batch") {
      // Each call returns the next filter with the values that passed; the test threads them
      // through.
      val filter          = HashFilter[Int](_.toString)
      val (f1, first)     = filter.filterOutOldValues(Seq(1, 2))
      val (f2, second)    = f1.filterOutOldValues(Seq(2, 3))
      // 1 was seen in the first batch but not the second, so it passes again; only the previous
      // batch is remembered.
      val (_, third)      = f2.filterOutOldValues(Seq(1, 3))
      assertTrue(first == Seq(1, 2), second == Seq(3), third == Seq(1))
    },
    test("lag sums skip missing lags and the lag time is the largest") {
      // The lag sum is 200+50=250, with the None skipped, and the largest lag time is 200.
      val rows = List(assignment(Some(200), Some(50)), assignment(None, None), assignment(Some(50), Some(200)))
      assertTrue(
        ConsumerGroupsAssignments.sumLags(rows) == Some(250L),
        ConsumerGroupsAssignments.sumLags(List(assignment(None, None))).isEmpty,
        ConsumerGroupsAssignments.overallLagTimeInMs(rows) == Some(200L),
        ConsumerGroupsAssignments.overallLagTimeInMs(Nil).isEmpty
      )
    },
    test("produce rate is computed against the previous sample") {
      // Reference sample: end offset 400 at second 40.
      val previous = partition(400, Some(40))
      // (1000-400)/(100-40) = 10, and the activity time moves to 100.
      val grown    = partition(1000, Some(100)).computeProduceRate(Some(previous))
      // Without growth the rate is 0 and the activity time stays at the previous 40.
      val idle     = partition(400, Some(100)).computeProduceRate(Some(previous))
      // With no sample time, or with no previous sample, the rate is 0 and there is no activity
      // time.
      val noTime   = partition(1000, None).computeProduceRate(Some(previous))
      val first    = partition(1000, Some(100)).computeProduceRate(None)
      val sameSec  = partition(1000, Some(40)).computeProduceRate(Some(previous))
      assertTrue(
        grown.produceRate == 10L && grown.lastActivityAt.contains(Instant.ofEpochSecond(100)),
        idle.produceRate == 0L && idle.lastActivityAt.contains(Instant.ofEpochSecond(40)),
        noTime.produceRate == 0L && noTime.lastActivityAt.isEmpty,
        first.produceRate == 0L && first.lastActivityAt.isEmpty,
        // growth within one second counts over one second
        sameSec.produceRate == 600L
      )
    }
  )
}
