/*
 * Indexes the Kafka Connect clusters linked to one Kafka cluster. It builds a client for each
 * connect cluster through IndexerConnectionManager, then indexes the clusters one after another
 * and gathers their connectors, tasks and configs. The whole pass is timed and saved as a run
 * result in IndexRepository. On success, the gathered metadata is then stored through
 * ConnectMetadataRepository.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId}
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient
import io.alrelin.metadata.db.models.{ConnectorConfigs, ConnectorTasks, Connectors, IndexKind}
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.IndexationResult
import io.alrelin.metadata.db.repository.IndexRepository.RunResult
import io.alrelin.metadata.db.repository.{ConnectMetadataRepository, IndexRepository}
import zio._

object KafkaConnectIndexer:

  final case class IndexationError(err: Throwable)

  final case class Result(clientCount: Int, connectorsCount: Int, connectorTasksCount: Int)

  private def indexConnectCluster(
      cluster: KafkaCluster,
      connect: KafkaConnectWithId,
      client: KafkaConnectClient
  ): Task[ConnectorsIndexations.Result] =
    // The error is logged with both slugs and replaced by an empty result, so one failing connect
    // cluster does not stop the fold over the others.
    ConnectorsIndexations.index(cluster, connect, client).catchAll { error =>
      ZIO
        .logError(s"Error while indexing connect cluster ${connect.slug} linked to kafka cluster ${cluster.clusterSlug} : ${error.getMessage}")
        .as(ConnectorsIndexations.Result.empty)
    }

  def run(
      connectRepository: ConnectMetadataRepository,
      indexRepository: IndexRepository,
      cluster: KafkaCluster
  ): ZIO[Scope & IndexerConnectionManager, IndexationError, Result] =
    val mkKafkaConnectClient =
      // A failure to build the clients is wrapped in IndexationError, and no run result is saved
      // for it.
      ZIO.serviceWithZIO[IndexerConnectionManager](_.mkKafkaConnectClient(cluster.id)).mapError(e => IndexationError(e))

    // Indexes every connect cluster, records the run outcome and stores the indexed connects on success
    def connectClusterIndexation(clients: List[(KafkaConnectWithId, KafkaConnectClient)]) =
      ZIO
        .foldLeft(clients)(
          (List.empty[Connectors], List.empty[ConnectorTasks], List.empty[ConnectorConfigs])
        ) { case ((connectors, tasks, configs), (connect, client)) =>
          // Each cluster's lists are prepended to the accumulators, so their order is reversed;
          // this is harmless because they become sets before storage.
          indexConnectCluster(cluster, connect, client).map { case ConnectorsIndexations.Result(c, task, conf) =>
            (c ++ connectors, task ++ tasks, conf ++ configs)
          }
        }
        .mapError(e => IndexationError(e))
        .either
        .timed
        .tap {
          // The failure record holds the error message and the elapsed milliseconds; absolve then
          // raises the same error to the caller.
          case (duration, Left(f)) =>
            Clock.instant.flatMap(now =>
              indexRepository.save(
                RunResult.Failure(
                  cluster.organizationId,
                  cluster.id,
                  cluster.clusterSlug,
                  IndexKind.Connects,
                  now,
                  f.err.getMessage,
                  duration.toMillis
                )
              )
            )
          // The success run is saved before the connects are stored.
          case (duration, Right((connectors, tasks, configs))) =>
            Clock.instant
              .flatMap(now =>
                indexRepository.save(
                  RunResult.Success(cluster.organizationId, cluster.id, cluster.clusterSlug, IndexKind.Connects, now, duration.toMillis)
                )
              )
              *> connectRepository.indexConnects(
                IndexationResult(cluster.organizationId, cluster.id, cluster.clusterSlug, connectors.toSet, configs.toSet, tasks.toSet)
              )
        }
        .map(_._2)
        .absolve

    for
      clients <- mkKafkaConnectClient
      // Counts come from list sizes rather than sets, so a duplicate connector or task is counted
      // twice.
      result  <- connectClusterIndexation(clients.toList)
    yield Result(clients.size, result._1.size, result._2.size)
end KafkaConnectIndexer
