/*
 * Immutable record pairing a subject name and Int version with the Int schemaId used in
 * SubjectSchemas, scoped the same way.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId

final case class SubjectVersions(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    subject: String,
    version: Int,
    schemaId: Int
)
