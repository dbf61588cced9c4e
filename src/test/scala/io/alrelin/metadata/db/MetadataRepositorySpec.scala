/*
 * Runs the Postgres repositories for Kafka cluster metadata, topic labels and schemas against a
 * live database through one shared layer. Each test indexes a snapshot built with TestCluster
 * fixtures. Some tests add labels, tags or lag times, then query the result. Assertions trace the
 * expected values from the inserted rows, so editing a fixture value means recomputing the
 * expected sums, orders and rates.
 */
package io.alrelin.metadata.db

import cats.data.NonEmptyList
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.core.model.ConsumerGroupState.{Dead, Stable}
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.metadata.db.TestCluster.exec
import io.alrelin.metadata.db.models.*
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.db.repository.MetadataRepository.*
import io.alrelin.metadata.db.repository.MetadataRepository.ConsumerGroupFilterDb.*
import io.alrelin.metadata.db.repository.MetadataRepository.ConsumerGroupSortDb.*
import org.junit.runner.RunWith
import zio.ZIO
import zio.prelude.NonEmptySet
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.time.Instant
import java.util.UUID
import scala.collection.immutable.TreeSet

@RunWith(classOf[ZTestJUnitRunner])
class MetadataRepositorySpec extends ZIOSpecDefault {

  /**
   * >+> also keeps the data source itself in the environment, which exec needs for its raw SQL.
   */
  def spec = suite("PostgresMetadataRepository")(
    test("indexClusters inserts, then updates changed and deletes vanished rows; rates use the stored sample") {
      val k = TestCluster.fresh
      // The second snapshot keeps only t1 (replication 3) with one partition ending at 400 at
      // second 40, a new retention value, g1 now Empty, and one assignment with lag 5.
      val second = k.result(Set(k.topic("t1", 3)), Set(k.part("t1", 0, 400, 40)), Set(k.conf("t1", "retention.ms", "2000")),
        Set(k.group("g1", "Empty")), Set(k.assign("g1", "t1", 0, Some("m1"), 95, 5)))
      for {
        repo <- ZIO.service[MetadataRepository]
        _ <- repo.indexClusters(k.result(
               Set(k.topic("t1"), k.topic("t2")),
               Set(k.part("t1", 0, 100, 10), k.part("t1", 1, 50, 10), k.part("t2", 0, 10, 10)),
               Set(k.conf("t1", "retention.ms", "1000"), k.conf("t2", "cleanup.policy", "delete")),
               Set(k.group("g1", "Stable"), k.group("g2", "Empty")),
               Set(k.assign("g1", "t1", 0, Some("m1"), 90, 10), k.assign("g2", "t2", 0, None, 8, 2))))
        // Expected stats after the first snapshot: 2 topics, 3 partitions, 160 = 100+50+10 end
        // offsets, 2 groups, and 98 = 90+8 committed offsets.
        stats   <- repo.stats()
        // The lag time is set outside indexing; the final check expects 1234 to survive two later
        // indexations.
        _       <- repo.updateLagTime(k.id, "g1", "t1", 0, 1234)
        // Indexing second stores the 400-at-40 sample that the next call's produce rate is
        // measured against.
        _       <- repo.indexClusters(second)
        _       <- repo.indexClusters(second.copy(topicPartitions = Set(k.part("t1", 0, 1000, 100))))
        topics  <- repo.getTopics(k.id)
        parts   <- repo.getPartitions(k.id)
        confs   <- repo.getConfigs(k.id)
        groups  <- repo.getGroups(k.id)
        assigns <- repo.getAssignments(k.id)
      } yield assertTrue(
        stats.filter(_.clusterId == k.id) == List(IndexedKafkaClusterStats(k.id, 2, 3, 160, 2, 98, 2)),
        topics.map(t => (t.topic: String) -> t.replicationFactor) == List("t1" -> 3),
        // 600 more offsets in the 60 s since the stored sample
        parts.map(p => (p.partition: Int, p.endOffset, p.produceRate, p.lastActivityAt)) == List((0, 1000L, 10L, Some(Instant.ofEpochSecond(100)))),
        confs.map(c => c.key -> c.value) == List("retention.ms" -> "2000"),
        groups.map(g => g.consumerGroup -> g.state) == List("g1" -> "Empty"),
        assigns.map(a => (a.groupId, a.lag, a.lagTimeInMs)) == List(("g1", Some(5L), Some(1234L)))
      )
    },
    test("indexClusters is one transaction: a failed upsert keeps the rows its deletions removed") {
      val k = TestCluster.fresh
      for {
        repo   <- ZIO.service[MetadataRepository]
        _      <- repo.indexClusters(k.result(Set(k.topic("t1"), k.topic("t2")), Set(k.part("t1", 0, 100, 10))))
        // t2 is deleted, then the partition's new sample time lies past the year PostgreSQL can store
        failed <- repo.indexClusters(k.result(Set(k.topic("t1")), Set(k.part("t1", 0, 200, 10000000000000L)))).exit
        topics <- repo.getTopics(k.id)
      } yield assertTrue(failed.isFailure, topics.map(t => t.topic: String).toSet == Set("t1", "t2"))
    },
    test("catalog topics filter by text, cluster, name and labels; all labels; catalog stats") {
      val k  = TestCluster.fresh
      // k2 shares k's organization but is a separate cluster, so organization-wide catalog queries
      // see both.
      val k2 = TestCluster.fresh.copy(org = k.org)
      // Registers subject orders-value with an AVRO schema; this is the schema type the orders
      // stats are expected to report.
      val schemas = SchemaMetadataRepository.IndexationResult(k.org, k.id, k.slug, Seq(Subjects(k.org, k.id, k.slug, "orders-value")),
        Seq(SubjectSchemas(k.org, k.id, k.slug, 1, SchemaType.AVRO, "{}")), Seq(SubjectVersions(k.org, k.id, k.slug, "orders-value", 1, 1)))
      for {
        repo <- ZIO.service[MetadataRepository]
        // Only orders and payments get an application. The assertions expect internal in no
        // catalog result, even the unfiltered one.
        _ <- repo.indexClusters(k.result(
               Set(k.topic("orders").withApplication("shop"), k.topic("payments").withApplication("bank"), k.topic("internal")),
               Set(k.part("orders", 0, 30), k.part("orders", 1, 12), k.part("payments", 0, 5)),
               Set(k.conf("orders", "retention.ms", "604800000"))))
        _ <- repo.indexClusters(k2.result(Set(k2.topic("orders").withApplication("shop"))))
        _ <- ZIO.serviceWithZIO[TopicMetadataRepository](_.upsertLabels(k.org, k.id, k.slug, TopicName("orders"), Map(LabelKey("team") -> "core")))
        _ <- ZIO.serviceWithZIO[SchemaMetadataRepository](_.indexSchemas(schemas))
        // A label filter maps a key to the accepted values (v or "other"). Results become a set of
        // (slug, topic) pairs, so order is ignored.
        cat = (text: Option[String], name: Option[ResourceName], labels: Option[(String, String)]) =>
                repo.getCatalogTopics(k.org, text, None, name, labels.map((key, v) => Map(key -> NonEmptySet(v, "other"))))
                  .map(_.map(t => (t.cluster, t.topic: String)).toSet)
        all         <- cat(None, None, None)
        // "ORD" finds both orders topics, so text search ignores case. "core" finds only k's
        // orders, so text also matches label values.
        byText      <- cat(Some("ORD"), None, None)
        byLabelText <- cat(Some("core"), None, None)
        byName      <- cat(None, Some(ResourceName("payments")), None)
        // The application is matched as an ordinary label key, giving the same result as the text
        // search for "ORD".
        byApp       <- cat(None, None, Some("alrelin.io/application" -> "shop"))
        byTeam      <- cat(None, None, Some("team" -> "core"))
        byCluster   <- repo.getCatalogTopics(k.org, None, Some(NonEmptySet(k2.slug)), None, None)
        // Label values are grouped by key across the organization, application values included.
        labels      <- repo.getAllLabels(k.org)
        // For orders, 42 = 30+12 end offsets, retention comes from its config, and AVRO from
        // orders-value. payments has no retention config and must yield None.
        stats       <- repo.getCatalogStats(k.org, TopicName("orders"), k.slug)
        noRetention <- repo.getCatalogStats(k.org, TopicName("payments"), k.slug)
      } yield assertTrue(
        all == Set((k.slug, "orders"), (k.slug, "payments"), (k2.slug, "orders")),
        byText == Set((k.slug, "orders"), (k2.slug, "orders")),
        byLabelText == Set((k.slug, "orders")),
        byName == Set((k.slug, "payments")),
        byApp == byText,
        byTeam == byLabelText,
        byCluster.map(t => (t.cluster, t.topic: String)) == List((k2.slug, "orders")),
        labels == Map("alrelin.io/application" -> Set("shop", "bank"), "team" -> Set("core")),
        stats == Some(TopicCatalogStats(42, 604800000L, Some("AVRO"))),
        noRetention.isEmpty
      )
    },
    test("getTopics joins partition totals, Topic tags and the asked config keys") {
      val k   = TestCluster.fresh
      val tag = UUID.randomUUID()
      for {
        repo <- ZIO.service[MetadataRepository]
        _ <- repo.indexClusters(k.result(
               Set(k.topic("t1", 2), k.topic("t2")),
               Set(k.part("t1", 0, 10, size = Some(100)), k.part("t1", 1, 5, size = Some(50))),
               Set(k.conf("t1", "retention.ms", "1000"), k.conf("t1", "cleanup.policy", "compact"))))
        // The tag and its link to t1 as a Topic resource go in by raw SQL.
        _ <- exec(sql"insert into cdk_console.tags (id, name, color) values ($tag, 'pii', 'red')".update.run) *>
               exec(sql"insert into cdk_console.tagged_cluster_resources values ($tag, ${k.id}, 't1', 'Topic')".update.run)
        // Only retention.ms is asked for. t1 must show 2 partitions, 15 = 10+5 messages and size
        // 150 = 100+50. t2 has no partitions and must be missing from the map.
        one     <- repo.getTopics(k.org, k.id, List("retention.ms"), Set(TopicName("t1"), TopicName("t2")))
        // No config keys means all of t1's configs come back.
        allKeys <- repo.getTopics(k.org, k.id, Nil, Set(TopicName("t1")))
        // An empty name set gives an empty map, not every topic.
        noNames <- repo.getTopics(k.org, k.id, Nil, Set.empty)
      } yield assertTrue(
        one.keySet.map(t => (t.topic: String, t.replicationFactor, t.partitionCount, t.messageCount, t.size)) == Set(("t1", 2, 2, 15L, Some(150L))),
        one.values.toList == List(TopicExtraInfo(Map("retention.ms" -> "1000"), Set(TagInfoDb(TagId(tag), TagName("pii"), Color("red"))))),
        allKeys.values.map(_.config).toList == List(Map("retention.ms" -> "1000", "cleanup.policy" -> "compact")),
        noNames.isEmpty
      )
    },
    test("consumer groups are filtered, and sorted both ways by every key, as names and as details") {
      val k         = TestCluster.fresh
      val (a, b, g) = ("alpha", "beta", "gamma")
      // Ordering traced from the rows. States: Dead < Empty < Stable. Overall lag: alpha 4+6+0=10,
      // gamma 5+5+10=20, beta 50. Max lag time: beta none, gamma 1000, alpha 3000. Members: beta
      // 1, alpha 2, gamma 3.
      val sorts = List(ByName -> List(a, b, g), ByState -> List(g, b, a), ByOverallLag -> List(a, g, b),
        ByMaxLagTimeInSeconds -> List(b, g, a), ByMembers -> List(b, a, g))
      val names = List(a, b, g).map(ConsumerGroupName(_))
      for {
        repo <- ZIO.service[MetadataRepository]
        _ <- repo.indexClusters(k.result(Set.empty,
               groups = Set(k.group(a, "Stable"), k.group(b, "Empty"), k.group(g, "Dead")),
               assigns = Set(k.assign(a, "t1", 0, Some("m1"), 0, 4), k.assign(a, "t1", 1, Some("m2"), 0, 6), k.assign(a, "t2", 0, Some("m1"), 0, 0),
                 k.assign(b, "t2", 0, Some("m1"), 0, 50),
                 k.assign(g, "t1", 0, Some("m1"), 0, 5), k.assign(g, "t1", 1, Some("m2"), 0, 5), k.assign(g, "t1", 2, Some("m3"), 0, 10))))
        // Each call sets the lag time of one assignment; beta gets none.
        _ <- repo.updateLagTime(k.id, a, "t1", 0, 3000) *> repo.updateLagTime(k.id, g, "t1", 0, 1000)
        list = (f: Set[ConsumerGroupFilterDb], sort: ConsumerGroupSortDb, desc: Boolean) =>
                 repo.listConsumerGroupName(k.org, k.id, f, sort, desc).map(_.map(n => n: String))
        // Each key is checked three ways: names ascending, names descending, and details
        // ascending.
        sorted <- ZIO.foreach(sorts)((sort, expected) =>
                    (list(Set.empty, sort, false) <*> list(Set.empty, sort, true) <*> repo.getConsumerGroup(k.org, k.id, names, Set.empty, sort, false))
                      .map((asc, desc, infos) => assertTrue(asc == expected, desc == expected.reverse, infos.map(i => i.name: String) == expected)))
        // "AM" matches only gamma, as a case-insensitive substring.
        byName <- list(Set(OnConsumerGroupName("AM")), ByName, false)
        // Every name contains "a", so the state filter alone leaves alpha and gamma; both filters
        // apply together.
        both   <- list(Set(OnConsumerGroupName("A"), OnState(NonEmptySet(Stable, Dead))), ByName, false)
        // alpha's details: lag 10, members m1 and m2, topics t1 and t2 sorted, and the largest lag
        // time 3000.
        infos  <- repo.getConsumerGroup(k.org, k.id, names, Set(OnState(NonEmptySet(Stable))), ByName, false)
      } yield sorted.reduce(_ && _) && assertTrue(
        byName == List(g),
        both == List(a, g),
        infos == List(ConsumerGroupInfo(ConsumerGroupName(a), Stable, Some(10L), 2, TreeSet(TopicName("t1"), TopicName("t2")), Some(3000L)))
      )
    },
    test("topic labels: only a change reports true, cdk_labels win over labels, unknown topics are absent") {
      val (k, t) = (TestCluster.fresh, TopicName("t"))
      val labels = Map(LabelKey("team") -> "a", LabelKey("env") -> "dev")
      // The cdk_labels team value b overrides a, while env comes from the plain labels.
      val merged = Map(LabelKey("team") -> "b", LabelKey("env") -> "dev")
      for {
        repo    <- ZIO.service[TopicMetadataRepository]
        first   <- repo.upsertLabels(k.org, k.id, k.slug, t, labels)
        same    <- repo.upsertLabels(k.org, k.id, k.slug, t, labels)
        // This reports true because it changes the effective team value.
        cdk     <- repo.upsertCdkLabels(k.org, k.id, k.slug, t, Map(LabelKey("team") -> "b"))
        one     <- repo.getLabelsByTopic(k.org, k.id, t)
        // An unknown topic gives None and is also left out of the bulk map.
        missing <- repo.getLabelsByTopic(k.org, k.id, TopicName("nope"))
        many    <- repo.getLabels(k.org, k.id, NonEmptyList.of(t, TopicName("nope")))
      } yield assertTrue(first, !same, cdk, one == Some(merged), missing.isEmpty, many == Map(t -> merged))
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer >+>
      (PostgresMetadataRepository.layer ++ PostgresTopicMetadataRepository.layer ++ PostgresSchemaMetadataRepository.layer)
  )
}
