/*
 * Models the record of one indexing run for a cluster and the kind of data it indexed, with a
 * doobie mapping that stores each kind as its name string.
 */
package io.alrelin.metadata.db.models

import doobie.util.meta.Meta
import enumeratum.{Enum, EnumEntry}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

import java.time.Instant

final case class IndexRuns(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    success: Boolean,
    kind: IndexKind,
    errorMessage: Option[String],
    lastSuccessAt: Option[Instant],
    timestamp: Instant,
    durationMillis: Long
)

sealed trait IndexKind extends EnumEntry

object IndexKind extends Enum[IndexKind] {
  case object Brokers extends IndexKind
  case object Schemas extends IndexKind
  case object Connects extends IndexKind

  override val values: IndexedSeq[IndexKind] = IndexedSeq(Brokers, Schemas, Connects)

  implicit val doobieMeta: Meta[IndexKind] =
    // Writing stores entryName, so Schemas becomes "Schemas"; reading an unrecognized string
    // yields a Left with "Unknown IndexKind …" and fails that row's decode.
    Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown IndexKind $s"))(_.entryName)
}
