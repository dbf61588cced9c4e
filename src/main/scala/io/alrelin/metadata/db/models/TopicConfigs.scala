package io.alrelin.metadata.db.models

import doobie.{Read, Write}
import doobie.postgres.implicits._
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName

import java.util.UUID

/**
 * Sealed abstract case class: no apply or copy is generated, so values come only from make or the
 * doobie Read.
 */
sealed abstract case class TopicConfigs(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    __id: UUID,
    cluster: ClusterSlug,
    topic: TopicName,
    key: String,
    value: String,
    source: String
)

/**
 * make sets __id to a version 3 UUID of "topic#key", so equal topic and key give equal ids
 * whatever the cluster.
 */
object TopicConfigs {
  /* This is our convenient type Tuple of all the fields from TopicConfigs in the same order from up above. Used as an
   * intermediate step between our Read/Write instances
   */
  private type TupleType = (OrganizationId, ClusterId, UUID, ClusterSlug, TopicName, String, String, String)

  // The id is derived deterministically from the topic and the config key
  def make(
      __organizationId: OrganizationId,
      __clusterId: ClusterId,
      cluster: ClusterSlug,
      topic: TopicName,
      key: String,
      value: String,
      source: String
  ): TopicConfigs = new TopicConfigs(
    __organizationId,
    __clusterId,
    UUID.nameUUIDFromBytes(s"$topic#$key".getBytes()),
    cluster,
    topic,
    key,
    value,
    source
  ) {}

  implicit val doobieRead: Read[TopicConfigs] =
    Read[TupleType].map {
      case (orgId, clusterId, id, cluster, topicName, key, value, source) =>
        // Rows keep their stored id; it is not recomputed through make.
        new TopicConfigs(orgId, clusterId, id, cluster, topicName, key, value, source) {}
    }

  implicit val doobieWrite: Write[TopicConfigs] =
    // Field order must match TupleType, which fixes the written column order.
    Write[TupleType].contramap(t =>
      (t.__organizationId, t.__clusterId, t.__id, t.cluster, t.topic, t.key, t.value, t.source)
    )
}
