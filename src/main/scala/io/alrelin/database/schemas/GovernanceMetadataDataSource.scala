/*
 * Builds the PostgreSQL DataSource on which the doobie services here are layered, after running
 * the bundled governance_metadata.sql script against it.
 */
package io.alrelin.database.schemas

import org.postgresql.ds.PGSimpleDataSource
import zio.{Task, TaskLayer, ZIO, ZLayer}

import javax.sql.DataSource
import scala.io.Source

final case class GovernanceMetadataDataSource(datasource: DataSource)

object GovernanceMetadataDataSource {

  final case class Settings(url: String, user: String, password: String)

  object Settings {
    /**
     * Each setting comes from its environment variable when that is set, and otherwise from a
     * local default.
     */
    def fromEnv: Settings = Settings(
      sys.env.getOrElse("DATABASE_URL", "jdbc:postgresql://localhost:5432/alrelin"),
      sys.env.getOrElse("DATABASE_USER", "postgres"),
      sys.env.getOrElse("DATABASE_PASSWORD", "postgres")
    )
  }

  val layer: TaskLayer[GovernanceMetadataDataSource] = ZLayer(make(Settings.fromEnv))

  /** Connects to PostgreSQL and creates whatever the schema lacks. */
  def make(settings: Settings): Task[GovernanceMetadataDataSource] = ZIO.attemptBlocking {
    // A PGSimpleDataSource opens a new connection on each getConnection; it has no pool.
    val source = new PGSimpleDataSource()
    source.setURL(settings.url)
    source.setUser(settings.user)
    source.setPassword(settings.password)
    val schema     = Source.fromResource("governance_metadata.sql").mkString
    val connection = source.getConnection
    try {
      // The script runs in one transaction. If execute throws, commit is skipped, the connection
      // is still closed, and make fails.
      connection.setAutoCommit(false)
      connection.createStatement().execute(schema)
      connection.commit()
    } finally connection.close()
    GovernanceMetadataDataSource(source)
  }
}
