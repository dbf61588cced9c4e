package io.alrelin.devtools.api.core.model.acl

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** A Kafka ACL principal, e.g. "User:alice". */
object AclPrincipal extends Subtype[String] with ExtendedSub[String]
type AclPrincipal = AclPrincipal.Type
