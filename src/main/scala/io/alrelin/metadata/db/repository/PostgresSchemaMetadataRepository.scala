/*
 * Stores and reads schema-registry metadata in the Postgres schema cdk_governance_metadata. It
 * covers subjects, schemas by id, and subject/version to schema id mappings, and each subject also
 * carries a jsonb map of labels. Every public method builds a doobie query or update, usually
 * filtered by cluster slug, and hands it to `run` to get a UIO. Writes go through indexSchemas,
 * which upserts the three tables in order within one composed effect, plus upsertLabels and
 * deleteSubjects. The companion object wires the class into a ZIO layer over the governance
 * metadata data source.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import doobie.{Fragment, Fragments, Get, Put, Update}
import doobie.implicits._
import doobie.postgres.implicits._
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.metadata.db.models._
import io.github.gaelrenoux.tranzactio.doobie.{Database, TranzactIO, tzio}
import io.alrelin.core.domain.selfserve.CommonTapirSchemaAndCirceCodec.given
import io.circe.Json
import zio.{RLayer, UIO, ZIO}

class PostgresSchemaMetadataRepository(val database: Database) extends SchemaMetadataRepository with DoobieUtils {

  import io.circe.syntax._

  /**
   * Labels are encoded to circe Json from the user-defined key map, and the imported jsonb Put
   * sends that Json to the column as jsonb.
   */
  implicit val labelsPut: Put[Map[UserDefinedLabelKey, String]] = Put[Json].contramap[Map[UserDefinedLabelKey, String]](_.asJson)

  /**
   * Reads decode into the wider LabelKey map, and temap turns a circe DecodingFailure into a Left
   * carrying its message, so a bad stored value becomes a doobie error rather than an exception
   * inside the decoder.
   */
  implicit val labelsGet: Get[Map[LabelKey, String]] = Get[Json]
    .temap(
      json => json.as[Map[LabelKey, String]].left.map(df => df.message) // cannot throw an exception here
    )

  /**
   * doobie maps columns by position, so the select list must keep the field order of Subjects.
   */
  private def getSubjectRequest(clusterSlug: ClusterSlug): TranzactIO[List[Subjects]] = tzio {
    sql"""select
 __organization_id, __cluster_id, cluster, subject
from cdk_governance_metadata.subjects where cluster = $clusterSlug
"""
      .query[Subjects]
      .to[List]
  }

  override def getSubjects(clusterSlug: ClusterSlug): UIO[List[Subjects]] =
    run(getSubjectRequest(clusterSlug))

  private def getSubjectsSchemaRequest(clusterSlug: ClusterSlug): TranzactIO[List[SubjectSchemas]] = tzio {
    sql"""select
            __organization_id, __cluster_id, cluster, schema_id, "type", schema
          from cdk_governance_metadata.subject_schemas where cluster = $clusterSlug
       """
      .query[SubjectSchemas]
      .to[List]
  }

  override def getSubjectsSchema(clusterSlug: ClusterSlug): UIO[List[SubjectSchemas]] =
    run(getSubjectsSchemaRequest(clusterSlug))

  private def getSubjectVersionsRequest(clusterSlug: ClusterSlug): TranzactIO[List[SubjectVersions]] = tzio {
    sql"""select
        __organization_id, __cluster_id, cluster, subject, version, schema_id
      from cdk_governance_metadata.subject_versions where cluster = $clusterSlug
   """
      .query[SubjectVersions]
      .to[List]
  }

  override def getSubjectVersions(clusterSlug: ClusterSlug): UIO[List[SubjectVersions]] =
    run(getSubjectVersionsRequest(clusterSlug))

  /**
   * Both sides are lowercased, so the match ignores case, and position returns 0 when the text is
   * absent. For example, contains "Order" matches subject "orders-value", and an empty contains
   * matches every subject of the cluster.
   */
  override def getSubjectsName(clusterSlug: ClusterSlug, contains: String): UIO[List[String]] =
    run(
      sql"select subject from cdk_governance_metadata.subjects where cluster = $clusterSlug and position(${contains.toLowerCase} in LOWER(subject)) > 0"
        .query[String]
        .to[List]
    )

  /**
   * The inner subquery groups versions per subject, organization and cluster into the max version
   * and a version count, counting only versions whose schema_id joins to subject_schemas. The
   * outer join then fetches the schema at that max version. Versions 1, 2 and 3 all with stored
   * schemas give latest_version 3 and count_versions 3. The fragment has no WHERE, so callers
   * append one using the subjects and latest aliases.
   */
  private val subjectAndLatestSchemaFragment: Fragment =
    fr"""
  WITH latest AS (
    SELECT
      versions.schema_id AS latest_schema_id,
      versions.version AS latest_version,
      schemas.type AS latest_type,
      max.count_versions AS count_versions,
      schemas.schema AS latest_schema,
      versions.subject,
      versions.__organization_id,
      versions.cluster
    FROM cdk_governance_metadata.subject_versions versions
    INNER JOIN cdk_governance_metadata.subject_schemas schemas ON
      versions.cluster = schemas.cluster AND
      versions.__organization_id = schemas.__organization_id AND
      versions.schema_id = schemas.schema_id
    INNER JOIN (
    SELECT
      max(versions.version) AS version,
      count(versions.version) AS count_versions,
      versions.subject,
      versions.__organization_id,
      versions.cluster
    FROM cdk_governance_metadata.subject_versions versions
    INNER JOIN cdk_governance_metadata.subject_schemas schemas ON
      versions.cluster = schemas.cluster AND
      versions.__organization_id = schemas.__organization_id AND
      versions.schema_id = schemas.schema_id
    GROUP BY versions.subject, versions.__organization_id, versions.cluster
    ) max ON
      versions.cluster = max.cluster AND
      versions.__organization_id = max.__organization_id AND
      versions.subject = max.subject AND
      versions.version = max.version
  )
  SELECT
     distinct(subjects.subject),
     latest.latest_schema_id,
     latest.latest_type,
     latest.latest_schema,
     latest.count_versions,
     latest.latest_version
  FROM cdk_governance_metadata.subjects subjects
  INNER JOIN latest ON
    subjects.cluster = latest.cluster AND
    subjects.__organization_id = latest.__organization_id AND
    subjects.subject = latest.subject
     """

  /**
   * Fragments.in needs a NonEmptyList because an empty IN () list is not valid SQL.
   */
  override def getSubjectsAndLatestSchema(clusterSlug: ClusterSlug, names: List[String]): UIO[List[SubjectAndLatestSchema]] =
    NonEmptyList.fromList(names) match {
      case Some(nel) => getSubjectsAndLatestSchema(clusterSlug, nel)
      case None      => ZIO.succeed(List.empty) // no point running the query if the list is empty
    }

  private def getSubjectsAndLatestSchema(
      clusterSlug: ClusterSlug,
      names: NonEmptyList[String]
  ): UIO[List[SubjectAndLatestSchema]] =
    // The cluster filter is on subjects.cluster, and the subject names go into an IN list on
    // subjects.subject.
    run(
      sql"$subjectAndLatestSchemaFragment where subjects.cluster = $clusterSlug AND ${Fragments.in(fr"subjects.subject", names)}"
        .query[SubjectAndLatestSchema]
        .to[List]
    )

  /**
   * The join yields one row per version that uses schemaId, so a subject whose several versions
   * share that schema is returned more than once.
   */
  def getSubjectsFromSchemaId(clusterSlug: ClusterSlug, schemaId: Int): UIO[List[Subjects]] = run(
    sql"""SELECT subjects.__organization_id, subjects.__cluster_id, subjects.cluster, subjects.subject
      FROM cdk_governance_metadata.subjects subjects
      INNER JOIN cdk_governance_metadata.subject_versions versions ON
        subjects.cluster = versions.cluster AND
        subjects.__organization_id = versions.__organization_id AND
        subjects.subject = versions.subject
      WHERE versions.schema_id = $schemaId AND subjects.cluster = $clusterSlug
      """
      .query[Subjects]
      .to[List]
  )

  /**
   * This filters on latest.latest_schema_id, so it only finds subjects whose newest version uses
   * the id, not subjects that used it in older versions only.
   */
  def getSubjectsAndLatestSchemaById(clusterSlug: ClusterSlug, schemaLatestId: Int): UIO[List[SubjectAndLatestSchema]] = run(
    sql"$subjectAndLatestSchemaFragment where latest.latest_schema_id = $schemaLatestId AND subjects.cluster = $clusterSlug"
      .query[SubjectAndLatestSchema]
      .to[List]
  )

  /**
   * Each row is a batched statement from updateMany. A conflict on (organization, cluster,
   * subject) updates only when the cluster id differs, so unchanged rows stay untouched. Labels
   * are not in the column list, so existing labels survive reindexing.
   */
  private def upsertSubject(subjects: Seq[Subjects]): TranzactIO[Int] = tzio {
    val sql =
      """
           INSERT INTO
             cdk_governance_metadata.subjects (__organization_id, __cluster_id, cluster, subject)
           VALUES (?, ?, ?, ?)
           ON CONFLICT (__organization_id, cluster, subject) DO UPDATE SET
              __cluster_id = EXCLUDED.__cluster_id
           WHERE subjects.__cluster_id <> EXCLUDED.__cluster_id;
           """
    Update[Subjects](sql).updateMany(subjects)
  }

  /**
   * On a conflict the existing schema row is rewritten only when its cluster id, schema text or
   * type differs from the incoming one.
   */
  private def upsertSubjectSchemas(schemas: Seq[SubjectSchemas]): TranzactIO[Int] = tzio {
    val sql =
      """
        INSERT INTO
          cdk_governance_metadata.subject_schemas (__organization_id, __cluster_id, cluster, schema_id, "type", schema)
        VALUES (?, ?, ?, ?, ?, ?)
        ON CONFLICT (__organization_id, cluster, schema_id) DO UPDATE SET
          __cluster_id = EXCLUDED.__cluster_id,
          "type" = EXCLUDED."type",
          schema = EXCLUDED.schema
        WHERE subject_schemas.__cluster_id <> EXCLUDED.__cluster_id OR subject_schemas.schema <> EXCLUDED.schema OR subject_schemas."type" <> EXCLUDED."type";
        """

    Update[SubjectSchemas](sql).updateMany(schemas)
  }

  /**
   * Version rows are keyed by organization, cluster, subject and version, and are updated only
   * when the cluster id or schema id changed.
   */
  private def upsertSubjectVersions(versions: Seq[SubjectVersions]): TranzactIO[Int] = tzio {
    val sql =
      """
        INSERT INTO
          cdk_governance_metadata.subject_versions (__organization_id, __cluster_id, cluster, subject, version, schema_id)
        VALUES (?, ?, ?, ?, ?, ?)
        ON CONFLICT (__organization_id, cluster, subject, version) DO UPDATE SET
          __cluster_id = EXCLUDED.__cluster_id,
          schema_id = EXCLUDED.schema_id
        WHERE subject_versions.__cluster_id <> EXCLUDED.__cluster_id OR subject_versions.schema_id <> EXCLUDED.schema_id;
        """
    Update[SubjectVersions](sql).updateMany(versions)
  }

  /**
   * `.when` skips a table whose batch is empty. The three upserts are sequenced in one
   * for-comprehension, so a failure in an earlier step stops the later ones.
   */
  def indexSchemas(index: SchemaMetadataRepository.IndexationResult): UIO[Unit] =
    run(for {
      _ <- upsertSubject(index.subjects).when(index.subjects.nonEmpty)
      _ <- upsertSubjectSchemas(index.subjectsSchemas).when(index.subjectsSchemas.nonEmpty)
      _ <- upsertSubjectVersions(index.subjectsVersions).when(index.subjectsVersions.nonEmpty)
    } yield ())

  /**
   * This inserts the subject row if it is missing, otherwise it replaces labels only when they
   * differ. It returns true when a row was inserted or changed, and false when the stored labels
   * already equal the given ones.
   */
  override def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      subject: SubjectName,
      labels: Map[UserDefinedLabelKey, String]
  ): UIO[Boolean] = run {
    sql"""
         INSERT INTO cdk_governance_metadata.subjects (__organization_id, __cluster_id, cluster, subject, labels)
         VALUES ($organizationId, $clusterId, $clusterSlug, $subject, $labels)
         ON CONFLICT (__organization_id, cluster, subject) DO UPDATE
         SET labels = EXCLUDED.labels
         WHERE subjects.labels <> EXCLUDED.labels
       """.update.run
  }
    .map(_ > 0)

  /**
   * The result is None when no subject row matches, and .option fails if more than one row
   * matches.
   */
  override def getLabelsBySubject(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      subject: SubjectName
  ): UIO[Option[Map[LabelKey, String]]] = run {
    sql"""SELECT labels FROM cdk_governance_metadata.subjects WHERE __organization_id = $organizationId AND cluster = $clusterSlug AND subject = $subject"""
      .query[Map[LabelKey, String]]
      .option
  }

  /**
   * Subjects without a row are simply absent from the returned map.
   */
  override def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      subjects: NonEmptyList[SubjectName]
  ): UIO[Map[SubjectName, Map[LabelKey, String]]] = {
    val in = Fragments.in(fr"subject", subjects)
    run {
      sql"""SELECT subject, labels FROM cdk_governance_metadata.subjects WHERE __organization_id = $organizationId AND cluster = $clusterSlug AND $in"""
        .query[(SubjectName, Map[LabelKey, String])]
        .to[List]
        .map(_.toMap)
    }
  }

  /**
   * There is no organization filter, so matching subjects are removed for every organization using
   * this cluster slug. The affected-row count is discarded.
   */
  override def deleteSubjects(clusterSlug: ClusterSlug, subjects: NonEmptyList[String]): UIO[Unit] = {
    val in = Fragments.in(fr"subject", subjects)
    run {
      sql"DELETE FROM cdk_governance_metadata.subjects WHERE cluster = $clusterSlug AND $in".update.run
    }.unit
  }

  /**
   * This returns one row per __cluster_id with its subject count, taken across all organizations.
   */
  override def stats(): UIO[List[IndexedSubjectStats]] =
    run(
      sql"""
         select
          __cluster_id,
          count(subject)
        from cdk_governance_metadata.subjects
        group by __cluster_id
       """
        .query[IndexedSubjectStats]
        .to[List]
    )
}

object PostgresSchemaMetadataRepository {
  /**
   * buildLayer takes the datasource from GovernanceMetadataDataSource and passes the resulting
   * Database to the constructor.
   */
  val layer: RLayer[GovernanceMetadataDataSource, SchemaMetadataRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresSchemaMetadataRepository(_))
}
