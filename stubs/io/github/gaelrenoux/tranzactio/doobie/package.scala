// Small replacement of tranzactio's doobie module (not served for Scala 3): runs doobie programs in
// one JDBC transaction per call, on the served tranzactio-core's DbException.
package io.github.gaelrenoux.tranzactio

import _root_.doobie.{ConnectionIO, Transactor}
import _root_.doobie.implicits.*
import _root_.doobie.util.transactor.Strategy
import zio.interop.catz.*
import zio.{Task, ZEnvironment, ZIO}

import javax.sql.DataSource

package object doobie {

  /** A transactor bound to the one JDBC connection of the running transaction. */
  type Connection = Transactor[Task]

  type TranzactIO[A] = ZIO[Connection, DbException, A]

  def tzio[A](query: => ConnectionIO[A]): TranzactIO[A] =
    ZIO.serviceWithZIO[Connection](transactor => query.transact(transactor)).mapError(DbException.Wrapped(_))

  trait Database {

    /** Runs the effect in a transaction: committed on success, rolled back on failure. */
    def transactionOrDie[R, E, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A]
  }

  object Database {
    def fromDatasource(dataSource: DataSource): Database = new Database {
      def transactionOrDie[R, E, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A] =
        ZIO.acquireReleaseExitWith(
          ZIO.attemptBlocking { val c = dataSource.getConnection; c.setAutoCommit(false); c }.orDie
        )((c, exit) => ZIO.attemptBlocking { if (exit.isSuccess) c.commit() else c.rollback(); c.close() }.orDie) { c =>
          val transactor = Transactor.strategy.set(Transactor.fromConnection[Task](c, None), Strategy.void)
          zio.provideSomeEnvironment[R](_ ++ ZEnvironment(transactor))
        }
    }
  }
}
