/*
 * Indexes one cluster's schema registry. It streams subjects, schemas and versions from the
 * registry and deduplicates them. It then drops the rows the cluster's previous hashes already
 * cover, deletes stored subjects that are no longer listed, and writes the rest. Next it saves the
 * new hashes in the shared Ref. Every run, failed or not, is recorded in the index repository with
 * its duration before any error is returned.
 */
package io.alrelin.metadata.indexer.core

import cats.data.NonEmptyList
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.models.{IndexKind, SubjectSchemas, SubjectVersions, Subjects}
import io.alrelin.metadata.db.repository.IndexRepository.RunResult
import io.alrelin.metadata.db.repository.{IndexRepository, SchemaMetadataRepository}
import io.alrelin.metadata.indexer.core.service.IndexRegistryMetrics
import io.alrelin.metadata.indexer.core.utils.HashFilter
import zio.*

object SchemaRegistryIndexer {

  /**
   * Wraps both a failure to create the registry client and any failure during indexation.
   */
  final case class IndexationError(err: Throwable)

  /**
   * Counts are of the deduplicated subjects and schemas, not of the rows actually written.
   */
  final case class Result(subjectSchemasCount: Int, subjectsCount: Int)

  /** Hashes of the rows stored by the previous run of a cluster, so that unchanged rows are not written again. */
  final case class ClusterFilters(
      subjects: HashFilter[Subjects] = HashFilter[Subjects](_.toString),
      schemas: HashFilter[SubjectSchemas] = HashFilter[SubjectSchemas](_.toString),
      versions: HashFilter[SubjectVersions] = HashFilter[SubjectVersions](_.toString)
  )

  /**
   * Keyed by cluster id, so a cluster's first run starts with empty filters and writes every row.
   */
  type FilterState = Map[ClusterId, ClusterFilters]
  object FilterState {
    def apply(): FilterState = Map.empty
  }

  /** Indexes the cluster's schema registry; None when the cluster has none. */
  def run(
      schemaRepository: SchemaMetadataRepository,
      indexRepository: IndexRepository,
      cluster: KafkaCluster,
      state: Ref[FilterState]
  ): ZIO[IndexerConnectionManager & Scope, IndexationError, Option[Result]] =
    // The client comes back as an Option; ZIO.foreach over None does nothing and yields None,
    // which covers a cluster without a registry.
    ZIO
      .serviceWithZIO[IndexerConnectionManager](_.mkRegistryClient(cluster.id))
      .mapError(IndexationError.apply)
      .flatMap(ZIO.foreach(_) { client =>
        val indexation = for {
          // runFold concatenates every streamed chunk into one Result before any filtering, so the
          // whole registry is held in memory at once.
          all <- SchemasIndexation
                   .index(cluster, client)
                   .runFold(SchemasIndexation.Result.empty)((all, chunk) =>
                     SchemasIndexation.Result(all.subjectSchemas ++ chunk.subjectSchemas, all.subjects ++ chunk.subjects, all.subjectVersions ++ chunk.subjectVersions)
                   )
          subjects  = all.subjects.distinct
          // distinctBy keeps the first schema seen for each schemaId, while subjects are
          // deduplicated by full equality.
          schemas   = all.subjectSchemas.distinctBy(_.schemaId)
          filters  <- state.get.map(_.getOrElse(cluster.id, ClusterFilters()))
          (subjectFilter, newSubjects)  = filters.subjects.filterOutOldValues(subjects)
          (schemaFilter, newSchemas)    = filters.schemas.filterOutOldValues(schemas)
          (versionFilter, newVersions)  = filters.versions.filterOutOldValues(all.subjectVersions)
          stored   <- schemaRepository.getSubjectsName(cluster.clusterSlug)
          // Subjects that are stored but no longer listed get deleted: stored [a, b, c] against
          // listed [a, c] deletes only b. An empty diff gives None from NonEmptyList.fromList, so
          // no delete call is made.
          _        <- ZIO.foreachDiscard(NonEmptyList.fromList(stored.diff(subjects.map(_.subject))))(schemaRepository.deleteSubjects(cluster.clusterSlug, _))
          _        <- schemaRepository.indexSchemas(
                        SchemaMetadataRepository.IndexationResult(cluster.organizationId, cluster.id, cluster.clusterSlug, newSubjects, newSchemas, newVersions)
                      )
          // The Ref changes only after indexSchemas succeeds. A failed run therefore keeps the old
          // filters, and the next run offers the same rows again.
          _        <- state.update(_.updated(cluster.id, ClusterFilters(subjectFilter, schemaFilter, versionFilter)))
        } yield Result(subjectSchemasCount = schemas.size, subjectsCount = subjects.size)

        (indexation @@ IndexRegistryMetrics.clusterDuration(cluster)).either.timed.flatMap { case (duration, result) =>
          // The run result is saved before the error is rethrown, so failures are recorded too,
          // with the measured duration in milliseconds.
          Clock.instant.flatMap { now =>
            indexRepository.save(result match {
              case Left(error) =>
                // getMessage can be null, so the stored message falls back to the error's
                // toString.
                RunResult.Failure(cluster.organizationId, cluster.id, cluster.clusterSlug, IndexKind.Schemas, now, Option(error.getMessage).getOrElse(error.toString), duration.toMillis)
              case Right(_) =>
                RunResult.Success(cluster.organizationId, cluster.id, cluster.clusterSlug, IndexKind.Schemas, now, duration.toMillis)
            })
          } *> ZIO.fromEither(result).mapError(IndexationError.apply)
        }
      })
}
