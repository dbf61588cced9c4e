/*
 * Records and reads index-run bookkeeping in PostgreSQL through doobie, with each query wrapped by
 * the inherited run helper into a UIO effect. Saving a run first upserts the cluster row keyed by
 * organization and cluster slug, then upserts a single index_runs row per organization, slug and
 * kind, so later runs overwrite earlier ones instead of adding rows. Reads return that row's
 * timestamp, or list cluster ids by organization and kind, or across all rows. The companion
 * builds the repository as a ZIO layer from the governance metadata data source.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import doobie.Fragments
import doobie.implicits._
import doobie.postgres.implicits._
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.metadata.db.models.IndexKind
import io.alrelin.metadata.db.repository.IndexRepository.RunResult
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{RLayer, UIO, ZIO}

import java.time.Instant

class PostgresIndexRepository(val database: Database) extends IndexRepository with DoobieUtils {

  /**
   * Yields None when no run is recorded for this cluster and kind; the timestamp is that of the
   * latest attempt, whether it succeeded or failed, because both save paths overwrite it.
   */
  override def getLastIndexedTime(cluster: ClusterId, kind: IndexKind): zio.UIO[Option[Instant]] =
    run {
      sql"""SELECT timestamp FROM cdk_governance_metadata.index_runs WHERE __cluster_id = ${cluster} AND kind = ${kind}"""
        .query[Instant]
        .option
    }

  override def getIndexedClusters(organizationId: OrganizationId, kind: IndexKind): UIO[List[ClusterId]] =
    run {
      sql"""SELECT __cluster_id FROM cdk_governance_metadata.index_runs WHERE __organization_id = ${organizationId} AND kind = ${kind}"""
        .query[ClusterId]
        .to[List]
    }

  /**
   * An empty list returns at once, since Fragments.in needs a NonEmptyList to build the IN clause.
   * Rows are deleted from the clusters table only, not from index_runs.
   */
  override def removeClusters(clusters: List[ClusterId]): UIO[Unit] =
    NonEmptyList.fromList(clusters) match {
      case None             => ZIO.unit
      case Some(clusterIds) =>
        run {
          (sql"delete from cdk_governance_metadata.clusters WHERE " ++ Fragments.in(fr"__cluster_id", clusterIds)).update.run
        }.unit
    }

  override def getAllIndexedClusters: UIO[List[ClusterId]] =
    run {
      sql"SELECT __cluster_id FROM cdk_governance_metadata.index_runs"
        .query[ClusterId]
        .to[List]
    }

  /**
   * The cluster row is written before the run row because *> sequences the two effects. A success
   * passes its timestamp twice, as both the last success time and the attempt time.
   */
  override def save(run: RunResult): UIO[Unit] =
    run match {
      case RunResult.Success(organizationId, clusterId, cluster, kind, timestamp, duration)         =>
        saveCluster(organizationId, clusterId, cluster) *> saveSuccess(
          organizationId,
          clusterId,
          cluster,
          kind,
          timestamp,
          timestamp,
          duration
        )
      case RunResult.Failure(organizationId, clusterId, cluster, kind, timestamp, error, duration) =>
        saveCluster(organizationId, clusterId, cluster) *> saveFailure(
          organizationId,
          clusterId,
          cluster,
          kind,
          error,
          timestamp,
          duration
        )
    }

  /**
   * On conflict last_success_at is refreshed here, while saveFailure leaves it alone. Example: a
   * success at T1 then a failure at T2 leaves timestamp T2, success false and last_success_at T1.
   */
  private def saveSuccess(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      kind: IndexKind,
      lastSuccessAt: Instant,
      timestamp: Instant,
      durationMillis: Long
  ): UIO[Unit] =
    run {
      sql"""INSERT INTO cdk_governance_metadata.index_runs (
              __organization_id,
              __cluster_id,
              cluster,
              last_success_at,
              success,
              kind,
              timestamp,
              duration_millis) VALUES (
                $organizationId,
                $clusterId,
                $cluster,
                $lastSuccessAt,
                true,
                $kind,
                $timestamp,
                $durationMillis
              ) ON CONFLICT (__organization_id, cluster, kind) DO UPDATE SET __cluster_id = $clusterId, success = true, error_message = null, timestamp = $timestamp, duration_millis = $durationMillis, last_success_at = $lastSuccessAt""".update.run
    }.unit

  /**
   * The WHERE clause limits the conflict update to a changed cluster id, so saving the same id
   * again updates no row.
   */
  private def saveCluster(organizationId: OrganizationId, clusterId: ClusterId, cluster: ClusterSlug) =
    run {
      sql"""INSERT INTO cdk_governance_metadata.clusters (__organization_id, __cluster_id, cluster)
            VALUES ($organizationId, $clusterId, $cluster)
            ON CONFLICT (__organization_id, cluster) DO UPDATE
              SET __cluster_id = EXCLUDED.__cluster_id 
            WHERE 
              clusters.__cluster_id <> EXCLUDED.__cluster_id""".update.run
    }.unit

  /**
   * last_success_at is not written, so on conflict it keeps the value from the previous success.
   */
  private def saveFailure(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      kind: IndexKind,
      errorMessage: String,
      timestamp: Instant,
      durationMillis: Long
  ): UIO[Unit] =
    run {
      sql"""INSERT INTO cdk_governance_metadata.index_runs (
       __organization_id,
       __cluster_id,
       cluster,
       success,
       kind,
       error_message,
       timestamp,
       duration_millis) VALUES (
         $organizationId,
         $clusterId,
         $cluster,
         false,
         $kind,
         $errorMessage,
         $timestamp,
         $durationMillis
       ) ON CONFLICT (__organization_id, cluster, kind) DO UPDATE SET __cluster_id = $clusterId, success = false, error_message = $errorMessage, timestamp = $timestamp, duration_millis = $durationMillis""".update.run
    }.unit
}

object PostgresIndexRepository {

  /**
   * Builds the repository on the data source's datasource through DoobieUtils.buildLayer.
   */
  val layer: RLayer[GovernanceMetadataDataSource, IndexRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresIndexRepository(_))

}
