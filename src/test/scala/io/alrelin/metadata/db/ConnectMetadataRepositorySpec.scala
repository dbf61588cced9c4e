/*
 * Runs the Postgres Kafka Connect metadata repository against a live database through one
 * repository layer that every test in the suite shares. Each test starts from TestCluster.fresh,
 * so its organization and cluster ids are random and rows left by other tests or earlier runs
 * never match its queries. A test writes through indexConnects or upsertLabels, then reads back
 * through getters, listing and filtering queries. Reads follow the writes they check in each
 * for-comprehension, so the order of effects matters.
 */
package io.alrelin.metadata.db

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.metadata.db.models.*
import io.alrelin.metadata.db.repository.{ConnectMetadataRepository, PostgresConnectMetadataRepository}
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.IndexationResult
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.ConnectorFilterDb.*
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.ConnectorSortDb.*
import org.junit.runner.RunWith
import zio.ZIO
import zio.prelude.NonEmptySet
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.util.UUID
import scala.collection.immutable.TreeSet

@RunWith(classOf[ZTestJUnitRunner])
class ConnectMetadataRepositorySpec extends ZIOSpecDefault {

  def spec = suite("PostgresConnectMetadataRepository")(
    test("indexConnects inserts, then updates changed rows and deletes vanished ones; stats") {
      // kc and ks name one Connect cluster that every row in this test shares.
      val (k, kc, ks) = (TestCluster.fresh, KafkaConnectId(UUID.randomUUID()), KafkaConnectSlug("kc"))
      // These builders vary only the name and the changing value, so comparing a returned list
      // with freshly built rows checks every column.
      def conn(n: String, state: String)          = Connectors(k.org, k.id, k.slug, kc, ks, n, "source", Some(state))
      def conf(n: String, v: String)              = ConnectorConfigs(k.org, k.id, k.slug, kc, ks, n, "tasks.max", v)
      def task(n: String, id: Int, state: String) = ConnectorTasks(k.org, k.id, k.slug, kc, ks, n, id, state, None)
      // First snapshot: connectors a and b, one tasks.max config each, and three tasks.
      val first = IndexationResult(k.org, k.id, k.slug, Set(conn("a", "RUNNING"), conn("b", "RUNNING")), Set(conf("a", "2"), conf("b", "1")),
        Set(task("a", 0, "RUNNING"), task("a", 1, "RUNNING"), task("b", 0, "RUNNING")))
      for {
        repo  <- ZIO.service[ConnectMetadataRepository]
        _     <- repo.indexConnects(first)
        // Stats are read between the two indexations, so they must report 2 connectors. They are
        // filtered to this cluster because the database is shared.
        stats <- repo.stats()
        // Second snapshot: b and task a/1 vanish, and a's state, config value and task 0 state
        // change. The stored rows must then equal this snapshot exactly, with no leftovers or
        // duplicates.
        _     <- repo.indexConnects(IndexationResult(k.org, k.id, k.slug, Set(conn("a", "PAUSED")), Set(conf("a", "3")), Set(task("a", 0, "FAILED"))))
        conns <- repo.getConnectors(k.id)
        confs <- repo.getConnectorConfigs(k.id)
        tasks <- repo.getConnectorTasks(k.id)
      } yield assertTrue(
        stats.filter(_.clusterId == k.id) == List(IndexedConnectStats(k.id, 2)),
        conns == List(conn("a", "PAUSED")),
        confs == List(conf("a", "3")),
        tasks == List(task("a", 0, "FAILED"))
      )
    },
    test("connector names are filtered; connectors are sorted both ways by every key") {
      val k = TestCluster.fresh
      // name, state, type, connect cluster, class, topics, tasks.max, task states
      val rows = List(
        ("alpha", "RUNNING", "source", "kc-b", "x.A", "t3,t1", Some("2"), List("RUNNING", "RUNNING")),
        ("beta", "FAILED", "sink", "kc-c", "x.C", "t2", None, List("FAILED")),
        ("gamma", "PAUSED", "unknown", "kc-a", "x.B", "t1", None, List("RUNNING"))
      )
      // Each connector gets its own Connect cluster id, which lets assertions rebuild the (id,
      // name) pairs the listing returns.
      val ids = rows.map(r => r._1 -> KafkaConnectId(UUID.randomUUID())).toMap
      // Every connector gets connector.class and topics configs, but only alpha gets tasks.max.
      // Task ids come from each state's position in the list.
      val index = IndexationResult(k.org, k.id, k.slug,
        rows.map((n, state, tpe, kc, _, _, _, _) => Connectors(k.org, k.id, k.slug, ids(n), KafkaConnectSlug(kc), n, tpe, Some(state))).toSet,
        rows.flatMap((n, _, _, kc, cls, topics, max, _) =>
          (List("connector.class" -> cls, "topics" -> topics) ++ max.map("tasks.max" -> _))
            .map((key, v) => ConnectorConfigs(k.org, k.id, k.slug, ids(n), KafkaConnectSlug(kc), n, key, v))
        ).toSet,
        rows.flatMap((n, _, _, kc, _, _, _, states) =>
          states.zipWithIndex.map((state, i) => ConnectorTasks(k.org, k.id, k.slug, ids(n), KafkaConnectSlug(kc), n, i, state, None))
        ).toSet)
      // Ascending orders traced from the rows: states FAILED < PAUSED < RUNNING give beta, gamma,
      // alpha; clusters kc-a < kc-b < kc-c give gamma, alpha, beta; classes x.A < x.B < x.C give
      // alpha, gamma, beta; topic strings t1 < t2 < "t3,t1" give gamma, beta, alpha. For ByTasks,
      // beta and gamma have one task each and alpha two, and the descending check expects the
      // exact reverse.
      val sorts = List(ByName -> List("alpha", "beta", "gamma"), ByState -> List("beta", "gamma", "alpha"), ByCluster -> List("gamma", "alpha", "beta"),
        ByType -> List("beta", "alpha", "gamma"), ByClass -> List("alpha", "gamma", "beta"), ByTopics -> List("gamma", "beta", "alpha"),
        ByTasks -> List("beta", "gamma", "alpha"))
      for {
        repo  <- ZIO.service[ConnectMetadataRepository]
        _     <- repo.indexConnects(index)
        // Applies one filter at a time, ascending, and keeps only the names from the (id, name)
        // pairs.
        list   = (f: ConnectMetadataRepository.ConnectorFilterDb) => repo.listConnectorNameByCluster(k.org, k.id, Set(f), false).map(_.map(_._2))
        all   <- repo.listConnectorNameByCluster(k.org, k.id, Set.empty, false)
        // The boolean flips the order: with no filter, ascending gives alpha, beta, gamma and
        // descending the reverse.
        desc  <- repo.listConnectorNameByCluster(k.org, k.id, Set.empty, true)
        // Expected matches: "ET" finds only beta, so name matching is a case-insensitive substring
        // match. RUNNING or PAUSED gives alpha and gamma. x.C gives beta. unknown gives gamma.
        // kc-a or kc-b gives alpha and gamma.
        found <- ZIO.foreach(List(OnInstanceName("ET"), OnState(NonEmptySet("RUNNING", "PAUSED")), OnClass(NonEmptySet("x.C")),
                   OnType("unknown"), OnConnectCluster(NonEmptySet("kc-a", "kc-b"))))(list)
        // Runs the ascending and descending queries together for each key; their assertions are
        // joined with && in the yield.
        sorted <- ZIO.foreach(sorts)((sort, expected) =>
                    (repo.getFilteredConnectors(k.org, k.id, all, sort, false) <*> repo.getFilteredConnectors(k.org, k.id, all, sort, true))
                      .map((asc, desc) => assertTrue(asc.map(_.name) == expected, desc.map(_.name) == expected.reverse)))
        // Details for the first two pairs. Topics parsed from "t3,t1" come back as a sorted set.
        // The last three counts are (2, 2, 0) for alpha's two running tasks and (1, 0, 1) for
        // beta's one failed task.
        infos <- repo.getFilteredConnectors(k.org, k.id, all.take(2), ByName, false)
        // An empty id list must give no rows, not every connector.
        none  <- repo.getFilteredConnectors(k.org, k.id, Nil, ByName, false)
      } yield sorted.reduce(_ && _) && assertTrue(
        all == List("alpha", "beta", "gamma").map(n => ids(n) -> n),
        desc == all.reverse,
        found == List(List("beta"), List("alpha", "gamma"), List("beta"), List("gamma"), List("alpha", "gamma")),
        infos == List(
          ConnectorInfo("alpha", Some("x.A"), "source", TreeSet("t1", "t3"), Some("RUNNING"), KafkaConnectSlug("kc-b"), ids("alpha"), 2, 2, 0),
          ConnectorInfo("beta", Some("x.C"), "sink", TreeSet("t2"), Some("FAILED"), KafkaConnectSlug("kc-c"), ids("beta"), 1, 0, 1)
        ),
        none.isEmpty
      )
    },
    test("connector labels: only a change reports true, an unindexed connector gets a row to hold them") {
      val (k, kc, ks, n) = (TestCluster.fresh, KafkaConnectId(UUID.randomUUID()), KafkaConnectSlug("kc"), ConnectorName("c"))
      val labels         = Map(UserDefinedLabelKey(LabelKey("team")) -> "a")
      for {
        repo      <- ZIO.service[ConnectMetadataRepository]
        // The first upsert creates the labels and reports true; the identical second one reports
        // false.
        created   <- repo.upsertLabels(k.org, k.id, k.slug, kc, ks, n, labels)
        same      <- repo.upsertLabels(k.org, k.id, k.slug, kc, ks, n, labels)
        one       <- repo.getLabelsByConnector(k.org, k.slug, kc, ks, n)
        // The same connector under another Connect slug has no labels, so the slug is part of the
        // lookup key.
        otherSlug <- repo.getLabelsByConnector(k.org, k.slug, kc, KafkaConnectSlug("other"), n)
        // The unknown name "nope" is left out of the map instead of being mapped to empty labels.
        many      <- repo.getLabels(k.org, k.slug, kc, ks, NonEmptyList.of(n, ConnectorName("nope")))
        // The connector was never indexed, yet storing its labels must leave a connector row of
        // type UNKNOWN.
        conns     <- repo.getConnectors(k.id)
      } yield assertTrue(created, !same, one == Some(Map(LabelKey("team") -> "a")), otherSlug.isEmpty, many == Map(n -> one.get),
        conns.map(_.`type`) == List("UNKNOWN"))
    }
  ).provideShared(GovernanceMetadataDataSource.layer >>> PostgresConnectMetadataRepository.layer)
}
