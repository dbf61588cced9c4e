/*
 * UUID subtype naming an organization; ExtendedSub carries over the UUID's doobie and circe
 * codecs.
 */
package io.alrelin.core.domain.organization

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.util.UUID

object OrganizationId extends Subtype[UUID] with ExtendedSub[UUID]
type OrganizationId = OrganizationId.Type
