/*
 * Keeps a single Prometheus report in one Postgres row whose id is fixed at 0. `get` reads that
 * row, and `update` serialises a `CollectorRegistry` through `PrometheusReport.fromRegistry` and
 * upserts it. Both methods pass their query to `run` from `DoobieUtils`.
 */
package io.alrelin.metadata.db.repository

import doobie.implicits.toSqlInterpolator
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.metadata.db.repository.PrometheusMetricRepository.PrometheusReport
import io.github.gaelrenoux.tranzactio.doobie.Database
import io.prometheus.client.CollectorRegistry
import zio.interop.catz._
import zio.{RLayer, UIO}

class PostgresPrometheusMetricRepository(val database: Database) extends PrometheusMetricRepository with DoobieUtils {
  /**
   * Yields None until the first `update` has written row 0.
   */
  override def get: UIO[Option[PrometheusReport]] =
    run(
      sql"""
    SELECT prometheus_report FROM cdk_governance_metadata.prometheus_reports WHERE id=0
  """
        .query[PrometheusReport]
        .option
    )
  /**
   * The upsert makes the first call insert and every later call overwrite row 0. `content` is
   * bound twice, once for each branch.
   */
  override def update(registry: CollectorRegistry): UIO[Unit] =
    for {
      content <- PrometheusReport.fromRegistry(registry)
      _ <- run(
        sql"""
      INSERT INTO cdk_governance_metadata.prometheus_reports (id, prometheus_report) VALUES (0, $content)
      ON CONFLICT (id) DO UPDATE SET prometheus_report = $content
    """.update.run
      )
    } yield ()
}

object PostgresPrometheusMetricRepository {
  /**
   * Takes the datasource from `GovernanceMetadataDataSource`.
   */
  val layer: RLayer[GovernanceMetadataDataSource, PrometheusMetricRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresPrometheusMetricRepository(_))
}
