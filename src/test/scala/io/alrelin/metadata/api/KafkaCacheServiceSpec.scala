/*
 * Integration tests of KafkaCacheService.live over the Postgres repositories. Topics, groups and
 * subjects read as None until an index run of the matching kind is saved, then return the indexed
 * rows stamped with that run's time. Subjects come back in 1-based pages of two. They are filtered
 * through a stub permission service that withholds one subject.
 */
package io.alrelin.metadata.api

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.metadata.api.models.*
import io.alrelin.metadata.db.TestCluster
import io.alrelin.metadata.db.models.{IndexKind, SubjectSchemas, SubjectVersions, Subjects}
import io.alrelin.metadata.db.repository.*
import io.alrelin.metadata.db.repository.IndexRepository.RunResult.Success
import org.junit.runner.RunWith
import zio.{Task, ZIO, ZLayer}
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

import java.time.Instant

@RunWith(classOf[ZTestJUnitRunner])
class KafkaCacheServiceSpec extends ZIOSpecDefault {
  private val hidden = "s-hidden"
  private val at     = Instant.parse("2024-05-01T10:00:00Z")

  // The console's RBAC, as the cache service's caller hands it in: describe on every subject but one
  private val permissions = ZLayer.succeed[PlatformPermissionService](new PlatformPermissionService {
    // Grants describe only on Subject resources that carry a Some and are not named hidden. The
    // hidden subject gets no entry, and the test expects the service to leave it out of results.
    def resolveRBAC(organizationId: OrganizationId, email: Email, resources: List[Resource]): Task[Map[Resource, Set[PlatformPermission]]] =
      ZIO.succeed(resources.collect { case r @ Resource.Subject(name, Some(_)) if name != hidden => r -> Set(PlatformPermission.KafkaSubjectsDescribe) }.toMap)
  })

  def spec = suite("KafkaCacheService.live")(
    test("topics and groups: None before a Brokers index run, then the indexed rows") {
      val k = TestCluster.fresh
      for {
        cache    <- ZIO.service[KafkaCacheService]
        // Read before any rows or run exist for this cluster.
        noTopics <- cache.getClusterTopics(k.org, k.id)
        noGroups <- cache.getClusterGroups(k.org, k.id)
        _ <- ZIO.serviceWithZIO[MetadataRepository](_.indexClusters(k.result(
               Set(k.topic("t1", 2), k.topic("t2")), Set(k.part("t1", 0, 10, size = Some(100)), k.part("t1", 1, 5)),
               groups = Set(k.group("g1", "Stable"), k.group("g2", "Empty")),
               assigns = Set(k.assign("g1", "t1", 0, Some("m1"), 7, 3), k.assign("g1", "t1", 1, Some("m2"), 4, 1)))))
        // Saving a Brokers run with time at is what turns both reads from None into Some, stamped
        // with at.
        _      <- ZIO.serviceWithZIO[IndexRepository](_.save(Success(k.org, k.id, k.slug, IndexKind.Brokers, at, 1)))
        topics <- cache.getClusterTopics(k.org, k.id)
        groups <- cache.getClusterGroups(k.org, k.id)
      } yield {
        def member(m: String, p: Int, offset: Long, lag: Long) =
          ConsumerGroupMember(Some(m), Some(s"client-$m"), None, Set(TopicPartition("t1", p, Some(offset), Some(lag))), Some("host"))
        // t1's messages are 10 + 5 = 15 from its two partitions' offset ranges, and its size is
        // Some(100) because only partition 0 has a size. t2 has no partitions, so 0 messages and
        // size None. g2 has no assignments, so its member set is empty.
        assertTrue(noTopics.isEmpty, noGroups.isEmpty, topics.map(_.cachedAt) == Some(at), groups.map(_.cachedAt) == Some(at),
          topics.toList.flatMap(_.data).map(t => (t.name: String, t.partitions, t.replicationFactor, t.messages, t.size, t.partitionData.toSet)).toSet == Set(
            ("t1", 2, 2, 15L, Some(100L), Set(TopicPartitionCache(0, 0, 10, 10, Some(100)), TopicPartitionCache(1, 0, 5, 5, None))),
            ("t2", 0, 1, 0L, None, Set.empty)),
          groups.toList.flatMap(_.data).map(g => (g.name, g.state) -> g.members.toSet).toMap ==
            Map(("g1", "Stable") -> Set(member("m1", 0, 7, 3), member("m2", 1, 4, 1)), ("g2", "Empty") -> Set.empty))
      }
    },
    test("subjects: None before a Schemas index run, then 1-based pages of the subjects the caller may describe") {
      val k     = TestCluster.fresh
      val names = List("s-a", "s-b", "s-c", hidden)
      val index = SchemaMetadataRepository.IndexationResult(k.org, k.id, k.slug, names.map(Subjects(k.org, k.id, k.slug, _)),
        Seq(SubjectSchemas(k.org, k.id, k.slug, 1, SchemaType.JSON, "{}")), names.map(SubjectVersions(k.org, k.id, k.slug, _, 1, 1)))
      def page(n: Int, contains: Option[String] = None) =
        ZIO.serviceWithZIO[KafkaCacheService](_.getSubjects(k.org, k.id, k.slug, Email("dev@example.com"), n, 2, contains))
      for {
        before  <- page(1)
        _       <- ZIO.serviceWithZIO[SchemaMetadataRepository](_.indexSchemas(index))
        _       <- ZIO.serviceWithZIO[IndexRepository](_.save(Success(k.org, k.id, k.slug, IndexKind.Schemas, at, 1)))
        // Three visible subjects at two per page give sizes 2, 1 and 0. Every page reports
        // pageCount 2, including the empty third page.
        pages   <- ZIO.foreach(List(1, 2, 3))(page(_))
        // "-B" still matches "s-b", so the contains filter ignores case; one match gives pageCount
        // 1.
        onlyB   <- page(1, Some("-B"))
        // "hidden" matches only the withheld subject, giving no subjects and pageCount 0. That
        // shows the count is taken after the permission filter.
        onlyHid <- page(1, Some("hidden"))
      } yield {
        val listed = pages.map(_.toList.flatMap(_.subjects.map(_.subject)))
        assertTrue(
          before.isEmpty,
          listed.map(_.size) == List(2, 1, 0),
          listed.flatten.sorted == List("s-a", "s-b", "s-c"),
          pages.map(_.map(_.pageCount)) == List.fill(3)(Some(2)),
          onlyB.map(r => (r.subjects.map(_.subject), r.pageCount)) == Some((List("s-b"), 1)),
          onlyHid.map(r => (r.subjects, r.pageCount)) == Some((Nil, 0))
        )
      }
    }
  ).provideShared(
    GovernanceMetadataDataSource.layer >>>
      (PostgresMetadataRepository.layer ++ PostgresIndexRepository.layer ++ PostgresSchemaMetadataRepository.layer) ++ permissions >+>
      KafkaCacheService.live
  )
}
