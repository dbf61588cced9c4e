package io.alrelin.metadata.db.repository

import io.alrelin.metadata.db.repository.LeaderElectionRepository.{ElectionResult, LeaderId}
import zio.UIO

import java.time.Instant

/**
 * Perform [Leader Election] for instances.
 *
 * Only a single instance can be leader at a time, the others will follow.
 *
 * After an instance becomes leader or follower, it must refresh periodically that status.
 */
trait LeaderElectionRepository:

  /**
   * Try to become leader during the provided time interval
   *
   * Returns the state of the leadership after this request (i.e. leader or follower)
   */
  def electLeader(
      leaderId: LeaderId,
      now: Option[Instant] = None,
      interval: Option[Long] = None
  ): UIO[ElectionResult]

  /**
   * Delete the current leader.
   */
  def deleteLeader(leaderId: LeaderId): UIO[Unit]

object LeaderElectionRepository:
  enum ElectionResult:
    /** The instance is the current leader */
    case Leader(/** The next timestamp this election must be renewed */ nextTimestamp: Instant)

    /** The instance in not the leader */
    case Follower(
        currentLeaderId: LeaderId,
        /** The next timestamp this election must be renewed */
        nextTimestamp: Instant
    )

    /**
     * The match is exhaustive, so adding a result case forces this to be updated.
     */
    def isLeader: Boolean = this match
      case Leader(_)      => true
      case Follower(_, _) => false

  /**
   * The unique id used to identify a leader.
   *
   * Once an application is promoted a leader, it must loop periodically to renew the leadership.
   */
  opaque type LeaderId = String
  /**
   * Each call gives a new random id, so an instance must keep its id across renewals.
   */
  object LeaderId:

    /** Generate a random LeaderId */
    def make: LeaderId = java.util.UUID.randomUUID().toString

    import doobie.*
    import doobie.postgres.implicits.*

    /**
     * Inside this companion LeaderId is known to be a String, so the string codec type-checks
     * here; elsewhere doobie can read and write LeaderId as text without unwrapping it.
     */
    given meta: Meta[LeaderId] = Meta.StringMeta
