/*
 * Stores and reads Kafka Connect metadata for a cluster in three Postgres tables (connectors,
 * connector configs and connector tasks), and returns each operation as a UIO by passing Doobie
 * programs through run. Indexing reads the rows stored for a cluster and diffs them against a
 * freshly indexed result by natural key. It then upserts what changed and deletes keys that
 * vanished, one table after another. Listing takes two steps: listConnectorNameByCluster picks the
 * matching connector keys, and getFilteredConnectors loads sorted details for those keys by
 * joining per-connector aggregates of configs and tasks. Labels live in a JSON column of the
 * connectors row, written and read through the given Put and Get codecs.
 */
package io.alrelin.metadata.db.repository

import cats.data.{NonEmptyList => Nel}
import doobie.implicits._
import doobie.postgres.implicits._
import doobie.postgres.circe.jsonb.implicits._
import doobie.util.fragment.Fragment
import doobie.Fragments
import doobie.Get
import doobie.Put
import doobie.Update
import io.circe.syntax._
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.catalog.UserDefinedLabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.CommonTapirSchemaAndCirceCodec.given
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.buildLayer
import io.alrelin.db.DoobieUtils.CustomFragments.in
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.metadata.db.models.ConnectorConfigs
import io.alrelin.metadata.db.models.ConnectorInfo
import io.alrelin.metadata.db.models.ConnectorTasks
import io.alrelin.metadata.db.models.Connectors
import io.alrelin.metadata.db.models.IndexedConnectStats
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.ConnectorSortDb
import io.github.gaelrenoux.tranzactio.doobie.Database
import io.github.gaelrenoux.tranzactio.doobie.TranzactIO
import io.github.gaelrenoux.tranzactio.doobie.tzio
import zio.RLayer
import zio.UIO
import zio.ZIO

import scala.collection.immutable.TreeSet

/**
 * Postgres implementation of ConnectMetadataRepository; every public method builds a TranzactIO
 * program and hands it to run, so callers only ever see UIO values.
 */
class PostgresConnectMetadataRepository(val database: Database)
    extends ConnectMetadataRepository
    with DoobieUtils {

  /**
   * Writes a label map as circe JSON, which the jsonb implicits then bind as a jsonb parameter;
   * upsertLabels relies on this instance.
   */
  given Put[Map[UserDefinedLabelKey, String]] =
    Put[io.circe.Json].contramap(_.asJson)

  /**
   * Reads the jsonb labels column back into a map; a JSON value that does not decode makes the row
   * fail with the decoder's message instead of yielding a partial map.
   */
  given Get[Map[LabelKey, String]] =
    Get[io.circe.Json].temap(_.as[Map[LabelKey, String]].left.map(_.message))

  /**
   * Selects rows by the internal __cluster_id only; the column order must match the field order of
   * Connectors for the query to decode.
   */
  private def getConnectorsRequest(cluster: ClusterId): TranzactIO[List[Connectors]] = tzio {
    sql"""select 
    __organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, type, state 
    from cdk_governance_metadata.connectors where __cluster_id = ${cluster}""".query[Connectors].to[List]
  }

  override def getConnectors(cluster: ClusterId): UIO[List[Connectors]] = run(getConnectorsRequest(cluster))

  /**
   * Reconciles stored metadata with a new indexation, table by table: read the stored rows by
   * clusterId, split them with DiffSet.diff by a natural key, upsert one side and delete the key
   * tuples of the other. The key functions match the conflict targets of the upserts and the where
   * clauses of the deletes, e.g. (connectClusterId, name, key) for configs.
   */
  override def indexConnects(index: ConnectMetadataRepository.IndexationResult): UIO[Unit] =
    run(for {
      connectors                                           <- getConnectors(index.clusterId)
      (connectorsToUpsert, connectorsToDelete)              = DiffSet.diff(connectors.toSet, index.connectors)(c => c.connectClusterId -> c.name)
      _                                                    <- upsertConnectors(connectorsToUpsert.toList)
      // Deletes match on the organization and cluster slug carried by the index, not on the
      // __cluster_id used to read, so the delete tuples hold only the remaining key columns.
      _                                                    <- deleteConnectors(index.organization, index.cluster, connectorsToDelete.toList)
      connectorConfigs                                     <- getConnectorConfigs(index.clusterId)
      (connectorConfigsToUpsert, connectorConfigsToDelete)  = DiffSet.diff(connectorConfigs.toSet, index.connectorConfigs)(c => (c.connectClusterId, c.name, c.key))
      _                                                    <- upsertConnectorConfigs(connectorConfigsToUpsert.toList)
      _                                                    <- deleteConnectorConfigs(index.organization, index.cluster, connectorConfigsToDelete.toList)
      connectorTasks                                       <- getConnectorTasks(index.clusterId)
      (connectorTasksToUpsert, connectorTasksToDelete)      = DiffSet.diff(connectorTasks.toSet, index.connectorTasks)(c => (c.connectClusterId, c.name, c.taskId))
      _                                                    <- upsertConnectorTasks(connectorTasksToUpsert.toList)
      _                                                    <- deleteConnectorTasks(index.organization, index.cluster, connectorTasksToDelete.toList)
    } yield ())

  /**
   * Same read as getConnectorsRequest for the configs table; one row per config key and value.
   */
  private def getConnectorConfigsRequest(cluster: ClusterId): TranzactIO[List[ConnectorConfigs]] = tzio {
    sql"""select
    __organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, key, value
    from cdk_governance_metadata.connector_configs where __cluster_id = ${cluster}
    """.query[ConnectorConfigs].to[List]
  }
  override def getConnectorConfigs(cluster: ClusterId): UIO[List[ConnectorConfigs]] = run(getConnectorConfigsRequest(cluster))

  /**
   * Same read for the tasks table; one row per task_id, with its state and error.
   */
  private def getConnectorTasksRequest(cluster: ClusterId): TranzactIO[List[ConnectorTasks]] = tzio {
    sql"""select
    __organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, task_id, state, error
    from cdk_governance_metadata.connector_tasks where __cluster_id = ${cluster}
    """.query[ConnectorTasks].to[List]
  }
  override def getConnectorTasks(cluster: ClusterId): UIO[List[ConnectorTasks]] = run(getConnectorTasksRequest(cluster))

  /**
   * Batch upsert keyed on organization, cluster slug, connect cluster id and name; on conflict it
   * refreshes only __cluster_id, type and state, so labels and the slug columns stay untouched,
   * and upsertLabels can therefore coexist with indexing.
   */
  private def upsertConnectors(connectors: List[Connectors]): TranzactIO[Int] =
    tzio {
      // Placeholders are filled positionally from the Connectors fields, so the column list must
      // follow the case class field order.
      val sql =
        "insert into \n    cdk_governance_metadata.connectors (__organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, type, state)\n    values (?, ?, ?, ?, ?, ?, ?, ?)\n    on conflict (__organization_id, cluster, connect_cluster_id, name) do update set\n    __cluster_id = excluded.__cluster_id,\n    type = excluded.type,\n    state = excluded.state\n    "
      Update[Connectors](sql).updateMany(connectors)
    }

  /**
   * Conflict key adds the config key; only __cluster_id and value are refreshed on an existing
   * row.
   */
  private def upsertConnectorConfigs(connectorConfigs: List[ConnectorConfigs]): TranzactIO[Int] =
    tzio {
      val sql =
        "insert into \n    cdk_governance_metadata.connector_configs (__organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, key, value)\n    values (?, ?, ?, ?, ?, ?, ?, ?)\n    on conflict (__organization_id, cluster, connect_cluster_id, name, key) do update set\n    __cluster_id = excluded.__cluster_id,\n    value = excluded.value\n    "
      Update[ConnectorConfigs](sql).updateMany(connectorConfigs)
    }

  /**
   * Conflict key adds task_id; state and error are replaced, so a task that recovered drops its
   * old error.
   */
  private def upsertConnectorTasks(connectorTasks: List[ConnectorTasks]): TranzactIO[Int] =
    tzio {
      val sql =
        "insert into \n    cdk_governance_metadata.connector_tasks (__organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, task_id, state, error)\n    values (?, ?, ?, ?, ?, ?, ?, ?, ?)\n    on conflict (__organization_id, cluster, connect_cluster_id, name, task_id) do update set\n    __cluster_id = excluded.__cluster_id,\n    state = excluded.state,\n    error = excluded.error\n    "
      Update[ConnectorTasks](sql).updateMany(connectorTasks)
    }

  /**
   * Removes connectors by full key; the organization and slug are repeated into every tuple so one
   * prepared statement serves the whole batch.
   */
  private def deleteConnectors(orgId: OrganizationId, techId: ClusterSlug, connectors: List[(KafkaConnectId, String)]): TranzactIO[Int] =
    tzio {
      val sql =
        s"""delete from cdk_governance_metadata.connectors where __organization_id = ? and cluster = ? and connect_cluster_id = ? and name = ?"""
      Update[(OrganizationId, ClusterSlug, KafkaConnectId, String)](sql)
        .updateMany(connectors.map(c => (orgId, techId, c._1, c._2)))
    }

  /**
   * Same batch delete for configs; each tuple is (connect cluster id, connector name, config key).
   */
  private def deleteConnectorConfigs(
      orgId: OrganizationId,
      techId: ClusterSlug,
      connectors: List[(KafkaConnectId, String, String)]
  ): TranzactIO[Int] =
    tzio {
      val sql =
        s"""delete from cdk_governance_metadata.connector_configs where __organization_id = ? and cluster = ? and connect_cluster_id = ? and name = ? and key = ?"""
      Update[(OrganizationId, ClusterSlug, KafkaConnectId, String, String)](sql)
        .updateMany(connectors.map(c => (orgId, techId, c._1, c._2, c._3)))
    }

  /**
   * Same batch delete for tasks; each tuple is (connect cluster id, connector name, task id).
   */
  private def deleteConnectorTasks(
      orgId: OrganizationId,
      techId: ClusterSlug,
      connectors: List[(KafkaConnectId, String, Int)]
  ): TranzactIO[Int] =
    tzio {
      val sql =
        s"""delete from cdk_governance_metadata.connector_tasks where __organization_id = ? and cluster = ? and connect_cluster_id = ? and name = ? and task_id = ?"""
      Update[(OrganizationId, ClusterSlug, KafkaConnectId, String, Int)](sql)
        .updateMany(connectors.map(c => (orgId, techId, c._1, c._2, c._3)))
    }

  /**
   * Turns one filter into a SQL predicate; the predicates refer to the connectors table and to the
   * configs subquery alias, so they only fit queries that define both.
   */
  private def connectorFilterToFragment(filter: ConnectMetadataRepository.ConnectorFilterDb): Fragment =
    filter match {
      case ConnectMetadataRepository.ConnectorFilterDb.OnInstanceName(contains) =>
        // Case-insensitive substring match: both sides are lowercased, e.g. "Sink" becomes "sink",
        // which sits at position 4 of "my-sink-1", and 4 > 0 keeps the row.
        fr"position(${contains.toLowerCase} in LOWER(connectors.name)) > 0"
      case ConnectMetadataRepository.ConnectorFilterDb.OnState(oneOf)          => in(fr"connectors.state", oneOf)
      // configs.class is the aggregated connector.class value from the configs subquery, not a
      // table column.
      case ConnectMetadataRepository.ConnectorFilterDb.OnClass(oneOf)          => in(fr"configs.class", oneOf)
      case ConnectMetadataRepository.ConnectorFilterDb.OnType(one)             => fr"connectors.type = $one"
      case ConnectMetadataRepository.ConnectorFilterDb.OnConnectCluster(oneOf) => in(fr"connectors.connect_cluster", oneOf)
    }

  /**
   * Returns the keys of the connectors that pass every filter, always ordered by name;
   * getFilteredConnectors takes this list and loads the details.
   */
  override def listConnectorNameByCluster(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      filters: Set[ConnectMetadataRepository.ConnectorFilterDb],
      desc: Boolean
  ): UIO[List[(KafkaConnectId, String)]] = {
    // The inner join on the configs aggregate drops connectors that have no config rows, so they
    // never appear in the listing. Organization, cluster and every filter are joined with AND
    // after the literal WHERE.
    val sql: Fragment =
      sql"""SELECT
      connectors.connect_cluster_id, connectors.name
      FROM cdk_governance_metadata.connectors connectors
      INNER JOIN
        (SELECT
          configs.__cluster_id,
          configs.__organization_id,
          configs.connect_cluster_id,
          configs.name,
          max(configs.value) filter (where configs.key = 'connector.class') as class,
          max(configs.value) filter (where configs.key = 'topics') as topics
        FROM cdk_governance_metadata.connector_configs configs
        GROUP BY configs.__cluster_id, configs.__organization_id, configs.connect_cluster_id, configs.name
        ) configs ON
        connectors.__cluster_id = configs.__cluster_id AND
        connectors.__organization_id = configs.__organization_id AND
        connectors.connect_cluster_id = configs.connect_cluster_id AND
        connectors.name = configs.name
        WHERE
    """ ++ Fragments.and(
      fr"connectors.__organization_id = $organizationId",
      fr"connectors.__cluster_id = $clusterId",
      filters.map(connectorFilterToFragment).toSeq: _*
    ) ++ buildConnectorSortFragment(ConnectorSortDb.ByName, desc)

    run(sql.query[(KafkaConnectId, String)].to[List])
  }

  /**
   * Builds the order by clause; ByClass and ByTopics use the configs alias and ByTasks the tasks
   * alias, so the query that uses it must define those aliases.
   */
  private def buildConnectorSortFragment(
      sort: ConnectMetadataRepository.ConnectorSortDb,
      desc: Boolean
  ): Fragment = {
    val orderBy = sort match {
      case ConnectorSortDb.ByName    => fr"order by connectors.name"
      case ConnectorSortDb.ByState   => fr"order by connectors.state"
      case ConnectorSortDb.ByCluster => fr"order by connectors.connect_cluster"
      case ConnectorSortDb.ByType    => fr"order by connectors.type"
      case ConnectorSortDb.ByClass   => fr"order by configs.class"
      case ConnectorSortDb.ByTopics  => fr"order by configs.topics"
      case ConnectorSortDb.ByTasks   => fr"order by tasks.running_tasks"
    }
    // With desc false no direction is added, so Postgres sorts ascending.
    if (desc) orderBy ++ fr"desc" else orderBy
  }

  /**
   * Loads display rows for the given (connect cluster id, name) pairs, sorted as requested,
   * mapping null aggregates to defaults.
   */
  override def getFilteredConnectors(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      names: List[(KafkaConnectId, String)],
      sort: ConnectMetadataRepository.ConnectorSortDb,
      desc: Boolean
  ): UIO[List[ConnectorInfo]] =
    Nel.fromList(names) match {
      case None => ZIO.succeed(List.empty) // we don't have any filtered connector, so we're not running the query at all
      case Some(value) =>
        // The tuple IN compares both columns together, so a name matches only on its own connect
        // cluster.
        val whereFragment =
          Fragments.whereAnd(
            fr"connectors.__cluster_id = ${clusterId}",
            fr"connectors.__organization_id = ${organizationId}",
            Fragments.in(fr"(connectors.connect_cluster_id, connectors.name)", value)
          )
        // Topics are the comma-joined values of any of four topic keys, class and max tasks take
        // the single value of their key, and the left join keeps connectors that have no task
        // rows, leaving their counts null. Running tasks count every state other than FAILED.
        val b = sql"""
      SELECT
        connectors.name,
        connectors.type,
        connectors.state,
        connectors.connect_cluster,
        connectors.connect_cluster_id,
        configs.topics,
        configs.class,
        configs.max_tasks,
        tasks.running_tasks,
        tasks.failed_tasks
      FROM
        cdk_governance_metadata.connectors connectors
      INNER JOIN 
        (SELECT 
          configs.__cluster_id,
          configs.__organization_id,
          configs.connect_cluster_id,
          configs.name,
          max(configs.value) filter (where configs.key = 'connector.class') as class,
          string_agg(configs.value, ',') filter (where configs.key in ('topics', 'topic', 'kafka.topic', 'kafka.topics')) as topics,
          max(configs.value) filter (where configs.key = 'tasks.max') as max_tasks
        FROM cdk_governance_metadata.connector_configs configs
        GROUP BY configs.__cluster_id, configs.__organization_id, configs.connect_cluster_id, configs.name
        ) configs ON
        connectors.__cluster_id = configs.__cluster_id AND 
        connectors.__organization_id = configs.__organization_id AND
        connectors.connect_cluster_id = configs.connect_cluster_id AND
        connectors.name = configs.name
      LEFT JOIN (
         SELECT
          tasks.__cluster_id,
          tasks.__organization_id,
          tasks.connect_cluster_id,
          tasks.name,
          count(tasks.state) filter(where tasks.state <> 'FAILED') as running_tasks,
          count(tasks.state) filter(where tasks.state = 'FAILED') as failed_tasks
        FROM cdk_governance_metadata.connector_tasks tasks
        GROUP BY tasks.__cluster_id, tasks.__organization_id, tasks.connect_cluster_id, tasks.name
        ) tasks ON
        connectors.__cluster_id = tasks.__cluster_id AND
        connectors.__organization_id = tasks.__organization_id AND
        connectors.connect_cluster_id = tasks.connect_cluster_id AND
        connectors.name = tasks.name
      $whereFragment
      """ ++ buildConnectorSortFragment(sort, desc)

        // The tuple order follows the select list; columns that can be null because of the
        // aggregates or the left join are read as Option.
        run(
          b
            .query[
              (
                  String,
                  String,
                  Option[String],
                  KafkaConnectSlug,
                  KafkaConnectId,
                  Option[String],
                  Option[String],
                  Option[Int],
                  Option[Int],
                  Option[Int]
              )
            ]
            .to[List]
            .map(
              _.map { case (name, t, state, connectCluster, connectClusterId, topics, class_, max_tasks, runningTasks, failedTasks) =>
                // Topics are split on commas into a TreeSet, which sorts them and removes
                // duplicates: "b,a" from topics plus "a" from topic gives "b,a,a" and then {a, b}.
                // A missing tasks.max counts as 1, and missing task counts as 0.
                ConnectorInfo(
                  name,
                  class_,
                  t,
                  TreeSet.from(topics.map(_.split(",").toList).getOrElse(List.empty)),
                  state,
                  connectCluster,
                  connectClusterId,
                  max_tasks.getOrElse(1),
                  runningTasks.getOrElse(0),
                  failedTasks.getOrElse(0)
                )
              }
            )
        )
    }

  /**
   * Counts stored connectors per internal cluster id; a cluster with no connectors produces no
   * row.
   */
  override def stats(): UIO[List[IndexedConnectStats]] = {
    val sql =
      sql"""
         select
          __cluster_id,
          count(name)
        from cdk_governance_metadata.connectors
        group by __cluster_id
       """.query[IndexedConnectStats].to[List]
    run(sql)
  }

  /**
   * Creates the connector row with type 'UNKNOWN' when it is not indexed yet; otherwise it
   * replaces only the labels. The WHERE on the update skips rows whose labels are already equal,
   * so the result is true only when a row was inserted or its labels changed.
   */
  override def upsertLabels(
      organizationId: OrganizationId,
      cluster: ClusterId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connector: ConnectorName,
      labels: Map[UserDefinedLabelKey, String]
  ): UIO[Boolean] =
    run(
      sql"""INSERT INTO cdk_governance_metadata.connectors (__organization_id, __cluster_id, cluster, connect_cluster_id, connect_cluster, name, type, labels)
    VALUES ($organizationId, $cluster, $clusterSlug, $connectId, $connectSlug, $connector, 'UNKNOWN', $labels)
    ON CONFLICT (__organization_id, cluster, connect_cluster_id, name) DO UPDATE SET
    labels = EXCLUDED.labels
    WHERE connectors.labels <> EXCLUDED.labels
    """.update.run
    ).map(_ > 0)

  /**
   * Matches on both connect cluster id and slug; None when no connector row matches.
   */
  override def getLabelsByConnector(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connector: ConnectorName
  ): UIO[Option[Map[LabelKey, String]]] =
    run(
      sql"""SELECT labels FROM cdk_governance_metadata.connectors
    WHERE __organization_id = $organizationId
    AND cluster = $clusterSlug
    AND connect_cluster_id = $connectId
    AND connect_cluster = $connectSlug
    AND name = $connector"""
        .query[Map[LabelKey, String]]
        .option
    )

  /**
   * Fetches labels for several connectors in one query; names that have no row are absent from the
   * resulting map.
   */
  override def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      connectors: Nel[ConnectorName]
  ): UIO[Map[ConnectorName, Map[LabelKey, String]]] = {
    // Shadows the imported in helper; this Fragments.in expands the non-empty list into name IN
    // (...).
    val in = Fragments.in(fr"name", connectors)
    run(
      sql"""SELECT name, labels FROM cdk_governance_metadata.connectors
      WHERE __organization_id = $organizationId
      AND cluster = $clusterSlug
      AND connect_cluster_id = $connectId
      AND connect_cluster = $connectSlug
      AND $in
      """
        .query[(ConnectorName, Map[LabelKey, String])]
        .to[List]
    )
  }.map(_.toMap)
}
object PostgresConnectMetadataRepository {
  /**
   * Builds the repository from the datasource of GovernanceMetadataDataSource through buildLayer,
   * exposing it as a ConnectMetadataRepository.
   */
  val layer: RLayer[GovernanceMetadataDataSource, ConnectMetadataRepository] =
    buildLayer(_.datasource, new PostgresConnectMetadataRepository(_))
}
