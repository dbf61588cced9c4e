/*
 * Indexes one cluster's broker metadata: it opens an admin client through the
 * IndexerConnectionManager, then runs topic and consumer-group indexation in parallel with it.
 * Topics get owner details from the self-serve ownership solver. Each run, failed or successful,
 * is timed and saved to the IndexRepository as a Brokers run result. Only a successful run also
 * writes the indexed sets to the MetadataRepository. The caller gets back counts of topics,
 * partitions and configs.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.{ IndexRepository, MetadataRepository }
import io.alrelin.metadata.indexer.core.service.IndexClusterMetrics.{ clusterDuration, initClusterConnectionDuration }
import io.alrelin.metadata.indexer.core.service.SelfServeIndexerService
import zio.{ Clock, Scope, ZIO }

object MetadataIndexer {

  /**
   * Both error cases expose err, so the failure branch can store err.getMessage without knowing
   * which stage failed.
   */
  sealed trait MetadataIndexerError {
    def err: Throwable
  }

  final case class IndexationError(err: Throwable)      extends MetadataIndexerError
  final case class AdminClientInitError(err: Throwable) extends MetadataIndexerError

  /**
   * Counts come only from the topic indexation result; consumer groups are indexed but not counted
   * here.
   */
  final case class Result(topicsCount: Int, partitionsCount: Int, configsCount: Int)

  /**
    * Step by step index a cluster metadata
    */
  def run(
      metadatas: MetadataRepository,
      indexRepository: IndexRepository,
      selfserve: SelfServeIndexerService,
      cluster: KafkaCluster
  ): ZIO[Scope with IndexerConnectionManager, MetadataIndexerError, Result] = {
    // Failures creating the client become AdminClientInitError, and the connection-duration aspect
    // times only this step.
    val mkAdmin = ZIO
      .serviceWithZIO[IndexerConnectionManager](_.mkAdminClient(cluster.id))
      .mapError(AdminClientInitError.apply) @@ initClusterConnectionDuration(cluster)

    val run = (
      for {
        adminClient <- mkAdmin
        solver      <- selfserve.getOwnershipSolver
        // Topics and consumer groups are indexed concurrently with the same admin client; a
        // failure in either becomes IndexationError.
        res <- (TopicsIndexation.index(cluster, adminClient) zipPar ConsumerGroupsIndexation.index(cluster, adminClient))
                 .mapError(IndexationError.apply)
                 .map { case (topics, groups) =>
                   enrichTopicMetadataWithOwnership(solver, cluster, topics) -> groups
                 }
      } yield res
    ) @@ clusterDuration(cluster)

    // The run's error is turned into an Either and timed, so a failed run is still recorded with
    // its duration before the error is raised again.
    val brokerIndexation =
      run.either.timed.tap { case (duration, either) =>
        either match {
          case Left(f) =>
            Clock.instant.flatMap { now =>
              indexRepository.save(
                IndexRepository.RunResult.Failure(
                  organizationId = cluster.organizationId,
                  clusterId = cluster.id,
                  cluster = cluster.clusterSlug,
                  kind = IndexKind.Brokers,
                  timestamp = now,
                  error = f.err.getMessage,
                  durationMillis = duration.toMillis
                )
              )
            }
          // On success, the run result is saved first, then every indexed list is turned into a
          // Set and written, so duplicates are collapsed.
          case Right(
                (
                  TopicsIndexation.Result(_, topics, partitions, configs),
                  ConsumerGroupsIndexation.Result(groups, groupsAssignments)
                )
              ) =>
            Clock.instant.flatMap { now =>
              indexRepository.save(
                IndexRepository.RunResult.Success(
                  organizationId = cluster.organizationId,
                  clusterId = cluster.id,
                  cluster = cluster.clusterSlug,
                  kind = IndexKind.Brokers,
                  timestamp = now,
                  durationMillis = duration.toMillis
                )
              )
            } *> metadatas.indexClusters(
              MetadataRepository.IndexationResult(
                organization = cluster.organizationId,
                clusterId = cluster.id,
                cluster = cluster.clusterSlug,
                topics = topics.toSet,
                topicPartitions = partitions.toSet,
                topicConfigs = configs.toSet,
                groups = groups.toSet,
                groupsAssignments = groupsAssignments.toSet
              )
            )
        }
      }

    // absolve raises a Left again as the original MetadataIndexerError; a Right yields counts
    // taken from the topic lists before they became Sets.
    brokerIndexation.map(_._2).absolve.map { case (result, _) =>
      Result(topicsCount = result.topics.size, partitionsCount = result.partitions.size, configsCount = result.configs.size)
    }

  }

  /**
   * Topics the solver cannot place, shown by None, are kept unchanged; others get both application
   * and application instance set.
   */
  private def enrichTopicMetadataWithOwnership(
      solver: SelfServeIndexerService.Solver,
      cluster: KafkaCluster,
      result: TopicsIndexation.Result
  ): TopicsIndexation.Result = {
    result.copy(topics = result.topics.map { topic =>
      solver.resolveOwnership(cluster.clusterSlug, topic.topic) match {
        case None                                     => topic
        case Some((application, applicationInstance)) => topic.withApplication(application).withApplicationInstance(applicationInstance)
      }
    })
  }
}
