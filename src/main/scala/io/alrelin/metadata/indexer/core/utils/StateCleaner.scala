/*
 * Prunes per-cluster data, both an in-memory map and the repository's indexed clusters, down to a
 * given set of cluster ids.
 */
package io.alrelin.metadata.indexer.core.utils

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.repository.IndexRepository
import zio.{ Ref, UIO }

object StateCleaner {
  def cleanState[S](state: Ref[Map[ClusterId, S]], clusters: Set[ClusterId]): UIO[Unit] =
    for {
      currentState <- state.get
      _ <- state.set(currentState.view.filterKeys(clusters.contains).toMap)
    } yield ()

  def cleanDatabase(repository: IndexRepository, clusters: Set[ClusterId]): UIO[Unit] =
    for {
      ids <- repository.getAllIndexedClusters
      // Removes every stored cluster id absent from clusters; an empty set removes all of them.
      _ <- repository.removeClusters(ids.filterNot(clusters.contains))
    } yield ()
}
