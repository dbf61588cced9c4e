/*
 * Checks the lag exporter task against the test broker with an in-memory metrics reporter. The
 * test seeds a topic and a committed group, indexes the cluster, and runs the task three times
 * while moving the test clock; the runs must report offset lag first, then time lag, then remove
 * the deleted group's gauges. The stored assignment must also get its lag time. A cluster with
 * application metrics disabled must give an empty snapshot without reaching the broker. The tests
 * share one broker and database, and they run in sequence.
 */
package io.alrelin.metadata.lag

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.metadata.db.repository.{IndexRepository, MetadataRepository, PostgresIndexRepository, PostgresMetadataRepository}
import io.alrelin.metadata.indexer.core.LagExporterTask
import io.alrelin.metadata.indexer.core.LagExporterTask.ExporterTaskConfig
import io.alrelin.metadata.indexer.core.MetadataIndexer
import io.alrelin.metadata.indexer.core.service.SelfServeIndexerService
import io.alrelin.metadata.lag.Domain.OffsetsSnapshot
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import io.alrelin.metadata.lag.Metrics.*
import io.alrelin.testkit.TestKafka
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.util.UUID
import scala.jdk.CollectionConverters.*

@RunWith(classOf[ZTestJUnitRunner])
class LagExporterSpec extends ZIOSpecDefault {

  /**
   * A def, so each client gets a fresh property map that holds only the bootstrap servers.
   */
  private def servers = Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers)

  /**
   * Opens an admin client around one blocking call and always closes it.
   */
  private def withAdmin[A](f: Admin => A): Task[A] =
    ZIO.attemptBlocking { val admin = Admin.create(servers.asJava); try f(admin) finally admin.close() }

  /**
   * Writes n records to partition 0 and awaits each send, so the end offset grows by exactly n.
   */
  private def produce(topic: String, n: Int): Task[Unit] = ZIO.attemptBlocking {
    val producer = new KafkaProducer(servers.asJava, new StringSerializer, new StringSerializer)
    try (1 to n).foreach(i => producer.send(new ProducerRecord(topic, 0, s"k$i", s"v$i")).get()) finally producer.close()
  }

  /**
   * Commits the offset for a group that has no member, without subscribing.
   */
  private def commit(group: String, tp: TopicPartition, offset: Long): Task[Unit] = ZIO.attemptBlocking {
    val consumer = new KafkaConsumer((servers + ("group.id" -> group)).asJava, new StringDeserializer, new StringDeserializer)
    try consumer.commitSync(Map(tp -> new OffsetAndMetadata(offset)).asJava) finally consumer.close()
  }

  /** The lag task's per-cluster run, with a fresh state and this reporter. */
  private def lagTask(reporter: MetricsReporter) = for {
    repo  <- ZIO.service[MetadataRepository]
    // A fresh state for every call, so each test starts with no recorded offsets.
    state <- LagExporterTask.buildState
    // Supplies the task's configuration, memory table settings, reporter and repository directly
    // instead of through layers.
    task <- LagExporterTask.make(state).provideEnvironment(
              ZEnvironment[ExporterTaskConfig, MemoryTableConfig, MetricsReporter, MetadataRepository](
                ExporterTaskConfig(), MemoryTableConfig(10), reporter, repo))
  } yield (state, task.run)

  def spec = suite("LagExporterTask")(
    test("reports offset lag then time lag per group partition, stores lag_time, removes a deleted group's gauges") {
      val id    = UUID.randomUUID()
      val topic = s"lag-$id"
      val group = s"g-$id"
      val tp    = new TopicPartition(topic, 0)
      for {
        // A single partition, so every record and the committed offset concern partition 0.
        _        <- withAdmin(_.createTopics(List(new NewTopic(topic, 1, 1.toShort)).asJava).all().get())
        // With 10 records and a commit at 4, the first run reports latest offset 10 and lag 6.
        _        <- produce(topic, 10)
        _        <- commit(group, tp, 4)
        k        <- TestKafka.registerCluster()
        cluster  <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
        repo     <- ZIO.service[MetadataRepository]
        indexes  <- ZIO.service[IndexRepository]
        selfs    <- ZIO.service[SelfServeIndexerService]
        // Indexes the cluster first, so its group assignments are in the repository before the lag
        // task runs.
        _        <- ZIO.scoped(MetadataIndexer.run(repo, indexes, selfs, cluster))
        reporter <- MetricsReporter.inMemory
        (_, run) <- lagTask(reporter)
        _        <- ZIO.scoped(run(cluster))
        // Ten more records move the latest offset to 20, while the commit stays at 4, so the lag
        // becomes 16.
        _        <- produce(topic, 10)
        // Moves the test clock so the second offset point lies 5 s after the first.
        _        <- TestClock.adjust(5.seconds)
        _        <- ZIO.scoped(run(cluster))
        reported <- reporter.getMetricValues
        // The second run stored its time lag on the group's assignment: 8 s, or 8000 ms.
        assigns  <- repo.getAssignments(k.id)
        // Deleting the group means the third run no longer sees it.
        _        <- withAdmin(_.deleteConsumerGroups(List(group).asJava).all().get())
        _        <- TestClock.adjust(5.seconds)
        third    <- ZIO.scoped(run(cluster))
        removed  <- reporter.getRemovedMetric
      } yield {
        // Partition gauges carry cluster id, slug, topic and partition; group gauges carry cluster
        // id, slug and group.
        val tpLabels  = List(k.id.toString, k.slug, topic, "0")
        val gLabels   = List(k.id.toString, k.slug, group)
        val gtpLabels = gLabels ++ List(topic, "0", "", "", "")
        // Keeps only this test's series, since the task also reports the broker's other topics and
        // groups.
        val ours      = reported.filter(m => m.labels == tpLabels || m.labels == gLabels || m.labels == gtpLabels)
        assertTrue(
          ours.map(m => m.definition -> m.value) == List(
            // first run: one point in the table, so no time lag yet
            LatestOffset -> 10.0, EarliestOffset -> 0.0, GroupOffsetLag -> 6.0, GroupMaxLag -> 6.0,
            // second run: points (10, 0 s) and (20, 5 s) put offset 4 at -3 s, 8 s behind
            LatestOffset -> 20.0, EarliestOffset -> 0.0, GroupOffsetLag -> 16.0, GroupTimeLag -> 8.0,
            GroupMaxLag -> 16.0, GroupMaxLagTime -> 8.0),
          ours.forall(m => m.labels.size == m.definition.labels.size),
          assigns.filter(_.groupId == group).map(_.lagTimeInMs) == List(Some(8000L)),
          !third.groups.contains(group),
          removed.filter(r => r.labels.contains(group) || r.labels.contains(topic)) == List(
            RemoveMetric(LatestOffset, tpLabels), RemoveMetric(EarliestOffset, tpLabels),
            RemoveMetric(GroupMaxLag, gLabels), RemoveMetric(GroupMaxLagTime, gLabels),
            RemoveMetric(GroupOffsetLag, gtpLabels), RemoveMetric(GroupTimeLag, gtpLabels))
        )
      }
    },
    test("a cluster with application metrics off yields an empty snapshot without connecting") {
      for {
        // Nothing listens at this address; only disabling application metrics keeps the run from
        // trying to connect.
        k            <- TestKafka.registerCluster("localhost:1", """{"coreMetrics": true, "applicationMetrics": false}""")
        cluster      <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
        reporter     <- MetricsReporter.inMemory
        (state, run) <- lagTask(reporter)
        // Timed on the live clock; finishing within 2 s shows the run returned without waiting on
        // a connection.
        timed        <- Live.live(ZIO.scoped(run(cluster)).timed)
        states       <- state.get
        reported     <- reporter.getMetricValues
      } yield assertTrue(timed._2 == OffsetsSnapshot(), timed._1 < 2.seconds, states.isEmpty, reported.isEmpty)
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer >+>
      (PostgresMetadataRepository.layer ++ PostgresIndexRepository.layer ++ TestKafka.connections ++ SelfServeIndexerService.noop)
  ) @@ TestAspect.sequential
}
