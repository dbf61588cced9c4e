/*
 * Runs the index-run, leader-election and Prometheus-report repositories against a live database.
 * Index-run tests key their rows by a fresh cluster. Leader and report rows are shared, so
 * TestAspect.sequential keeps the tests from overlapping. The leader election service test builds
 * its own data source, so it can break the connection without touching the shared layer.
 */
package io.alrelin.metadata.db

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.metadata.db.TestCluster.exec
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.db.repository.IndexRepository.RunResult.{Failure, Success}
import io.alrelin.metadata.db.repository.LeaderElectionRepository.{ElectionResult, LeaderId}
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import io.prometheus.client.{CollectorRegistry, Gauge}
import org.junit.runner.RunWith
import org.postgresql.ds.PGSimpleDataSource
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/** Index runs, the single leader row and the single Prometheus report row. */
@RunWith(classOf[ZTestJUnitRunner])
class RunStateRepositorySpec extends ZIOSpecDefault {

  def spec = suite("run state repositories")(
    test("index runs: a failure keeps last_success_at; removing a cluster removes its runs") {
      // t2 is one minute after t1, so the two runs are clearly ordered.
      val (k, t1) = (TestCluster.fresh, Instant.parse("2024-01-01T00:00:00Z"))
      val t2      = t1.plusSeconds(60)
      for {
        repo      <- ZIO.service[IndexRepository]
        _         <- repo.save(Success(k.org, k.id, k.slug, IndexKind.Brokers, t1, 10))
        _         <- repo.save(Failure(k.org, k.id, k.slug, IndexKind.Brokers, t2, "boom", 5))
        // The latest run counts even though it failed: t2.
        last      <- repo.getLastIndexedTime(k.id, IndexKind.Brokers)
        schemas   <- repo.getLastIndexedTime(k.id, IndexKind.Schemas)
        // Raw SQL reads columns no repository method returns. The failure must be stored with its
        // message while last_success_at stays at t1.
        row       <- exec(sql"select success, error_message, last_success_at from cdk_governance_metadata.index_runs where __cluster_id = ${k.id}"
                       .query[(Boolean, Option[String], Option[Instant])].unique)
        indexed   <- repo.getIndexedClusters(k.org, IndexKind.Brokers)
        other     <- repo.getIndexedClusters(k.org, IndexKind.Schemas)
        // Removing the cluster must also remove its runs of every kind.
        _         <- repo.removeClusters(List(k.id))
        after     <- repo.getIndexedClusters(k.org, IndexKind.Brokers)
        lastAfter <- repo.getLastIndexedTime(k.id, IndexKind.Brokers)
      } yield assertTrue(last == Some(t2), schemas.isEmpty, row == (false, Some("boom"), Some(t1)), indexed == List(k.id), other.isEmpty,
        after.isEmpty, lastAfter.isEmpty)
    },
    test("index runs: a run saved under the cluster's new id moves the slug's stored runs to that id") {
      val (k, t) = (TestCluster.fresh, Instant.parse("2024-01-01T00:00:00Z"))
      val moved  = ClusterId(UUID.randomUUID())
      for {
        repo     <- ZIO.service[IndexRepository]
        // The same slug is saved first under k.id, then under moved. Afterwards only moved must be
        // listed for both kinds, with the Schemas time kept.
        _        <- ZIO.foreachDiscard(List(k.id, moved))(id =>
                      repo.save(Success(k.org, id, k.slug, IndexKind.Brokers, t, 10)) *>
                        repo.save(Failure(k.org, id, k.slug, IndexKind.Schemas, t, "boom", 5)))
        brokers  <- repo.getIndexedClusters(k.org, IndexKind.Brokers)
        schemas  <- repo.getIndexedClusters(k.org, IndexKind.Schemas)
        last     <- repo.getLastIndexedTime(moved, IndexKind.Schemas)
      } yield assertTrue(brokers == List(moved), schemas == List(moved), last == Some(t))
    },
    test("leader election: another id takes over only after the interval; a deleted leader frees the row") {
      val (a, b) = (LeaderId.make, LeaderId.make)
      // PostgreSQL timestamps keep microseconds, so truncating lets the stored expiry times equal
      // the computed ones.
      val t0     = Instant.now().truncatedTo(ChronoUnit.MILLIS)
      def at(ms: Long) = Some(t0.plusMillis(ms))
      for {
        repo     <- ZIO.service[LeaderElectionRepository]
        // Lease trace with a 1000 ms interval. a leads until 1000. b at 500 follows. a renews at
        // 800 until 1800. b at 1500 still follows. b at 2000 takes over until 3000.
        aLeads   <- repo.electLeader(a, at(0), Some(1000))
        bFollows <- repo.electLeader(b, at(500), Some(1000))
        aRenews  <- repo.electLeader(a, at(800), Some(1000))
        bWaits   <- repo.electLeader(b, at(1500), Some(1000))
        bTakes   <- repo.electLeader(b, at(2000), Some(1000))
        // Deleting a, who isn't leader, changes nothing, so a stays a follower at 2100.
        _        <- repo.deleteLeader(a)
        aStill   <- repo.electLeader(a, at(2100), Some(1000))
        // Deleting b frees the row, so a leads at 2100 until 3100.
        _        <- repo.deleteLeader(b)
        aAgain   <- repo.electLeader(a, at(2100), Some(1000))
        // Removes a's row so later runs find no leader.
        _        <- repo.deleteLeader(a)
      } yield assertTrue(
        aLeads == ElectionResult.Leader(t0.plusMillis(1000)),
        bFollows == ElectionResult.Follower(a, t0.plusMillis(1000)),
        aRenews == ElectionResult.Leader(t0.plusMillis(1800)),
        bWaits == ElectionResult.Follower(a, t0.plusMillis(1800)),
        bTakes == ElectionResult.Leader(t0.plusMillis(3000)),
        aStill == ElectionResult.Follower(b, t0.plusMillis(3000)),
        aAgain == ElectionResult.Leader(t0.plusMillis(3100))
      )
    },
    test("leader election service: a leader steps down while the database is unreachable") {
      // Each step lets ten seconds pass, so the service runs one more election round.
      def await(service: LeaderElectionService, expected: Boolean) =
        (TestClock.adjust(10.seconds) *> Live.live(ZIO.sleep(50.millis)) *> service.isLeader)
          .repeat(Schedule.recurUntil[Boolean](_ == expected) *> Schedule.recurs(100)) *> service.isLeader
      for {
        // A separate data source lets this test change the port without affecting the shared
        // layer.
        source <- GovernanceMetadataDataSource.make(GovernanceMetadataDataSource.Settings.fromEnv).orDie
        pg      = source.datasource.asInstanceOf[PGSimpleDataSource]
        // The port array is cloned so the original ports can be restored.
        port    = pg.getPortNumbers.clone()
        result <- ZIO.scoped(for {
                    // The service lives only inside this scope and stops when the scope closes.
                    service <- LeaderElectionService.layer.build.map(_.get)
                    elected <- await(service, true)
                    // Port 1 makes new connections fail, and the service must then report that it
                    // is no longer leader.
                    _       <- ZIO.succeed(pg.setPortNumbers(Array(1)))
                    stepped <- await(service, false)
                    // The ports are restored before the scope closes.
                    _       <- ZIO.succeed(pg.setPortNumbers(port))
                  } yield (elected, stepped)).provide(ZLayer.succeed(source) >>> PostgresLeaderElectionRepository.layer)
      } yield assertTrue(result == (true, false))
    },
    test("prometheus report: each update replaces the stored one") {
      // Each registry holds one gauge, with the given name, set to 42.
      def registry(name: String) = { val r = new CollectorRegistry(); Gauge.build(name, "help").register(r).set(42); r }
      for {
        repo   <- ZIO.service[PrometheusMetricRepository]
        // After the second update the report must contain second_gauge with its value and no trace
        // of first_gauge.
        _      <- repo.update(registry("first_gauge"))
        _      <- repo.update(registry("second_gauge"))
        report <- repo.get
      } yield assertTrue(report.exists(_.contains("second_gauge 42.0")), !report.exists(_.contains("first_gauge")))
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer >+>
      (PostgresIndexRepository.layer ++ PostgresLeaderElectionRepository.layer ++ PostgresPrometheusMetricRepository.layer)
  ) @@ TestAspect.sequential
}
