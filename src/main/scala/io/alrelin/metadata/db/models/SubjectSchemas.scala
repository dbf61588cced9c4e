/*
 * Immutable record holding one schema's text and SchemaType under an Int schemaId, scoped by
 * organization, cluster id and cluster slug.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType

/**
 * The `type` field needs backticks because type is a Scala keyword.
 */
final case class SubjectSchemas(
    __organizationId: OrganizationId,
    __clusterId: ClusterId,
    cluster: ClusterSlug,
    schemaId: Int,
    `type`: SchemaType,
    schema: String
)
