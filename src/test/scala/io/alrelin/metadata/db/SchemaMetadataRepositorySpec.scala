/*
 * Checks the Postgres schema-metadata repository against a real database: one test indexes
 * subjects, schemas and versions for a fresh cluster and then runs the lookups, the search, the
 * stats and the delete on those rows, and the other stores subject labels and reads them back.
 * Both tests get one data source and repository from the shared layer, so each works on its own
 * fresh cluster to keep its rows apart.
 */
package io.alrelin.metadata.db

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.metadata.db.models.*
import io.alrelin.metadata.db.repository.{PostgresSchemaMetadataRepository, SchemaMetadataRepository}
import io.alrelin.metadata.db.repository.SchemaMetadataRepository.IndexationResult
import org.junit.runner.RunWith
import zio.ZIO
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.util.UUID

@RunWith(classOf[ZTestJUnitRunner])
class SchemaMetadataRepositorySpec extends ZIOSpecDefault {

  def spec = suite("PostgresSchemaMetadataRepository")(
    test("indexSchemas; the latest version with a stored schema wins; lookups by id and name; delete; stats") {
      // Each test creates its own cluster, so it only sees its own rows in the shared database.
      val k = TestCluster.fresh
      // Builds a version row for cluster k that maps subject s at version v to schema id id.
      def version(s: String, v: Int, id: Int) = SubjectVersions(k.org, k.id, k.slug, s, v, id)
      val index = IndexationResult(k.org, k.id, k.slug,
        Seq("orders-value", "users-value").map(Subjects(k.org, k.id, k.slug, _)),
        Seq(1, 2).map(id => SubjectSchemas(k.org, k.id, k.slug, id, SchemaType.AVRO, s"s$id")),
        // schema 99 is not stored, so orders' version 3 does not count
        Seq(version("orders-value", 1, 1), version("orders-value", 2, 2), version("orders-value", 3, 99), version("users-value", 1, 2)))
      // Orders resolves to its version 2 with schema 2 ("s2"), because its version 3 points at
      // schema 99, which was never stored.
      val orders = SubjectAndLatestSchema("orders-value", 2, SchemaType.AVRO, "s2", 2, 2)
      // Users has one version, and it points at schema 2, so both subjects end on the same schema
      // text.
      val users  = SubjectAndLatestSchema("users-value", 2, SchemaType.AVRO, "s2", 1, 1)
      for {
        repo   <- ZIO.service[SchemaMetadataRepository]
        _      <- repo.indexSchemas(index)
        latest <- repo.getSubjectsAndLatestSchema(k.slug, List("orders-value", "users-value"))
        // An empty name list gives an empty result rather than every subject.
        none   <- repo.getSubjectsAndLatestSchema(k.slug, Nil)
        // Schema 2 is the latest counting schema of both subjects, so both come back.
        byId2  <- repo.getSubjectsAndLatestSchemaById(k.slug, 2)
        // Schema 1 is only orders' version 1, which is not its latest, so nothing matches.
        byId1  <- repo.getSubjectsAndLatestSchemaById(k.slug, 1)
        // Unlike the lookup by id, this one matches any version, so orders is found through its
        // version 1.
        from1  <- repo.getSubjectsFromSchemaId(k.slug, 1)
        // Indexes again with only users' version 1 pointing at schema 1; orders' old version rows
        // stay, so a second lookup of schema 1 finds both subjects.
        _      <- repo.indexSchemas(index.copy(subjectsVersions = Seq(version("users-value", 1, 1))))
        from1b <- repo.getSubjectsFromSchemaId(k.slug, 1)
        // Matches "orders-value" even though the search text is upper case.
        named  <- repo.getSubjectsName(k.slug, "ORD")
        // The stats cover every cluster in the database, so the assertion keeps only this
        // cluster's row, which has 2 subjects.
        stats  <- repo.stats()
        _      <- repo.deleteSubjects(k.slug, NonEmptyList.of("orders-value"))
        left   <- repo.getSubjectsName(k.slug)
      } yield assertTrue(
        latest.toSet == Set(orders, users),
        none.isEmpty,
        byId2.toSet == Set(orders, users),
        byId1.isEmpty,
        from1.map(_.subject) == List("orders-value"),
        from1b.map(_.subject).toSet == Set("orders-value", "users-value"),
        named == List("orders-value"),
        stats.filter(_.clusterId == k.id) == List(IndexedSubjectStats(k.id, 2)),
        left == List("users-value")
      )
    },
    test("subject labels: only a change reports true, re-indexing keeps them, unknown subjects are absent") {
      // The labels are keyed by subject name within the cluster slug.
      val (k, s) = (TestCluster.fresh, SubjectName("orders-value"))
      val labels = Map(UserDefinedLabelKey(LabelKey("team")) -> "a")
      for {
        repo    <- ZIO.service[SchemaMetadataRepository]
        // Returns true when the stored labels change; the identical second call returns false.
        created <- repo.upsertLabels(k.org, k.id, k.slug, s, labels)
        same    <- repo.upsertLabels(k.org, k.id, k.slug, s, labels)
        // re-indexed under a new cluster id, so the row is updated
        moved    = ClusterId(UUID.randomUUID())
        // Indexing the subject under a new cluster id must keep its labels, which the next read
        // shows.
        _       <- repo.indexSchemas(IndexationResult(k.org, moved, k.slug, Seq(Subjects(k.org, moved, k.slug, "orders-value")), Nil, Nil))
        one     <- repo.getLabelsBySubject(k.org, k.slug, s)
        // An unknown subject gives None rather than an empty map.
        missing <- repo.getLabelsBySubject(k.org, k.slug, SubjectName("nope"))
        // The map only has entries for subjects that have labels, so "nope" is absent.
        many    <- repo.getLabels(k.org, k.slug, NonEmptyList.of(s, SubjectName("nope")))
      } yield assertTrue(created, !same, one == Some(Map(LabelKey("team") -> "a")), missing.isEmpty, many == Map(s -> one.get))
    }
  ).provideShared(GovernanceMetadataDataSource.layer >>> PostgresSchemaMetadataRepository.layer)
}
