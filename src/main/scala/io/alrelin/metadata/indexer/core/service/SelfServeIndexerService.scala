/*
 * Provides a ZIO service whose effect yields a solver mapping a cluster and topic to an optional
 * application and instance name pair, plus a layer whose solver never resolves one.
 */
package io.alrelin.metadata.indexer.core.service

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.{UIO, ULayer, ZIO, ZLayer}

trait SelfServeIndexerService {
  def getOwnershipSolver: UIO[SelfServeIndexerService.Solver]
}

object SelfServeIndexerService {

  type ApplicationInstanceName = String
  type ApplicationName = String

  trait Solver {
    def resolveOwnership(cluster: ClusterSlug, topic: TopicName): Option[(ApplicationName, ApplicationInstanceName)]
  }

  val noop: ULayer[SelfServeIndexerService] = ZLayer.succeed {
    new SelfServeIndexerService {
      // Solver has one abstract method, so this lambda implements it and answers None for every
      // cluster and topic.
      override def getOwnershipSolver: UIO[Solver] = ZIO.succeed { (_, _) =>
        None
      }
    }
  }
}
