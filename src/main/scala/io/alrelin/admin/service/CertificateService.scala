/*
 * Reads an organization's certificates from cdk_console.certificates through doobie and turns them
 * into the server PEMs that Kafka clients trust. The live layer wraps the
 * GovernanceMetadataDataSource's DataSource in a tranzactio Database, and KafkaClusterServiceLive
 * builds its own CertificateServiceLive on its Database.
 */
package io.alrelin.admin.service

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{RLayer, Task, UIO}

/** The certificates an organization trusts, from the console's tables. */
trait CertificateService {
  def list(organizationId: OrganizationId): Task[List[Certificate]]
  def listAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]]
}

object CertificateService {
  val live: RLayer[GovernanceMetadataDataSource, CertificateService] =
    DoobieUtils.buildLayer(_.datasource, new CertificateServiceLive(_))
}

class CertificateServiceLive(val database: Database) extends CertificateService with DoobieUtils {
  override def list(organizationId: OrganizationId): Task[List[Certificate]] =
    // Selected columns map by position onto Certificate's fields. Each call is its own
    // transaction, and database errors die rather than fail the Task.
    run(sql"SELECT id, organization_id, pem FROM cdk_console.certificates WHERE organization_id = $organizationId".query[Certificate].to[List])

  override def listAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]] =
    list(organizationId).orDie.map(_.map(KafkaServerCaPem.fromCert))
}
