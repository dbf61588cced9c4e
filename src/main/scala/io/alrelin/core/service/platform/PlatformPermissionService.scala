package io.alrelin.core.service.platform

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.Task

/** The console's RBAC: whoever uses the cache service hands in an implementation. */
trait PlatformPermissionService {
  def resolveRBAC(organizationId: OrganizationId, email: Email, resources: List[Resource]): Task[Map[Resource, Set[PlatformPermission]]]
}

enum PlatformPermission {
  case KafkaSubjectsDescribe
}

enum Resource {
  case Subject(name: String, cluster: Option[String])
}
