/*
 * Checks the task scheduler and the state cleaner against the clusters stored in the shared
 * database. A scheduler is built with a leader election answer fixed by the test; each execute
 * stream emits one result per listed cluster and then IndexationDone, opens the tap for a cluster
 * whose run fails, and emits nothing while not leader. The cleaner test removes a cluster from
 * both an in-memory state and the stored index runs. The tests run in sequence because they share
 * the database, and the cluster counts depend on every stored cluster.
 */
package io.alrelin.metadata.indexer.core.scheduler

import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.{IndexRepository, PostgresIndexRepository}
import io.alrelin.metadata.indexer.core.scheduler.IndexTask.TaskResult
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import io.alrelin.metadata.indexer.core.utils.StateCleaner
import io.alrelin.testkit.TestKafka
import org.junit.runner.RunWith
import zio.*
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.time.Instant

@RunWith(classOf[ZTestJUnitRunner])
class TaskSchedulerSpec extends ZIOSpecDefault {
  /**
   * Builds a scheduler whose leader election always answers `leader`; the remaining services come
   * from the suite's shared layers.
   */
  private def scheduler(leader: Boolean) =
    ZIO.serviceWithZIO[KafkaClusterService](_ => TaskScheduler.make()).provideSome[KafkaClusterService & io.alrelin.metadata.indexer.core.IndexerConnectionManager](
      ZLayer.succeed(new LeaderElectionService { def isLeader: UIO[Boolean] = ZIO.succeed(leader) })
    )

  /**
   * Counts use the size of the full cluster list, so clusters stored by other tests are part of
   * every run.
   */
  def spec = suite("TaskScheduler and StateCleaner")(
    test("each run gives one result per cluster then IndexationDone, and skips a cluster whose tap is open") {
      for {
        // An unreachable cluster whose task run is made to fail below.
        failing  <- TestKafka.registerCluster("localhost:1")
        clusters <- ZIO.serviceWithZIO[KafkaClusterService](_.listClusters(ListClustersFilter(None, None)))
        // With an error bound of 0.0 and every error counted, one failure is enough to open the
        // tap for that cluster on its next run.
        task = IndexTask[String, ClusterId](
                 "test.task",
                 10.millis,
                 4,
                 IndexTask.TaskTap(0.0, _ => true),
                 cluster => if (cluster.id == failing.id) ZIO.fail("boom") else ZIO.succeed(cluster.id)
               )
        // The first stream is collected up to IndexationDone twice, and repeatN keeps the second
        // collection, which still reports the failure; a second scheduler's stream is cut after
        // exactly two runs of clusters.size + 1 results.
        results <- scheduler(leader = true).flatMap(
                     _.execute(task).takeUntil { case _: TaskResult.IndexationDone[?, ?] => true; case _ => false }
                       .runCollect.repeatN(1).zip(scheduler(true).flatMap(_.execute(task).take(2 * (clusters.size + 1)).runCollect))
                   )
        (firstRun, twoRuns) = results
        // Dropping the first run's results leaves the second run, in which the failing cluster is
        // skipped and every other cluster succeeds.
        secondRun           = twoRuns.drop(clusters.size + 1)
      } yield assertTrue(
        firstRun.size == clusters.size + 1,
        firstRun.last.isInstanceOf[TaskResult.IndexationDone[?, ?]],
        firstRun.collect { case TaskResult.Failure(c, "boom", _) => c.id } == Chunk(failing.id),
        secondRun.collect { case TaskResult.Skipped(c) => c.id } == Chunk(failing.id),
        secondRun.count(_.isInstanceOf[TaskResult.Success[?, ?]]) == clusters.size - 1
      )
    } @@ TestAspect.withLiveClock,
    test("runs nothing while not leader") {
      // The run does nothing; the test only checks whether the scheduler starts it.
      val task = IndexTask[Nothing, Unit]("idle.task", 10.millis, 1, run = _ => ZIO.unit)
      for {
        // Nothing is emitted within 300 ms of live time when not leader, so runHead times out to
        // None.
        emitted <- scheduler(leader = false).flatMap(_.execute(task).runHead.timeout(300.millis))
      } yield assertTrue(emitted.isEmpty)
    } @@ TestAspect.withLiveClock,
    test("StateCleaner drops vanished clusters from a task state and from the database") {
      for {
        kept     <- TestKafka.registerCluster("localhost:1")
        vanished <- TestKafka.registerCluster("localhost:1")
        repo     <- ZIO.service[IndexRepository]
        // Saving a successful run for both clusters makes them both appear among the indexed
        // clusters.
        _        <- ZIO.foreachDiscard(List(kept, vanished))(c =>
                      repo.save(IndexRepository.RunResult.Success(c.org, c.id, c.slug, IndexKind.Brokers, Instant.now(), 1))
                    )
        state    <- Ref.make(Map(kept.id -> 1, vanished.id -> 2))
        indexed  <- repo.getAllIndexedClusters
        // Acts as if the cluster list no longer contains `vanished`, while other tests' clusters
        // stay listed and untouched.
        listed    = indexed.toSet - vanished.id
        // Only keys of listed clusters are kept in the state: 1 survives, and 2, the vanished
        // cluster's entry, goes.
        _        <- StateCleaner.cleanState(state, listed)
        // Index runs of clusters missing from the list are deleted from the database.
        _        <- StateCleaner.cleanDatabase(repo, listed)
        left     <- state.get
        after    <- repo.getAllIndexedClusters
      } yield assertTrue(left == Map(kept.id -> 1), after.contains(kept.id), !after.contains(vanished.id))
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer,
    TestKafka.connections,
    PostgresIndexRepository.layer
  ) @@ TestAspect.sequential
}
