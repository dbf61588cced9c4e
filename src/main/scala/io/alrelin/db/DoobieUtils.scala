/*
 * Shared doobie plumbing: a mixin whose run executes a query in its own tranzactio transaction, a
 * builder for service layers, an IN-clause helper and a UUID reader.
 */
package io.alrelin.db

import cats.data.NonEmptyList
import doobie.{ConnectionIO, Fragment, Fragments, Get, Put}
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.{Connection, Database, tzio}
import zio.prelude.NonEmptySet
import zio.{RLayer, Tag, UIO, ZIO, ZLayer}

import java.util.UUID
import javax.sql.DataSource

/** Mixed into the repositories: runs their queries in a transaction and derives doobie's Read/Write. */
trait DoobieUtils extends doobie.generic.AutoDerivation {
  def database: Database

  /** Longest list of values put in one SQL IN clause. */
  def maxInSqlClauseSize: Int = 1000

  def run[A](query: ConnectionIO[A]): UIO[A] = run(tzio(query))

  /**
   * Both transaction errors and query errors become defects, so callers see a UIO that never
   * fails.
   */
  def run[A](query: ZIO[Connection, DbException, A]): UIO[A] = database.transactionOrDie(query).orDie
}

object DoobieUtils {

  def buildLayer[S: Tag](datasource: GovernanceMetadataDataSource => DataSource, make: Database => S): RLayer[GovernanceMetadataDataSource, S] =
    ZLayer.fromFunction((source: GovernanceMetadataDataSource) => make(Database.fromDatasource(datasource(source))))

  object CustomFragments {
    def in[A: Put](column: Fragment, values: NonEmptySet[A]): Fragment =
      // fromListUnsafe cannot throw here because the set is non-empty, and the set has already
      // removed duplicates.
      Fragments.in(column, NonEmptyList.fromListUnsafe(values.toSet.toList))
  }

  object Implicits {
    /**
     * Reads UUIDs through the PostgreSQL uuid type.
     */
    implicit val memaidUuidGet: Get[UUID] = doobie.postgres.implicits.UuidType.get
  }
}
