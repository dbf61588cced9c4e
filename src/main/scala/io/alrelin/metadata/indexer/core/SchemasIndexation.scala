/*
 * Converts every schema a schema registry client streams into database rows for one Kafka cluster.
 * index takes the stream from getSchemas, and toSchemas turns each chunk into one Result holding
 * three row sets: one row per schema id, per subject and per subject-version pair. The rows are
 * built chunk by chunk, so a subject or schema id that appears in two chunks produces rows in both
 * Results.
 */
package io.alrelin.metadata.indexer.core

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaWithSubject
import io.alrelin.metadata.db.models.{SubjectSchemas, SubjectVersions, Subjects}
import zio.Chunk
import zio.stream.ZStream

object SchemasIndexation {

  final case class Result(
      subjectSchemas: Seq[SubjectSchemas],
      subjects: Seq[Subjects],
      subjectVersions: Seq[SubjectVersions]
  )

  object Result {
    def empty: Result = Result(Nil, Nil, Nil)
  }

  def index(
      cluster: KafkaCluster,
      client: ConfluentSchemaRegistryClient
  ): ZStream[Any, Throwable, Result] =
    getSchemas(client).mapChunks { schemas =>
      val (subjectSchemas, subjects, subjectVersions) = toSchemas(cluster, schemas)
      Chunk.single(Result(subjectSchemas, subjects.toSeq, subjectVersions.toSeq))
    }

  private def getSchemas(client: ConfluentSchemaRegistryClient): ZStream[Any, Throwable, SchemaWithSubject] =
    client.getAllSchemas()

  private def toSchemas(
      cluster: KafkaCluster,
      schemas: Chunk[SchemaWithSubject]
  ): (Chunk[SubjectSchemas], Iterable[Subjects], Iterable[SubjectVersions]) = {
    // For example, (s1, v1, id 7), (s1, v2, id 7) and (s2, v1, id 9) give two Subjects keys and
    // three SubjectVersions rows.
    val schemaBySubject = schemas
      .groupBy(_.subject)
      .map((subject, schemas) => {
        (
          Subjects(
            cluster.organizationId,
            cluster.id,
            cluster.clusterSlug,
            subject
          ),
          schemas.map(schema =>
            SubjectVersions(
              __organizationId = cluster.organizationId,
              __clusterId = cluster.id,
              cluster = cluster.clusterSlug,
              subject = subject,
              version = schema.version,
              schemaId = schema.id
            )
          )
        )
      })
    // Several subject versions can share one schema id, so only the first occurrence of each id is
    // kept. The example above yields two SubjectSchemas rows.
    val distinctSchemas = schemas.distinctBy(_.id)

    (
      distinctSchemas.map(s =>
        SubjectSchemas(
          __organizationId = cluster.organizationId,
          __clusterId = cluster.id,
          cluster = cluster.clusterSlug,
          schemaId = s.id,
          `type` = s.`type`,
          schema = s.schema
        )
      ),
      schemaBySubject.keys,
      schemaBySubject.values.flatten
    )
  }
}
