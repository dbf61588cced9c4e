/*
 * Reports whether this process holds leadership: always true in the standalone layer, or by
 * polling a repository-backed election. The repository layer creates a Boolean ref, starts a
 * scoped background fiber that calls electLeader every ten seconds and writes each result into the
 * ref, and isLeader only reads that ref. Any failure sets the flag back to false. When the fiber
 * exits, the leader record for this id is deleted.
 */
package io.alrelin.metadata.indexer.core.service

import io.alrelin.metadata.db.repository.LeaderElectionRepository
import zio.{Duration, Fiber, Ref, Schedule, Scope, UIO, ZIO, ZLayer}
import zio.stream.ZStream

trait LeaderElectionService {
  def isLeader: UIO[Boolean]
}

object LeaderElectionService {
  /**
   * For single-instance use: every caller is always leader, with no repository involved.
   */
  def standalone: ZLayer[Any, Nothing, LeaderElectionService] = ZLayer.succeed {
    new LeaderElectionService {
      override def isLeader: UIO[Boolean] = ZIO.succeed(true)
    }
  }

  def layer: ZLayer[LeaderElectionRepository, Nothing, LeaderElectionService] =
    ZLayer.scoped {
      for {
        repository <- ZIO.service[LeaderElectionRepository]
        // Starts false, so isLeader reports false until the first election round completes.
        leaderRef <- Ref.make[Boolean](false)
        // One id is made per layer build and reused for electing, logging and the final delete.
        leaderId = LeaderElectionRepository.LeaderId.make
        _ <- runBackground(repository, leaderId, leaderRef)
      } yield new LeaderElectionService {
        override def isLeader: UIO[Boolean] = leaderRef.get
      }
    }

  private def runBackground(
      repository: LeaderElectionRepository,
      leaderId: LeaderElectionRepository.LeaderId,
      leaderRef: Ref[Boolean]
  ): ZIO[Scope, Nothing, Fiber.Runtime[Nothing, Boolean]] = {
    // Stores the election result in the shared ref and also returns it, so the fold can detect
    // transitions.
    val refreshLeadership = repository.electLeader(leaderId).flatMap { result =>
      leaderRef.set(result.isLeader).map(_ => result.isLeader)
    }

    ZStream
      .repeatZIOWithSchedule(
        refreshLeadership.catchAllCause(cause => ZIO.logCause(cause) *> leaderRef.set(false).as(false)),
        Schedule.spaced(Duration.fromSeconds(10))
      )
      .runFoldZIO(false) {
        // Only transitions are logged; steady states pass through silently.
        case (false, true) =>
          ZIO.logInfo(s"This console instance ($leaderId) has been elected as leader.").as(true)
        case (true, false) =>
          ZIO.logInfo(s"This console instance ($leaderId) isn't leader anymore.").as(false)
        // The fold's state always becomes the latest result, so the next round compares against
        // it.
        case (_, isLeader) => ZIO.succeed(isLeader)
      }
      .onExit(_ => repository.deleteLeader(leaderId).ignoreLogged)
      .forkScoped
  }
}
