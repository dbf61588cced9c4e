/*
 * Loads Kafka clusters, with their Kafka Connects and schema registry, from the console's
 * PostgreSQL tables, and builds one cluster's client connection settings. Every public method goes
 * through select, which reads the matching cluster rows and then their Kafka Connects in one
 * transaction. single narrows that to one id and fails with NotFound when nothing matches.
 * getConnectionParams joins a cluster with its organization's certificates and the cluster's own
 * properties.
 */
package io.alrelin.admin.service

import doobie.Fragments
import doobie.implicits.*
import doobie.postgres.implicits.*
import doobie.postgres.circe.jsonb.implicits.*
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.model.KafkaConnectionParams
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.circe.Json
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{RLayer, Task, ZIO}

/** The Kafka clusters the console knows, with their Kafka Connects and schema registry. */
trait KafkaClusterService {
  def listClusters(filter: ListClustersFilter): Task[List[KafkaCluster]]
  def get(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaCluster]
  def getById(clusterId: ClusterId): Task[KafkaCluster]
  def getConnectionParams(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaConnectionParams]
}

object KafkaClusterService {
  final case class NotFound(clusterId: ClusterId) extends Exception(s"Kafka cluster $clusterId not found")

  val live: RLayer[GovernanceMetadataDataSource, KafkaClusterService] =
    DoobieUtils.buildLayer(_.datasource, new KafkaClusterServiceLive(_))
}

class KafkaClusterServiceLive(val database: Database) extends KafkaClusterService with DoobieUtils {
  import KafkaClusterService.NotFound

  /**
   * Shares this service's Database, so certificates come from the same data source.
   */
  private val certificates = new CertificateServiceLive(database)

  /**
   * Follows the column order of the SELECT in select, because each row is read into this tuple by
   * position.
   */
  private type Row = (ClusterId, OrganizationId, ClusterSlug, BootstrapServers, Option[KafkaClusterProperties], Boolean, Boolean, Option[Json], Option[String])

  /**
   * Filters are joined with AND, and with none no WHERE clause is added, so every cluster is read.
   * Rows come back sorted by slug.
   */
  private def select(filters: doobie.Fragment*): Task[List[KafkaCluster]] = run(for {
    rows <- (fr"""SELECT id, organization_id, slug, bootstrap_servers, properties, ignore_untrusted_certificate,
                     confluent_placement_constraint, monitoring, schema_registry_url
                   FROM cdk_console.clusters""" ++ Fragments.whereAndOpt(filters.toList) ++ fr"ORDER BY slug").query[Row].to[List]
    // The ids go in as a UUID array for ANY. With no rows, the array is empty and the second query
    // matches no connect.
    ids       = rows.map(row => row._1: java.util.UUID).toArray
    connects <- sql"SELECT cluster_id, id, slug, url FROM cdk_console.kafka_connects WHERE cluster_id = ANY($ids) ORDER BY slug"
                  .query[(ClusterId, KafkaConnectId, KafkaConnectSlug, String)].to[List]
  } yield rows.map { case (id, org, slug, servers, properties, ignoreUntrusted, placement, monitoring, registry) =>
    // The backquoted `id` keeps only this row's connects, in slug order. A null monitoring column
    // gives Left with a fixed message, and JSON that fails to decode gives Left with circe's
    // message. A registry URL becomes a ConfluentLike registry.
    KafkaCluster(
      id,
      org,
      slug,
      servers,
      properties,
      ignoreUntrusted,
      placement,
      monitoring.toRight("no monitoring settings").flatMap(_.as[KafkaClusterMonitoring].left.map(_.message)),
      connects.collect { case (`id`, connectId, connectSlug, url) => KafkaConnectWithId(connectId, connectSlug, url) },
      registry.map(url => ClusterSchemaRegistry(SchemaRegistry.ConfluentLike(url)))
    )
  })

  private def single(clusterId: ClusterId, filters: doobie.Fragment*): Task[KafkaCluster] =
    // Adds an id condition to the caller's filters and keeps the first row. An empty result fails
    // with NotFound.
    select(filters :+ fr"id = $clusterId"*).flatMap(clusters => ZIO.fromOption(clusters.headOption).orElseFail(NotFound(clusterId)))

  override def listClusters(filter: ListClustersFilter): Task[List[KafkaCluster]] =
    // Each Some becomes one condition, and with both None every cluster is listed.
    select(filter.organizationId.map(id => fr"organization_id = $id").toList ++ filter.clusterSlug.map(s => fr"slug = $s")*)

  override def get(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaCluster] =
    // A cluster of another organization matches nothing here, so it also fails with NotFound.
    single(clusterId, fr"organization_id = $organizationId")

  override def getById(clusterId: ClusterId): Task[KafkaCluster] = single(clusterId)

  /**
   * zip runs get first, and if it fails the certificates are never read. Brokers are split on
   * commas, so "a:9092,b:9092" gives List("a:9092", "b:9092").
   */
  override def getConnectionParams(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaConnectionParams] =
    // The cluster's own properties win over the certificate properties, as for its consumers.
    get(clusterId, organizationId).zip(certificates.list(organizationId)).map((cluster, certs) =>
      KafkaConnectionParams(
        cluster.bootstrapServers.value.split(",").toList,
        KafkaConnectionService.buildPropertiesForCertificate(cluster, certs) ++
          cluster.properties.map(KafkaClusterProperties.propertiesMap).getOrElse(Map.empty)
      )
    )
}
