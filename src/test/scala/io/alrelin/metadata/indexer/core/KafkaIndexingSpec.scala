/*
 * Runs the Kafka-facing indexing code against the test broker and the console's cluster rows. A
 * seeded topic and a committed consumer group feed the metadata indexer, whose stored topics,
 * partitions, configs, groups and assignments are checked; an unreachable cluster has to produce a
 * failed run. The monitoring runner is checked through its exported Prometheus report. The
 * connection service is checked through the client.id each client registers in JMX and through
 * which SSL certificates its admin client accepts. Every test registers its own cluster rows and
 * derives topic and group names from the cluster id, so tests share the broker and database
 * without colliding.
 */
package io.alrelin.metadata.indexer.core

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.admin.service.KafkaClusterService.NotFound
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.TestCluster
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.indexer.core.MetadataIndexer.IndexationError
import io.alrelin.metadata.indexer.core.service.SelfServeIndexerService
import io.alrelin.promexporter.PrometheusExporter
import io.alrelin.testkit.TestKafka
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.Assertion.*
import zio.test.junit.ZTestJUnitRunner

import java.lang.management.ManagementFactory
import java.util.UUID
import javax.management.ObjectName
import scala.jdk.CollectionConverters.*

/** The indexer, the monitoring runner and the client settings, over the console's cluster rows and the test broker. */
@RunWith(classOf[ZTestJUnitRunner])
class KafkaIndexingSpec extends ZIOSpecDefault {

  /** A topic of two partitions, five records in partition 0, and `group` committed at offset 2 there (then Empty). */
  private def seed(topic: String, group: String): Task[Unit] = ZIO.attemptBlocking {
    // Only the bootstrap servers are set; the admin, producer and consumer below all reuse these
    // properties.
    val props = Map[String, AnyRef]("bootstrap.servers" -> TestKafka.bootstrapServers)
    val admin = Admin.create(props.asJava)
    // all.get blocks until the topic exists, so the producer writes into a topic with two
    // partitions.
    try admin.createTopics(List(new NewTopic(topic, 2, 1.toShort)).asJava).all.get finally admin.close()
    val producer = new KafkaProducer(props.asJava, new StringSerializer, new StringSerializer)
    // Awaiting each send keeps the five records at offsets 0 to 4 of partition 0, which puts the
    // end offset at 5.
    try (1 to 5).foreach(i => producer.send(new ProducerRecord(topic, Int.box(0), "k", s"m$i")).get) finally producer.close()
    val consumer = new KafkaConsumer((props + ("group.id" -> group)).asJava, new StringDeserializer, new StringDeserializer)
    // Commits offset 2 without subscribing or polling, so the group has a committed offset but no
    // members.
    try consumer.commitSync(Map(new TopicPartition(topic, 0) -> new OffsetAndMetadata(2)).asJava) finally consumer.close()
  }

  /**
   * Loads the cluster through the console service and runs the indexer in its own scope with a
   * self-serve service taken from the test layers.
   */
  private def runIndexer(k: TestCluster) = for {
    cluster   <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
    metadata  <- ZIO.service[MetadataRepository]
    index     <- ZIO.service[IndexRepository]
    selfServe <- ZIO.service[SelfServeIndexerService]
    result    <- ZIO.scoped(MetadataIndexer.run(metadata, index, selfServe, cluster))
  } yield result

  /**
   * Kafka clients register an app-info MBean under their client id, so this shows which client.id
   * a client actually used; it is only true while the client is open.
   */
  private def registered(kind: String, clientId: String) =
    ZIO.attempt(ManagementFactory.getPlatformMBeanServer.isRegistered(new ObjectName(s"kafka.$kind:type=app-info,id=$clientId")))

  def spec = suite("Kafka indexing over the console's clusters")(
    test("MetadataIndexer stores topics, partitions, configs, groups with lag, and records the run") {
      for {
        k       <- TestKafka.registerCluster()
        (topic, group) = (s"orders-${k.id}", s"group-${k.id}")
        _       <- seed(topic, group)
        result  <- runIndexer(k)
        repo    <- ZIO.service[MetadataRepository]
        topics  <- repo.getTopics(k.id)
        parts   <- repo.getPartitions(k.id)
        confs   <- repo.getConfigs(k.id)
        groups  <- repo.getGroups(k.id)
        assigns <- repo.getAssignments(k.id)
        // The last indexed time for the Brokers kind is only present when the run was saved.
        last    <- ZIO.serviceWithZIO[IndexRepository](_.getLastIndexedTime(k.id, IndexKind.Brokers))
      } yield assertTrue(
        result.topicsCount == topics.size,
        Set(topic, "__consumer_offsets").subsetOf(topics.map(t => t.topic: String).toSet),
        parts.filter(_.topic == topic).map(p => (p.partition: Int, p.beginOffset, p.endOffset, p.messageCount)).sortBy(_._1) ==
          List((0, 0L, 5L, 5L), (1, 0L, 0L, 0L)),
        parts.exists(p => p.topic == topic && p.partition == 0 && p.size.exists(_ > 0)),
        confs.exists(c => c.topic == topic && c.key == "cleanup.policy" && c.value == "delete"),
        groups.filter(_.consumerGroup == group).map(_.state) == List("Empty"),
        assigns.filter(_.groupId == group).map(a => (a.topic, a.partition, a.memberId, a.currentOffset, a.lag)) ==
          List((topic, 0, None, Some(2L), Some(3L))),
        last.nonEmpty
      )
    },
    test("MetadataIndexer on an unreachable cluster records a failed run and fails") {
      for {
        // Short request and API timeouts make the unreachable run fail within seconds instead of
        // the client defaults.
        k       <- TestKafka.registerCluster("localhost:1", properties = Some("request.timeout.ms=2000\ndefault.api.timeout.ms=3000"))
        exit    <- runIndexer(k).exit
        // unique expects exactly one run row for this cluster, and that row must record a failure.
        success <- TestCluster.exec(sql"SELECT success FROM cdk_governance_metadata.index_runs WHERE __cluster_id = ${k.id}".query[Boolean].unique)
      } yield assert(exit)(fails(isSubtype[IndexationError](anything))) && assertTrue(!success)
    },
    test("MonitoringRunner exports cluster, broker and partition metrics, stores the report and returns the descriptions") {
      for {
        k       <- TestKafka.registerCluster()
        topic    = s"monitored-${k.id}"
        _       <- seed(topic, s"group-${k.id}")
        cluster <- ZIO.serviceWithZIO[KafkaClusterService](_.getById(k.id))
        // An empty map is passed as the runner's second argument; the state it returns is keyed by
        // topic name.
        state   <- ZIO.serviceWithZIO[MonitoringRunner](runner => ZIO.scoped(runner.run(cluster, Map.empty)))
        // The stored report is one text value in Prometheus format that covers every cluster.
        report  <- ZIO.serviceWithZIO[PrometheusMetricRepository](_.get)
      } yield {
        // As in the exported labels, cluster_name holds the cluster id and cluster_id holds the
        // slug.
        val labels = s"""cluster_name="${k.id}",cluster_id="${k.slug}""""
        // Keeps only this cluster's lines, since the report also holds other clusters' series.
        val lines  = report.toList.flatMap(_.linesIterator).filter(_.contains(labels))
        assertTrue(
          state.get(TopicName(topic)).map(_.partitions.size) == Some(2),
          lines.contains(s"kafka_controller_kafkacontroller_globalpartitioncount{$labels,} ${state.values.map(_.partitions.size).sum.toDouble}"),
          lines.contains(s"""kafka_cluster_partition_underreplicated{$labels,topic="$topic",partition="0",} 0.0"""),
          lines.exists(_.startsWith("kafka_server_replicamanager_leadercount{")),
          lines.exists(l => l.startsWith("kafka_log_log_size{") && l.contains(s"""topic="$topic""""))
        )
      }
    },
    test("client settings: extra client.id applies unless the cluster properties set one; unknown cluster is NotFound") {
      // A random client id keeps the MBean names of this test apart from those of other clusters.
      val ownedId = s"cluster-${UUID.randomUUID()}"
      for {
        // Both clusters point at an address where nothing listens; creating a client does not need
        // the broker, so the MBean checks still work.
        plain     <- TestKafka.registerCluster("localhost:1")
        owned     <- TestKafka.registerCluster("localhost:1", properties = Some(s"client.id=$ownedId"))
        service   <- ZIO.service[KafkaConnectionService]
        extra      = (k: TestCluster) => Map("client.id" -> s"extra-${k.id}")
        // Without a client.id in the cluster properties, the extra map's client.id is the one the
        // consumer registers.
        fromExtra <- ZIO.scoped(service.mkConsumer(plain.org, plain.id, "g", extra(plain)) *> registered("consumer", s"extra-${plain.id}"))
        // The cluster's own client.id wins: its MBean exists and the extra id's does not, giving
        // (true, false).
        consumer  <- ZIO.scoped(service.mkConsumer(owned.org, owned.id, "g", extra(owned)) *>
                       (registered("consumer", ownedId) <*> registered("consumer", s"extra-${owned.id}")))
        // The producer takes no extra settings and still uses the cluster's client.id.
        producer  <- ZIO.scoped(service.mkProducer(owned.org, owned.id) *> registered("producer", ownedId))
        // A random cluster id matches no row, so the service fails with NotFound.
        missing   <- ZIO.scoped(service.mkProducer(plain.org, ClusterId(UUID.randomUUID()))).exit
      } yield assertTrue(fromExtra, consumer == (true, false), producer) && assert(missing)(fails(isSubtype[NotFound](anything)))
    },
    test("admin clients of SSL clusters trust the organization's certificates, or any with ignore_untrusted_certificate, else fail") {
      // A def, so each call registers a new SSL cluster that differs only in the settings applied
      // afterwards.
      def ssl   = TestKafka.registerCluster(TestKafka.sslServers, properties = Some("security.protocol=SSL"))
      val reach = (k: TestCluster) =>
        // Reachable means an admin client could be created and could describe the cluster's nodes;
        // any failure gives false.
        ZIO.serviceWithZIO[KafkaConnectionService](s => ZIO.scoped(s.mkAdminClient(k.org, k.id).flatMap(_.describeClusterNodes()))).isSuccess
      for {
        trusted  <- ssl
        // Stores the broker's certificate for the first cluster's organization, so only that
        // cluster trusts it.
        _        <- TestCluster.exec(sql"INSERT INTO cdk_console.certificates (organization_id, pem) VALUES (${trusted.org}, ${TestKafka.sslCertificate})".update.run)
        ignoring <- ssl
        // The second cluster has no stored certificate but ignores untrusted ones.
        _        <- TestCluster.exec(sql"UPDATE cdk_console.clusters SET ignore_untrusted_certificate = true WHERE id = ${ignoring.id}".update.run)
        // The third has neither, so its TLS handshake must fail.
        neither  <- ssl
        reached  <- ZIO.foreach(List(trusted, ignoring, neither))(reach)
      } yield assertTrue(reached == List(true, true, false))
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer,
    TestKafka.connections,
    PostgresMetadataRepository.layer,
    PostgresIndexRepository.layer,
    PostgresPrometheusMetricRepository.layer,
    PrometheusExporter.live,
    MonitoringRunner.live,
    SelfServeIndexerService.noop
  )
}
