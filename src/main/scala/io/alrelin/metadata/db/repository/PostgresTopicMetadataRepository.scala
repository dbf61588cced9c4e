/*
 * Keeps per-topic label maps in a Postgres table through doobie, in two jsonb columns: `labels`
 * and `cdk_labels`. Each upsert either inserts a row keyed by organization, cluster slug and
 * topic, or overwrites only its own column, and reports whether a row was written. Reads merge
 * both columns with jsonb `||`, so a `cdk_labels` value wins on a shared key. The companion layer
 * builds the repository from a governance metadata datasource.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import doobie.{Get, Put}
import doobie.implicits.toSqlInterpolator
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import doobie.postgres.implicits.UuidType
import doobie.util.fragments
import io.circe.Json
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.CommonTapirSchemaAndCirceCodec
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{RLayer, UIO}
import io.circe.syntax.EncoderOps
import CommonTapirSchemaAndCirceCodec.given

class PostgresTopicMetadataRepository(val database: Database) extends TopicMetadataRepository with DoobieUtils {

  /**
   * Label maps are stored as JSON via circe. A stored value that does not decode to a string map
   * makes the read fail with the decoder's message.
   */
  implicit val alrelinLabelsPut: Put[Map[LabelKey, String]] = Put[Json].contramap(_.asJson)
  implicit val labelsGet: Get[Map[LabelKey, String]]          = Get[Json].temap(_.as[Map[LabelKey, String]].left.map(_.message))

  override def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      topic: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean] =
    // The `WHERE` on the update skips rows whose labels are unchanged, so the count is 0 and the
    // result is false. A new row or a real change gives 1, so true. New rows get
    // replication_factor 0.
    run(
      sql"""
        INSERT INTO cdk_governance_metadata.topics (__organization_id, __cluster_id, cluster, topic, replication_factor, labels)
        VALUES ($organizationId, $clusterId, $clusterSlug, $topic, 0, $labels)
        ON CONFLICT (__organization_id, cluster, topic) DO UPDATE
        SET labels = EXCLUDED.labels
        WHERE topics.labels <> EXCLUDED.labels
      """.update.run
    ).map(_ > 0)

  override def upsertCdkLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      topic: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean] =
    // Same pattern as `upsertLabels`, but it only touches `cdk_labels`, so existing user labels
    // survive.
    run(
      sql"""
        INSERT INTO cdk_governance_metadata.topics (__organization_id, __cluster_id, cluster, topic, replication_factor, cdk_labels)
        VALUES ($organizationId, $clusterId, $clusterSlug, $topic, 0, $labels)
        ON CONFLICT (__organization_id, cluster, topic) DO UPDATE
        SET cdk_labels = EXCLUDED.cdk_labels
        WHERE topics.cdk_labels <> EXCLUDED.cdk_labels
      """.update.run
    ).map(_ > 0)

  // When returning the labels, we want to return both the labels and the cdk_labels
  override def getLabelsByTopic(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topic: TopicName
  ): UIO[Option[Map[LabelKey, String]]] =
    // `option` yields None when no row matches. Example: `labels` {team: a} and `cdk_labels`
    // {team: b} return {team: b}.
    run(
      sql"SELECT labels || cdk_labels FROM cdk_governance_metadata.topics WHERE __organization_id = $organizationId AND __cluster_id = $clusterId AND topic = $topic"
        .query[Map[LabelKey, String]]
        .option
    )

  override def getLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topics: NonEmptyList[TopicName]
  ): UIO[Map[TopicName, Map[LabelKey, String]]] = {
    // Builds `topic IN (...)`. The NonEmptyList guarantees the list is never empty.
    val in: doobie.Fragment = fragments.in(fr"topic", topics)
    // Topics with no stored row are simply absent from the returned map.
    run(
      sql"SELECT topic, labels || cdk_labels FROM cdk_governance_metadata.topics WHERE __organization_id = $organizationId AND __cluster_id = $clusterId AND $in"
        .query[(TopicName, Map[LabelKey, String])]
        .to[List]
        .map(_.toMap)
    )
  }

}

object PostgresTopicMetadataRepository {
  val layer: RLayer[GovernanceMetadataDataSource, TopicMetadataRepository] =
    // Obtains the datasource from GovernanceMetadataDataSource and wraps it as the repository.
    DoobieUtils.buildLayer[TopicMetadataRepository](_.datasource, new PostgresTopicMetadataRepository(_))
}
