/*
 * Declares an effectful store for indexing runs, keyed by cluster and index kind, which records
 * each run as a success or a failure and answers queries about last index times and indexed
 * clusters.
 */
package io.alrelin.metadata.db.repository

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.metadata.db.models.IndexKind
import zio.UIO

import java.time.Instant

trait IndexRepository {
  /**
   * Returns None when no time is known for that cluster and kind; UIO has error type Nothing, so
   * failures are not typed.
   */
  def getLastIndexedTime(clusterId: ClusterId, kind: IndexKind): UIO[Option[Instant]]
  def getIndexedClusters(organizationId: OrganizationId, kind: IndexKind): UIO[List[ClusterId]]
  def getAllIndexedClusters: UIO[List[ClusterId]]
  def removeClusters(clusters: List[ClusterId]): UIO[Unit]
  def save(run: IndexRepository.RunResult): UIO[Unit]
}

object IndexRepository {

  /**
   * Being sealed, matches over Success and Failure are checked for exhaustiveness.
   */
  sealed trait RunResult

  object RunResult {

    final case class Success(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        cluster: ClusterSlug,
        kind: IndexKind,
        timestamp: Instant,
        durationMillis: Long
    ) extends RunResult
    final case class Failure(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        cluster: ClusterSlug,
        kind: IndexKind,
        timestamp: Instant,
        error: String,
        durationMillis: Long
    ) extends RunResult
  }

}
