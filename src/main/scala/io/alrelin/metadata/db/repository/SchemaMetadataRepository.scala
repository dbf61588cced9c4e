/*
 * Declares the storage contract for schema-registry metadata kept per cluster. It covers reading
 * subjects, their schemas and versions by cluster slug, writing one indexing pass at once,
 * deleting subjects, and storing and reading labels per subject within an organization. Every
 * method returns UIO, so no failure appears in the types. IndexationResult bundles the three
 * collections produced for one cluster with its organization, id and slug, so indexSchemas
 * receives them together.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.clusters
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.schemaregistry.*
import io.alrelin.metadata.db.models.*
import zio.*

trait SchemaMetadataRepository {
  def getSubjects(clusterSlug: clusters.values.ClusterSlug): UIO[List[Subjects]]

  def getSubjectsSchema(clusterSlug: clusters.values.ClusterSlug): UIO[List[SubjectSchemas]]

  def getSubjectVersions(clusterSlug: clusters.values.ClusterSlug): UIO[List[SubjectVersions]]

  def indexSchemas(index: SchemaMetadataRepository.IndexationResult): UIO[Unit]

  def getSubjectsAndLatestSchema(
      clusterSlug: clusters.values.ClusterSlug,
      names: List[String]
  ): UIO[List[SubjectAndLatestSchema]]

  def getSubjectsFromSchemaId(clusterSlug: clusters.values.ClusterSlug, schemaId: Int): UIO[List[Subjects]]

  def getSubjectsAndLatestSchemaById(
      clusterSlug: clusters.values.ClusterSlug,
      schemaLatestId: Int
  ): UIO[List[SubjectAndLatestSchema]]

  def getSubjectsName(clusterSlug: clusters.values.ClusterSlug, contains: String = ""): UIO[List[String]]

  /**
   * Taking a NonEmptyList means a caller cannot request the deletion of zero subjects.
   */
  def deleteSubjects(clusterSlug: clusters.values.ClusterSlug, subjects: NonEmptyList[String]): UIO[Unit]

  /**
   * Writes accept only UserDefinedLabelKey, while the label reads below return the wider LabelKey
   * type.
   */
  def upsertLabels(
      organizationId: OrganizationId,
      cluster: ClusterId,
      clusterSlug: ClusterSlug,
      subject: SubjectName,
      labels: Map[UserDefinedLabelKey, String]
  ): UIO[Boolean]

  def getLabelsBySubject(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      subject: SubjectName
  ): UIO[Option[Map[LabelKey, String]]]

  /**
   * Batch form of getLabelsBySubject that returns a map keyed by subject name; the NonEmptyList
   * rules out an empty request.
   */
  def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      subjects: cats.data.NonEmptyList[SubjectName]
  ): UIO[Map[SubjectName, Map[LabelKey, String]]]

  def stats(): UIO[List[IndexedSubjectStats]]
}

object SchemaMetadataRepository {
  /**
   * Carries both ClusterId and ClusterSlug because the trait's methods key on either one.
   */
  final case class IndexationResult(
      organization: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      subjects: Seq[Subjects],
      subjectsSchemas: Seq[SubjectSchemas],
      subjectsVersions: Seq[SubjectVersions]
  )
}
