/*
 * Declares the storage contract for Kafka Connect metadata, scoped by organization and cluster.
 * Indexed connectors, configs and tasks go in as one IndexationResult and come back out per
 * cluster. For filtered listings, listConnectorNameByCluster returns the same (KafkaConnectId,
 * String) pairs that getFilteredConnectors takes as names, so the two calls can be chained. Every
 * operation returns UIO, so no failure shows in the types.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.metadata.db.models.{
  ConnectorConfigs,
  ConnectorInfo,
  ConnectorTasks,
  Connectors,
  IndexedConnectStats
}
import zio.UIO
import zio.prelude.NonEmptySet

trait ConnectMetadataRepository {
  /**
   * The argument carries sets of connectors, configs and tasks together with the organization,
   * cluster id and slug they belong to.
   */
  def indexConnects(index: ConnectMetadataRepository.IndexationResult): UIO[Unit]

  def getConnectors(cluster: ClusterId): UIO[List[Connectors]]

  def getConnectorConfigs(cluster: ClusterId): UIO[List[ConnectorConfigs]]

  def getConnectorTasks(cluster: ClusterId): UIO[List[ConnectorTasks]]

  /**
   * The resulting pairs have the type that getFilteredConnectors expects for its names parameter.
   */
  def listConnectorNameByCluster(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      filters: Set[ConnectMetadataRepository.ConnectorFilterDb],
      desc: Boolean
  ): UIO[List[(KafkaConnectId, String)]]

  def getFilteredConnectors(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      names: List[(KafkaConnectId, String)],
      sort: ConnectMetadataRepository.ConnectorSortDb,
      desc: Boolean
  ): UIO[List[ConnectorInfo]]

  def stats(): UIO[List[IndexedConnectStats]]

  /**
   * Writes accept only UserDefinedLabelKey keys, while the read methods return the wider LabelKey.
   */
  def upsertLabels(
      organizationId: OrganizationId,
      cluster: ClusterId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connector: ConnectorName,
      labels: Map[UserDefinedLabelKey, String]
  ): UIO[Boolean]

  /**
   * Option separates a connector with no label entry from one with an empty label map.
   */
  def getLabelsByConnector(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connector: ConnectorName
  ): UIO[Option[Map[LabelKey, String]]]

  /**
   * NonEmptyList makes at least one connector name a precondition of the lookup.
   */
  def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connectors: NonEmptyList[ConnectorName]
  ): UIO[Map[ConnectorName, Map[LabelKey, String]]]

}

object ConnectMetadataRepository {
  /**
   * Sealed, so a match over these seven sort keys can be checked for exhaustiveness.
   */
  sealed trait ConnectorSortDb
  object ConnectorSortDb {
    case object ByName    extends ConnectorSortDb
    case object ByState   extends ConnectorSortDb
    case object ByCluster extends ConnectorSortDb
    case object ByType    extends ConnectorSortDb
    case object ByClass   extends ConnectorSortDb
    case object ByTopics  extends ConnectorSortDb
    case object ByTasks   extends ConnectorSortDb
  }

  sealed trait ConnectorFilterDb
  object ConnectorFilterDb {
    /**
     * Unlike the oneOf filters, this matches on a substring.
     */
    final case class OnInstanceName(contains: String)            extends ConnectorFilterDb
    /**
     * NonEmptySet rules out an empty oneOf set, which could match nothing.
     */
    final case class OnState(oneOf: NonEmptySet[String])         extends ConnectorFilterDb
    final case class OnClass(oneOf: NonEmptySet[String])         extends ConnectorFilterDb
    /**
     * Takes a single type value rather than a set.
     */
    final case class OnType(one: String)                         extends ConnectorFilterDb
    final case class OnConnectCluster(oneOf: NonEmptySet[String]) extends ConnectorFilterDb
  }

  // Results

  final case class IndexationResult(
      organization: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      connectors: Set[Connectors],
      connectorConfigs: Set[ConnectorConfigs],
      connectorTasks: Set[ConnectorTasks]
  )
}
