/*
 * Builds rows for one randomly identified organization and cluster, and runs raw SQL for tests.
 * Each TestCluster helper fills the org, cluster id and slug columns from the instance, so all
 * rows of a test share those keys. result packs the rows into a
 * MetadataRepository.IndexationResult ready for indexClusters. exec runs a doobie query in its own
 * transaction on the governance metadata data source.
 */
package io.alrelin.metadata.db

import doobie.ConnectionIO
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.models.*
import io.alrelin.metadata.db.repository.MetadataRepository.IndexationResult
import io.github.gaelrenoux.tranzactio.doobie.{Database, tzio}
import zio.{URIO, ZIO}

import java.time.Instant
import java.util.UUID

/** Rows of one fresh organization and cluster, so that tests never see each other's rows. */
final case class TestCluster(org: OrganizationId, id: ClusterId, slug: ClusterSlug) {
  def topic(t: String, rf: Int = 1) = Topics(org, id, slug, TopicName(t), rf)
  /**
   * at is in seconds since the epoch and becomes the partition's sample time. It defaults to 0,
   * and the start offset is 0.
   */
  def part(t: String, p: Int, end: Long, at: Long = 0, size: Option[Long] = None) =
    TopicPartitions.make(org, id, slug, TopicName(t), p, 0, end, end, size, Some(Instant.ofEpochSecond(at)))
  def conf(t: String, key: String, value: String) = TopicConfigs.make(org, id, slug, TopicName(t), key, value, "DEFAULT_CONFIG")
  def group(g: String, state: String)             = ConsumerGroups(org, id, slug, g, state, Some(1))
  def assign(g: String, t: String, p: Int, member: Option[String], offset: Long, lag: Long) =
    // A member m also sets client id "client-m", and None leaves both empty. Offset and lag are
    // always stored as present.
    UpdateConsumerGroupsAssignments(org, id, slug, g, t, p, member, member.map("client-" + _), None, Some("host"), Some(offset), Some(lag))
  def result(topics: Set[Topics], parts: Set[TopicPartitions] = Set.empty, confs: Set[TopicConfigs] = Set.empty,
      groups: Set[ConsumerGroups] = Set.empty, assigns: Set[UpdateConsumerGroupsAssignments] = Set.empty) =
    IndexationResult(org, id, slug, topics, parts, confs, groups, assigns)
}

object TestCluster {
  /**
   * The slug also holds a random UUID, because some queries select by slug instead of id.
   */
  def fresh = TestCluster(OrganizationId(UUID.randomUUID()), ClusterId(UUID.randomUUID()), ClusterSlug(s"c-${UUID.randomUUID()}"))

  /** Plain SQL, for rows no repository writes or columns none reads. */
  def exec[A](query: ConnectionIO[A]): URIO[GovernanceMetadataDataSource, A] =
    // orDie turns connection and SQL errors into defects, so a broken setup fails the test at
    // once.
    ZIO.serviceWithZIO[GovernanceMetadataDataSource](ds => Database.fromDatasource(ds.datasource).transactionOrDie(tzio(query)).orDie)
}
