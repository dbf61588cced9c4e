package io.alrelin.admin.domain.models

import io.alrelin.core.domain.organization.OrganizationId

/** A certificate an organization trusts; `encoded` holds its PEM text. */
final case class Certificate(id: Long, organizationId: OrganizationId, encoded: String)
