/*
 * Keeps indexed Kafka cluster metadata (topics, partitions, topic configs, consumer groups and
 * their partition assignments) in PostgreSQL through doobie; tzio wraps each doobie program as a
 * connection-bound effect, and run turns it into the UIO the interface returns. indexClusters is
 * the write path: for each table it reads the rows stored for the cluster, diffs them against a
 * fresh IndexationResult, deletes the vanished keys, and only after every deletion upserts new or
 * changed rows. Read methods assemble SQL from fragments, and set-valued filters are split so each
 * IN clause holds at most maxInSqlClauseSize values. The companion object exposes a ZIO layer
 * building the repository from the governance metadata data source.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import cats.implicits._
import doobie.{Fragments, Update}
import doobie.implicits.toSqlInterpolator
import doobie.postgres.circe.jsonb.implicits._
import doobie.postgres.implicits._
import doobie.util.fragment.Fragment
import io.circe.Json
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.{CustomFragments, buildLayer}
import io.alrelin.db.DoobieUtils.Implicits.memaidUuidGet
import io.alrelin.devtools.api.common.LanguageExtensions._
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.ConsumerGroupState
import io.alrelin.metadata.db.models._
import io.alrelin.metadata.db.repository.MetadataRepository._
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.{Connection, Database, TranzactIO, tzio}
import zio.{RLayer, UIO, ZIO}
import zio.prelude.NonEmptySet

import scala.collection.immutable.TreeSet
import scala.collection.mutable

/**
 * Every public method wraps its query in run, so callers get a UIO; private helpers stay as
 * Connection effects so indexClusters can chain them inside a single run call.
 */
class PostgresMetadataRepository(
    val database: Database
) extends MetadataRepository
    with DoobieUtils {

  /**
   * Returns None when the topic has no stored retention.ms config row, because that table is
   * inner-joined; a missing schema only leaves the schema type empty. doobie's option expects at
   * most one result row.
   */
  override def getCatalogStats(
      organizationId: OrganizationId,
      topicName: TopicName,
      clusterId: ClusterSlug
  ): UIO[Option[TopicCatalogStats]] = {
    // Total message count per topic, summed over its partitions, for every organization and
    // cluster; the outer WHERE narrows the result only through the join.
    val partitionSizeFragment = fr"""
      SELECT
        sum(message_count) as topic_size,
        topic, __cluster_id, __organization_id
      FROM cdk_governance_metadata.topic_partitions
      GROUP BY topic, __cluster_id, __organization_id
    """
    // Only the retention.ms config rows are kept; this CTE also carries the cluster slug that the
    // outer WHERE filters on.
    val retentionTimeFragment = fr"""
      SELECT
        value, topic, __cluster_id, __organization_id, cluster
      FROM cdk_governance_metadata.topic_configs
      WHERE key = 'retention.ms'
    """
    // Finds the highest version of each subject, then joins back through subject_versions to the
    // schema row of that version to read its type. Example: subject orders-value at versions 1 and
    // 3 yields the type of the schema referenced by version 3.
    val topicSchemaFormat = fr"""
      SELECT
        schema.type,
        max.subject,
        max.version,
        schema.__organization_id,
        schema.__cluster_id
      FROM (SELECT
        max(versions.version) as version,
        versions.subject,
        versions.__organization_id,
        versions.__cluster_id
      FROM cdk_governance_metadata.subject_versions AS versions
      GROUP BY versions.subject, versions.__organization_id, versions.__cluster_id ) AS max
      INNER JOIN cdk_governance_metadata.subject_versions AS versions
      ON versions.version = max.version AND versions.subject = max.subject AND versions.__organization_id = max.__organization_id AND versions.__cluster_id = max.__cluster_id
      INNER JOIN cdk_governance_metadata.subject_schemas AS schema
      ON schema.schema_id = versions.schema_id AND schema.__organization_id = versions.__organization_id AND schema.__cluster_id = versions.__cluster_id
    """

    // The schema join matches on the topic name with -value appended, so topic orders looks up
    // subject orders-value; a topic without such a subject still returns its size and retention.
    run(tzio {
      sql"""
        WITH
         topic_stats AS ($partitionSizeFragment),
         topic_retention_time AS ($retentionTimeFragment),
         schema AS ($topicSchemaFormat)

        SELECT
          topic_stats.topic_size,
          topic_retention_time.value as retention_time,
          schema.type
        FROM
          topic_stats
        INNER JOIN
          topic_retention_time
        ON
          topic_stats.topic = topic_retention_time.topic AND topic_stats.__cluster_id = topic_retention_time.__cluster_id AND topic_stats.__organization_id = topic_retention_time.__organization_id
        LEFT JOIN
          schema
        ON
          (topic_stats.topic || '-value') = schema.subject AND topic_stats.__cluster_id = schema.__cluster_id AND topic_stats.__organization_id = schema.__organization_id
        WHERE
          topic_retention_time.__organization_id = $organizationId AND
          topic_retention_time.cluster = $clusterId AND
          topic_retention_time.topic = $topicName
      """.query[TopicCatalogStats].option
    })
  }

  // Applies f to batches of at most maxInSqlClauseSize elements; an empty set yields no batch
  private def whenNotEmptyWithBatching[In, Out](set: Set[In])(
      f: NonEmptyList[In] => ZIO[Connection, DbException, Out]
  ): ZIO[Connection, DbException, List[Out]] = {
    // grouped never yields an empty group, so fromListUnsafe cannot throw. An empty set produces
    // no statement and an empty result list. Batches run one after another in the caller's
    // transaction, and the list holds one result per batch, in batch order.
    ZIO.foreach(
      set.toList
        .grouped(maxInSqlClauseSize)
        .toList
    )(batch => f(NonEmptyList.fromListUnsafe(batch)))
  }

  /**
   * Deletes by topic name, scoped to the cluster and organization; each batch reports its own
   * affected-row count, and an empty set issues no statement.
   */
  private def deleteSomeTopics(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topicNames: Set[TopicName]
  ): ZIO[Connection, DbException, List[Int]] =
    whenNotEmptyWithBatching(topicNames) { topicNames =>
      tzio(
        (sql"delete from cdk_governance_metadata.topics where __cluster_id = $clusterId and __organization_id = $organizationId and " ++
          Fragments.in(fr"topic", topicNames)).update.run
      )
    }

  /**
   * Partitions and configs are deleted by their __id, unlike topics and groups, which are deleted
   * by name.
   */
  private def deleteSomeTopicPartitions(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topicPartitionId: Set[java.util.UUID]
  ): ZIO[Connection, DbException, List[Int]] =
    whenNotEmptyWithBatching(topicPartitionId) { ids =>
      tzio(
        (sql"delete from cdk_governance_metadata.topic_partitions where __cluster_id = $clusterId and __organization_id = $organizationId and " ++
          Fragments.in(fr"__id", ids)).update.run
      )
    }

  private def deleteSomeConfig(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      configIds: Set[java.util.UUID]
  ): ZIO[Connection, DbException, List[Int]] =
    whenNotEmptyWithBatching(configIds) { ids =>
      tzio(
        (sql"delete from cdk_governance_metadata.topic_configs where __cluster_id = $clusterId and __organization_id = $organizationId and " ++
          Fragments.in(fr"__id", ids)).update.run
      )
    }

  /**
   * Group names are plain strings here because indexClusters diffs groups on their consumerGroup
   * field.
   */
  private def deleteSomeGroups(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      groupNames: Set[String]
  ): ZIO[Connection, DbException, List[Int]] =
    whenNotEmptyWithBatching(groupNames) { names =>
      tzio(
        (sql"delete from cdk_governance_metadata.consumer_groups where __cluster_id = $clusterId and __organization_id = $organizationId and " ++
          Fragments.in(fr"consumer_group", names)).update.run
      )
    }

  /**
   * Composite key of an assignment: group, topic and partition. Its structural equality lets
   * DiffSet match stored and fresh assignments that differ only in offsets or members.
   */
  private case class AssignmentId(groupId: String, topicName: String, partition: Int)

  /**
   * Runs one parameterised DELETE per key as a JDBC batch through updateMany and returns the
   * summed affected-row count, so no IN clause or batching helper is needed here.
   */
  private def deleteSomeAssignment(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      assignmentIds: Set[AssignmentId]
  ): TranzactIO[Int] = tzio {
    val sql = """
                delete from
                  cdk_governance_metadata.consumer_groups_assignments
                where __cluster_id = ? and __organization_id = ? and group_id = ? and topic = ? and partition = ?
                """
    Update[(ClusterId, OrganizationId, String, String, Int)](sql)
      .updateMany(assignmentIds.toList.map(a => (clusterId, organizationId, a.groupId, a.topicName, a.partition)))
  }

  /**
   * The conflict target uses the cluster column, not __cluster_id, so a topic whose __cluster_id
   * changed under the same cluster and name is updated in place. The WHERE on DO UPDATE skips rows
   * whose cluster id, replication factor and cdk_labels are unchanged, so only inserts and real
   * changes count in the result.
   */
  private def upsertTopic(topics: Set[Topics]): TranzactIO[Int] = tzio {
    val sql = """INSERT INTO
          cdk_governance_metadata.topics (__organization_id, __cluster_id, cluster, topic, replication_factor, cdk_labels)
         VALUES (?, ?, ?, ?, ?, ?)
         ON conflict (__organization_id, cluster, topic) DO UPDATE
         SET
           __cluster_id = EXCLUDED.__cluster_id,
           replication_factor = EXCLUDED.replication_factor,
           cdk_labels = EXCLUDED.cdk_labels
           WHERE topics.__cluster_id <> EXCLUDED.__cluster_id OR topics.replication_factor <> EXCLUDED.replication_factor OR topics.cdk_labels <> EXCLUDED.cdk_labels;"""
    Update[Topics](sql).updateMany(topics.toList)
  }

  /**
   * On conflict the change check compares cluster id, message count, size and offsets only; a row
   * where just last_activity_at or produce_rate differs is left as stored.
   */
  private def upsertPartitions(partitions: Set[TopicPartitions]): TranzactIO[Int] = tzio {
    val sql = """INSERT INTO
           cdk_governance_metadata.topic_partitions (__organization_id, __cluster_id, __id, cluster, topic, partition, begin_offset, end_offset, message_count, size, last_activity_at, produce_rate)
         VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
         ON CONFLICT (__organization_id, cluster, topic, partition) DO UPDATE
         SET
          __cluster_id = EXCLUDED.__cluster_id,
           message_count = EXCLUDED.message_count,
           size = EXCLUDED.size,
           begin_offset = EXCLUDED.begin_offset,
           end_offset = EXCLUDED.end_offset,
           last_activity_at = EXCLUDED.last_activity_at,
           produce_rate = EXCLUDED.produce_rate
          WHERE topic_partitions.__cluster_id <> EXCLUDED.__cluster_id OR topic_partitions.message_count <> EXCLUDED.message_count OR topic_partitions.size <> EXCLUDED.size OR topic_partitions.begin_offset <> EXCLUDED.begin_offset OR topic_partitions.end_offset <> EXCLUDED.end_offset;
        """
    Update[TopicPartitions](sql).updateMany(partitions.toList)
  }

  /**
   * Configs conflict on their __id rather than on topic and key; only the value, source or cluster
   * id trigger an update of an existing row.
   */
  private def upsertConfigs(config: Set[TopicConfigs]): TranzactIO[Int] = tzio {
    val sql = """INSERT INTO cdk_governance_metadata.topic_configs (__organization_id, __cluster_id, __id, cluster, topic, "key", "value", "source")
           VALUES (?, ?, ?, ?, ?, ?, ?, ?)
         ON conflict(__organization_id, cluster, __id)
         DO UPDATE
         SET
          __cluster_id = EXCLUDED.__cluster_id,
           value = EXCLUDED.value,
           source = EXCLUDED.source
         WHERE topic_configs.__cluster_id <> EXCLUDED.__cluster_id OR topic_configs.value <> EXCLUDED.value OR topic_configs.source <> EXCLUDED.source;"""
    Update[TopicConfigs](sql).updateMany(config.toList)
  }

  /**
   * This upsert has no WHERE on the update, so every conflicting group row is rewritten even when
   * nothing changed.
   */
  private def upsertGroups(groups: Set[ConsumerGroups]): TranzactIO[Int] = tzio {
    val sql = """insert into
           cdk_governance_metadata.consumer_groups (__organization_id, __cluster_id, cluster, consumer_group, state, coordinator)
         values (?, ?, ?, ?, ?, ?)
         on conflict (__organization_id, cluster, consumer_group) do update
         set
          __cluster_id = EXCLUDED.__cluster_id,
           state = EXCLUDED.state,
           coordinator = EXCLUDED.coordinator;
        """.stripMargin
    Update[ConsumerGroups](sql).updateMany(groups.toList)
  }

  /**
   * lag_time is neither inserted nor updated here, so a value written by updateLagTime survives
   * re-indexing of an existing assignment.
   */
  private def upsertAssignment(assignments: Set[UpdateConsumerGroupsAssignments]): TranzactIO[Int] = tzio {
    val sql = """insert into
           cdk_governance_metadata.consumer_groups_assignments (__organization_id, __cluster_id, cluster, group_id, topic, partition, member_id, client_id, group_instance_id, host, current_offset, lag)
         values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
         on conflict (__organization_id, cluster, group_id, topic, partition) do update
         set
          __cluster_id = EXCLUDED.__cluster_id,
           current_offset = EXCLUDED.current_offset,
           lag = EXCLUDED.lag,
           client_id = EXCLUDED.client_id,
           group_instance_id = EXCLUDED.group_instance_id,
           host = EXCLUDED.host,
           member_id = EXCLUDED.member_id;
        """.stripMargin
    Update[UpdateConsumerGroupsAssignments](sql).updateMany(assignments.toList)
  }

  /**
   * The five tables are handled in a fixed order, each delete computed from what was stored before
   * any upsert, and all upserts run last; the whole chain is one effect passed to a single run
   * call.
   */
  override def indexClusters(result: IndexationResult): UIO[Unit] = run {
    for {
      // Stored topics are read with labels and cdk_labels merged, and DiffSet keys them by topic
      // name: the first set holds the records to write and the second the names to delete.
      topics                                     <- getTopicsRequest(result.clusterId)
      (topicsToUpsert, topicsToDelete)            = DiffSet.diff(topics.toSet, result.topics)(_.topic)
      _                                          <- deleteSomeTopics(result.organization, result.clusterId, topicsToDelete)
      partitions                                 <- getPartitions(result.clusterId)
      (partitionsToUpsert, partitionsToDelete)    = DiffSet.diff(partitions.toSet, result.topicPartitions)(_.__id)
      _                                          <- deleteSomeTopicPartitions(result.organization, result.clusterId, partitionsToDelete)
      configs                                    <- getConfigs(result.clusterId)
      (configsToUpsert, configsToDelete)          = DiffSet.diff(configs.toSet, result.topicConfigs)(_.__id)
      _                                          <- deleteSomeConfig(result.organization, result.clusterId, configsToDelete)
      groups                                     <- getGroups(result.clusterId)
      (groupsToUpsert, groupsToDelete)            = DiffSet.diff(groups.toSet, result.groups)(_.consumerGroup)
      _                                          <- deleteSomeGroups(result.organization, result.clusterId, groupsToDelete)
      // Stored assignments are mapped into the update shape so they compare with the fresh ones as
      // the same type; the diff is keyed by AssignmentId.
      assignments                                <- getAssignments(result.clusterId).mapC(_.toUpdateConsumerGroupsAssignments)
      (assignmentsToUpsert, assignmentsToDelete)  = DiffSet.diff(assignments.toSet, result.groupsAssignments)(c => AssignmentId(c.groupId, c.topic, c.partition))
      _                                          <- deleteSomeAssignment(result.organization, result.clusterId, assignmentsToDelete)
      _                                          <- upsertTopic(topicsToUpsert)
      // The previously stored partitions are passed along so each new partition can derive its
      // produce rate from its old state before being written.
      _                                          <- upsertPartitions(updateLastActivity(partitions, partitionsToUpsert))
      _                                          <- upsertConfigs(configsToUpsert)
      _                                          <- upsertGroups(groupsToUpsert)
      _                                          <- upsertAssignment(assignmentsToUpsert)
    } yield ()
  }

  // Computes each partition's produce rate from its previously stored state, if any
  private def updateLastActivity(
      previousPartitions: List[TopicPartitions],
      newPartitions: Set[TopicPartitions]
  ): Set[TopicPartitions] =
    // Matches old and new partitions by __id with a linear search; a partition with no stored
    // predecessor gets None.
    newPartitions.map(partition => partition.computeProduceRate(previousPartitions.find(_.__id == partition.__id)))

  /**
   * labels || cdk_labels is the PostgreSQL jsonb merge, where keys from cdk_labels win on
   * duplicates; the merged object fills the single labels field of Topics.
   */
  private def getTopicsRequest(clusterId: ClusterId): TranzactIO[List[Topics]] = tzio {
    sql"""
        select
         __organization_id,
         __cluster_id,
         cluster,
         topic,
         replication_factor,
         labels || cdk_labels
        from
         cdk_governance_metadata.topics
        where __cluster_id = $clusterId
      """.query[Topics].to[List]
  }

  /**
   * Public form of the topic read, running it on its own outside indexClusters.
   */
  override def getTopics(clusterId: ClusterId): UIO[List[Topics]] = run(getTopicsRequest(clusterId))

  /**
   * Reads the merged label object of every topic in the organization and folds them into one map
   * from label key to all values seen across topics.
   */
  override def getAllLabels(organizationId: OrganizationId): UIO[Map[String, Set[String]]] = {
    // Collects every label key with all its values; a label value is either a string or a list of strings
    def buildMap(result: List[Json]): Map[String, Set[String]] = {
      // A mutable map of mutable sets lets each value be added in place; it is frozen into
      // immutable sets at the end.
      val builder = mutable.Map.empty[String, mutable.Set[String]]
      result.foreach { json =>
        // Rows that are not JSON objects contribute nothing, because asObject yields None for
        // them.
        json.asObject.toList.flatMap { obj =>
          obj.toList.flatMap { case (label, values) =>
            // A string value becomes a one-element list, an array of strings is taken as is, and
            // any other value is ignored. Example: {"env":"prod","team":["a","b"]} gives env to
            // {prod} and team to {a,b}.
            values
              .as[String]
              .map(List(_))
              .toOption
              .orElse(values.as[List[String]].toOption)
              .getOrElse(Nil)
              .map { objValue =>
                builder.get(label) match {
                  case None      => builder.put(label, mutable.Set(objValue))
                  case Some(set) => set.add(objValue)
                }
              }
          }
        }
      }
      builder.view.mapValues(_.toSet).toMap
    }

    run(tzio {
      sql"""
          select labels || cdk_labels
          from
           cdk_governance_metadata.topics
          where __organization_id = $organizationId
        """.query[Json].to[List].map(result => buildMap(result))
    })
  }

  /**
   * Each optional filter folds to an empty fragment when absent, so only the supplied criteria are
   * appended after the organization check, all joined with AND.
   */
  override def getCatalogTopics(
      organizationId: OrganizationId,
      fulltext: Option[String],
      cluster: Option[NonEmptySet[ClusterSlug]],
      name: Option[ResourceName],
      labels: Option[Map[String, NonEmptySet[String]]]
  ): UIO[List[CatalogTopics]] = {
    // Matches either a case-insensitive substring of the topic name (text Ord becomes the pattern
    // %ord%) or an English full-text search over the topic name and labels using web-search
    // syntax.
    val fulltextFilter = fulltext.foldMap(text =>
      sql" AND (LOWER(t.topic) LIKE ${s"%${text.toLowerCase}%"} OR to_tsvector('english', t.topic) || to_tsvector('english', t.labels) @@ websearch_to_tsquery($text))"
    )
    val clusterFilter = cluster.foldMap(c => sql" AND " ++ CustomFragments.in(fr"t.cluster", c))
    val nameFilter    = name.foldMap(n => sql" AND t.topic = $n")
    // Keys are combined with AND and the values of one key with IN, so a topic must carry every
    // requested key with one of its listed values.
    val labelsFilter = labels.foldMap(labels =>
      labels.toList.foldMap {
        // Alrelin labels may be stored in either labels column
        case (key, values) if key.startsWith("alrelin.io/") =>
          // ->> extracts the label as text; for an alrelin.io/ key a match in either cdk_labels or
          // labels is enough.
          val cdkLabelsFragment = CustomFragments.in(fr"t.cdk_labels->>$key", values)
          val labelsFragment    = CustomFragments.in(fr"t.labels->>$key", values)
          sql" AND ($cdkLabelsFragment OR $labelsFragment)"
        case (key, values) =>
          sql" AND  " ++ CustomFragments.in(fr"t.labels->>$key", values)
      }
    )
    // Only topics carrying an application label
    val selfserveTopicFilter = sql" AND t.cdk_labels ?? 'alrelin.io/application'"
    // The application-label filter always comes first, so every result carries the
    // alrelin.io/application key; ?? is doobie's escape for the PostgreSQL jsonb key-exists
    // operator ?, which JDBC would otherwise read as a parameter.
    val allFilters           = selfserveTopicFilter ++ fulltextFilter ++ clusterFilter ++ nameFilter ++ labelsFilter

    // partition_count and configs are constants in this query, so each CatalogTopics comes back
    // with 0 partitions and an empty config object.
    run(
      sql"""
        SELECT
         t.__organization_id,
         t.__cluster_id,
         t.cluster,
         t.topic,
         0 as partition_count,
         t.replication_factor,
         t.labels || t.cdk_labels,
         '{}'::jsonb as configs
        FROM cdk_governance_metadata.topics t
        WHERE t.__organization_id = $organizationId$allFilters
    """.query[CatalogTopics].to[List]
    )
  }

  /**
   * Reads every partition column, including last_activity_at and produce_rate, which
   * updateLastActivity needs to compute the next rate.
   */
  private def getPartitionsRequest(clusterId: ClusterId): TranzactIO[List[TopicPartitions]] = tzio {
    sql"""
         select
           __organization_id,
           __cluster_id,
           __id,
           cluster,
           topic,
           partition,
           begin_offset,
           end_offset,
           message_count,
           size,
           last_activity_at,
           produce_rate
         from
           cdk_governance_metadata.topic_partitions
         where __cluster_id = $clusterId""".query[TopicPartitions].to[List]
  }

  /**
   * Public form of the partition read for a single cluster.
   */
  override def getPartitions(clusterId: ClusterId): UIO[List[TopicPartitions]] = run(getPartitionsRequest(clusterId))

  /**
   * All config keys of the cluster are read; indexClusters diffs them by __id.
   */
  private def getConfigsRequest(clusterId: ClusterId): TranzactIO[List[TopicConfigs]] = tzio {
    sql"""
        select
          __organization_id,
          __cluster_id,
          __id,
          cluster,
          topic,
          key,
          value,
          source
        from
          cdk_governance_metadata.topic_configs
        where __cluster_id = $clusterId
       """.query[TopicConfigs].to[List]
  }

  override def getConfigs(clusterId: ClusterId): UIO[List[TopicConfigs]] = run(getConfigsRequest(clusterId))

  /**
   * Reads the stored consumer groups of one cluster for diffing by group name.
   */
  private def getGroupsRequest(clusterId: ClusterId): TranzactIO[List[ConsumerGroups]] = tzio {
    sql"""
        select
          __organization_id,
          __cluster_id,
          cluster,
          consumer_group,
          state,
          coordinator
        from
          cdk_governance_metadata.consumer_groups
        where __cluster_id = $clusterId
        """.query[ConsumerGroups].to[List]
  }

  override def getGroups(clusterId: ClusterId): UIO[List[ConsumerGroups]] = run(getGroupsRequest(clusterId))

  /**
   * lag_time is read here but is absent from the update shape indexClusters converts these rows
   * to, so it plays no part in the diff.
   */
  private def getAssignmentsRequest(clusterId: ClusterId): TranzactIO[List[ConsumerGroupsAssignments]] = tzio {
    sql"""
        select
          __organization_id,
          __cluster_id,
          cluster,
          group_id,
          topic,
          partition,
          member_id,
          client_id,
          group_instance_id,
          host,
          current_offset,
          lag,
          lag_time
        from
          cdk_governance_metadata.consumer_groups_assignments
        where __cluster_id = $clusterId
       """.query[ConsumerGroupsAssignments].to[List]
  }

  override def getAssignments(clusterId: ClusterId): UIO[List[ConsumerGroupsAssignments]] =
    run(getAssignmentsRequest(clusterId))

  private type ConfigKey   = String
  private type ConfigValue = String

  /**
   * Returns, for each named topic of the cluster, its requested config values and tags; an empty
   * names set issues no query and yields an empty map.
   */
  override def getTopics(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      configKeys: List[ConfigKey],
      names: Set[TopicName]
  ): UIO[Map[Topic, TopicExtraInfo]] = {
    // With an empty configKeys list inOpt gives None and no WHERE is added, so every config key is
    // joined; otherwise only the listed keys are.
    val filteredConfigTable =
      fr"select __cluster_id, __organization_id, topic, key, value from cdk_governance_metadata.topic_configs" ++
        Fragments.whereAndOpt(Fragments.inOpt(fr"key", configKeys))

    // One query per batch of topic names; the batch lists are flattened before grouping, so a
    // topic is never split across batches.
    run(whenNotEmptyWithBatching(names) { someTopicNames =>
      // The inner join with aggregated partitions drops topics that have no partition rows.
      val topicNameFilter = Fragments.in(fr"topics.topic", someTopicNames)
      tzio {
        (sql"""
          SELECT
            topics.__organization_id,
            topics.__cluster_id,
            topics.cluster,
            topics.topic,
            topics.replication_factor,
            topics.labels || topics.cdk_labels,
            partitions.partition_count,
            partitions.message_count,
            partitions.size,
            partitions.last_activity_at,
            partitions.produce_rate,
            tags.id,
            tags.name,
            tags.color,
            conf.key,
            conf.value
          FROM
            cdk_governance_metadata.topics topics
          INNER JOIN
            (SELECT count(*) as partition_count, sum(message_count) as message_count, sum(size) as size, max(last_activity_at) as last_activity_at, sum(produce_rate) as produce_rate, topic, __cluster_id, __organization_id FROM cdk_governance_metadata.topic_partitions GROUP BY topic, __cluster_id, __organization_id) partitions
          ON
            topics.__cluster_id = partitions.__cluster_id AND topics.topic = partitions.topic AND topics.__organization_id = partitions.__organization_id
          LEFT JOIN
            cdk_console.tagged_cluster_resources tr
          ON
            topics.__cluster_id = tr.cluster_id AND topics.topic = tr.resource_name AND tr.resource_kind = 'Topic'
          LEFT JOIN
            cdk_console.tags tags
          ON
            tags.id = tr.tag_id
          LEFT JOIN
            ($filteredConfigTable) conf
          on
            conf.__cluster_id = topics.__cluster_id AND
            conf.__organization_id = topics.__organization_id AND
            conf.topic = topics.topic
          where topics.__organization_id = $organizationId and topics.__cluster_id = $clusterId and """ ++ topicNameFilter)
          .query[(Topic, Option[TagInfoDb], Option[ConfigKey], Option[ConfigValue])]
          .to[List]
      }
    }).map(
      _.flatten
        .groupBy(_._1)
        .view
        .mapValues { lines =>
          // Each topic row is repeated once per tag times config; for example 2 tags and 3 configs
          // give 6 rows, collapsed here into a map of 3 entries and a set of 2 tags. Only rows
          // where both key and value are present enter the map.
          TopicExtraInfo(
            lines.map { case (_, _, key, value) => key.zip(value) }.flatten.toMap,
            lines.map(_._2).flatten.toSet
          )
        }
        .toMap
    )
  }

  /**
   * Builds one WHERE condition per filter; listConsumerGroupName and getConsumerGroup AND them
   * with their own conditions.
   */
  private def consumerGroupFilterToFragment(consumerGroupFilter: ConsumerGroupFilterDb): Fragment =
    consumerGroupFilter match {
      // position with LOWER gives a case-insensitive substring test without LIKE wildcards, so %
      // or _ in the input match themselves.
      case ConsumerGroupFilterDb.OnConsumerGroupName(contains) => fr"position(${contains.toLowerCase} in LOWER(consumer_group)) > 0"
      // CustomFragments.in takes a non-empty set, so an OnState filter cannot produce an empty IN
      // list.
      case ConsumerGroupFilterDb.OnState(oneOf)                => CustomFragments.in(fr"state", oneOf)
    }

  /**
   * Each fr fragment ends with a space, so the direction and NULLS clause concatenate cleanly
   * after the column.
   */
  private def buildConsumerGroupSortFragment(sort: ConsumerGroupSortDb, desc: Boolean): Fragment = {
    val orderBy = sort match {
      case ConsumerGroupSortDb.ByName                => fr"order by cgs.consumer_group"
      case ConsumerGroupSortDb.ByState               => fr"order by cgs.state"
      case ConsumerGroupSortDb.ByOverallLag          => fr"order by assign.total_lag"
      case ConsumerGroupSortDb.ByMaxLagTimeInSeconds => fr"order by assign.max_lag"
      case ConsumerGroupSortDb.ByMembers             => fr"order by members_count"
    }
    // Descending puts groups without a value (for example no assignments, hence no lag) last;
    // ascending puts them first.
    if (desc) orderBy ++ fr"DESC NULLS LAST"
    else orderBy ++ fr"NULLS FIRST"
  }

  /**
   * Groups without any assignment still appear via the LEFT JOIN; their lag and member count are
   * NULL and sort according to buildConsumerGroupSortFragment.
   */
  override def listConsumerGroupName(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      consumerGroupFilter: Set[ConsumerGroupFilterDb],
      sort: ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[ConsumerGroupName]] =
    // members_count is taken from the distinct non-null member ids; a group with no assignment
    // rows gets NULL.
    run(
      (sql"""
      WITH assignments AS (
        SELECT
          assign.group_id,
          sum(assign.lag) total_lag,
          assign.__organization_id,
          assign.__cluster_id,
          array_agg(DISTINCT assign.member_id) FILTER (WHERE assign.member_id IS NOT NULL) members,
          max(assign.lag_time) max_lag
        FROM cdk_governance_metadata.consumer_groups_assignments assign
        GROUP BY assign.group_id, assign.__organization_id, assign.__cluster_id
      )
      SELECT cgs.consumer_group, array_length(assign.members, 1) as members_count FROM cdk_governance_metadata.consumer_groups cgs
      LEFT JOIN assignments assign ON
        assign.__organization_id = cgs.__organization_id and
        assign.__cluster_id = cgs.__cluster_id and
        assign.group_id = cgs.consumer_group
       WHERE """ ++
        Fragments.and(
          fr"cgs.__organization_id = $organizationId",
          fr"cgs.__cluster_id = $clusterId",
          consumerGroupFilter.toList.map(consumerGroupFilterToFragment): _*
        ) ++
        buildConsumerGroupSortFragment(sort, desc))
        .query[ConsumerGroupName]
        .to[List]
    )

  /**
   * Names are split into chunks of maxInSqlClauseSize and queried in sequence, each chunk sorted
   * by the SQL order; flattening concatenates chunks, so the order holds within a chunk, not
   * across chunks.
   */
  def getConsumerGroup(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      names: List[ConsumerGroupName],
      consumerGroupFilter: Set[ConsumerGroupFilterDb],
      sort: ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[ConsumerGroupInfo]] =
    run(
      ZIO
        .foreach(names.grouped(maxInSqlClauseSize).toList) { names =>
          // fromList turns each chunk into the NonEmptyList that Fragments.in requires.
          NonEmptyList.fromList(names) match {
            case None => ZIO.succeed(List.empty)
            case Some(names) =>
              tzio {
                (sql"""
                    WITH assignments AS (
                      SELECT
                        assign.group_id,
                        array_agg(assign.topic) topics,
                        array_agg(DISTINCT assign.member_id) FILTER (WHERE assign.member_id IS NOT NULL) members,
                        sum(assign.lag) total_lag,
                        assign.__organization_id,
                        assign.__cluster_id,
                        max(assign.lag_time) max_lag
                      FROM cdk_governance_metadata.consumer_groups_assignments assign
                      GROUP BY assign.group_id, assign.__organization_id, assign.__cluster_id
                    )
                     SELECT
                       DISTINCT(cgs.consumer_group), cgs.state, assign.total_lag, assign.topics, array_length(assign.members, 1) as members_count, assign.max_lag
                     FROM cdk_governance_metadata.consumer_groups cgs
                     LEFT JOIN assignments assign ON
                       assign.__organization_id = cgs.__organization_id and
                       assign.__cluster_id = cgs.__cluster_id and
                       assign.group_id = cgs.consumer_group
                     WHERE """ ++
                  Fragments.and(
                    fr"cgs.__cluster_id = $clusterId",
                    fr"cgs.__organization_id = $organizationId",
                    (consumerGroupFilter.toList.map(consumerGroupFilterToFragment) :+
                      Fragments.in(fr"cgs.consumer_group", names)): _*
                  ) ++
                  buildConsumerGroupSortFragment(sort, desc))
                  .query[(ConsumerGroupName, ConsumerGroupState, Option[Long], Option[List[String]], Option[Int], Option[Long])]
                  .to[List]
              }
          }
        }
        .map(_.flatten.map { case (name, state, overallLag, topics, count, maxLag) =>
          // A missing member count becomes 0 and missing topics an empty set; array_agg repeats a
          // topic once per partition, and TreeSet removes repeats and sorts them, so [b, a, b]
          // becomes {a, b}.
          ConsumerGroupInfo(
            name,
            state,
            overallLag,
            count.getOrElse(0),
            topics.map(TreeSet.from(_)).getOrElse(TreeSet.empty[String]).map(TopicName.unsafe(_)),
            maxLag
          )
        })
    )

  /**
   * Matches rows by cluster id, group, topic and partition only; the affected-row count is
   * discarded, so an unknown assignment is silently a no-op.
   */
  override def updateLagTime(
      clusterId: ClusterId,
      consumerGroup: String,
      topic: String,
      partition: Int,
      lagTime: Long
  ): UIO[Unit] = {
    // The interpolator binds every value as a JDBC parameter.
    val sql = sql"""
      UPDATE cdk_governance_metadata.consumer_groups_assignments SET lag_time = $lagTime
      WHERE __cluster_id = $clusterId AND group_id = $consumerGroup AND topic = $topic AND partition = $partition
    """
    run(sql.update.run).unit
  }

  /**
   * One row per cluster that has partition rows, combining topic and offset totals with consumer
   * group totals.
   */
  override def stats(): UIO[List[IndexedKafkaClusterStats]] = {
    // count(partition) counts partition rows, while count(distinct topic) counts each topic once
    // per cluster.
    val topicStats = fr"""
        select
            __cluster_id,
            count(distinct topic) as topics,
            count(partition) as partitions,
            sum(end_offset) as endOffsetsTotal
          from cdk_governance_metadata.topic_partitions
          group by __cluster_id
        """
    // The inner query first aggregates per group, so groups counts groups rather than assignments,
    // and the topics-consumed total adds up distinct topics per group.
    val groupStats = fr"""
        select
            __cluster_id,
            count(group_id) as groups,
            sum(committedOffsetsPerGroup) as committedOffsetsTotal,
            sum(topicsPerGroup) as consumerGroupsTopicsConsumedTotal
          from (
            select
              __cluster_id,
              group_id,
              count(distinct topic) as topicsPerGroup,
              sum(current_offset) as committedOffsetsPerGroup
            from cdk_governance_metadata.consumer_groups_assignments
            group by __cluster_id, group_id
          ) perTopic
          group by __cluster_id
        """
    // The LEFT JOIN keeps clusters with no assignments, with coalesce turning their group totals
    // into 0; clusters with assignments but no partitions do not appear.
    run(
      sql"""
        select
          topics.__cluster_id,
          topics.topics,
          topics.partitions,
          topics.endOffsetsTotal,
          coalesce(groups.groups, 0),
          coalesce(groups.committedOffsetsTotal, 0),
          coalesce(groups.consumerGroupsTopicsConsumedTotal, 0)
        from ($topicStats) topics
        left join ($groupStats) groups
        on topics.__cluster_id = groups.__cluster_id
       """.query[IndexedKafkaClusterStats].to[List]
    )
  }

}

/**
 * Supplies the repository as a ZIO layer that needs the governance metadata data source.
 */
object PostgresMetadataRepository {
  /**
   * buildLayer takes the data source's datasource and passes the resulting Database to the
   * constructor.
   */
  val layer: RLayer[GovernanceMetadataDataSource, MetadataRepository] =
    buildLayer(_.datasource, new PostgresMetadataRepository(_))
}
