/*
 * Immutable record naming one subject, scoped by organization, cluster id and slug like its
 * sibling records.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

final case class Subjects(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    subject: String
)
