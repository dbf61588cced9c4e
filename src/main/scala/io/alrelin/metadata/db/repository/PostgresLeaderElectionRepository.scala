/*
 * Runs leader election on a single Postgres row with id 0, through doobie queries passed to
 * DoobieUtils.run. electLeader upserts the caller as leader when it already holds the row or the
 * holder's timestamp has expired. It then reads the row back and reports Leader or Follower, along
 * with the time that lease ends. deleteLeader drops the caller's row so the next insert wins
 * without conflict. The companion builds a ZIO layer from the governance datasource.
 */
package io.alrelin.metadata.db.repository

import doobie.implicits.toSqlInterpolator
import io.alrelin.database.schemas.GovernanceMetadataDataSource
import doobie.postgres.implicits._
import io.alrelin.db.DoobieUtils
import io.alrelin.metadata.db.repository.LeaderElectionRepository.{ElectionResult, LeaderId}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{RLayer, UIO}

import java.time.Instant

class PostgresLeaderElectionRepository(val database: Database) extends LeaderElectionRepository with DoobieUtils {

  /**
   * Lease length used when electLeader gets no interval.
   */
  private val DefaultLeaderIntervalInMs = 60000L // 60seconds

  override def electLeader(leaderId: LeaderId, now: Option[Instant] = None, interval: Option[Long] = None): UIO[ElectionResult] = {
    // A given instant is bound as a parameter; otherwise the database clock NOW() is used for both
    // the write and the expiry check.
    val currentTimeMs = now.map(now => sql"$now").getOrElse(sql"NOW()")
    val leaderIntervalMs = interval.getOrElse(DefaultLeaderIntervalInMs)
    run {
      // Update the record for id=0 (single record) if either:
      //  - the record is already owned by the current process
      //  - or the last update is older than the leader interval
      sql"""
        INSERT INTO cdk_governance_metadata.leaders (id, leader_id, last_ts) VALUES (0, $leaderId, $currentTimeMs)
        ON CONFLICT (id) DO UPDATE
          SET leader_id = $leaderId, last_ts = $currentTimeMs
          WHERE cdk_governance_metadata.leaders.leader_id = $leaderId OR (cdk_governance_metadata.leaders.last_ts + ($leaderIntervalMs||' milliseconds')::interval) < $currentTimeMs
      """.update.run
        // retrieve the current leader information
        .flatMap(_ =>
          sql"SELECT leader_id, last_ts FROM cdk_governance_metadata.leaders WHERE id=0"
            .query[(LeaderId, Instant)]
            .unique
            .map { case current @ (_, lastUpdate) => (current, lastUpdate.plusMillis(leaderIntervalMs)) }
            // Elect the leader based on the query result
            .map { case ((currentLeader, _), nextTs) =>
              // Example: last_ts 10:00:00 with interval 60000 gives nextTs 10:01:00; if another id
              // holds the row, the caller stays Follower until then.
              if (currentLeader == leaderId) ElectionResult.Leader(nextTs)
              else ElectionResult.Follower(currentLeader, nextTs)
            }
        )
    }
  }

  /**
   * Only rows whose leader_id matches are removed, so a call from a non-leader deletes nothing.
   */
  override def deleteLeader(leaderId: LeaderId): UIO[Unit] = run {
    sql"""
    DELETE FROM cdk_governance_metadata.leaders WHERE cdk_governance_metadata.leaders.leader_id = $leaderId
  """.update.run
  }.unit
}

object PostgresLeaderElectionRepository {
  val layer: RLayer[GovernanceMetadataDataSource, LeaderElectionRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresLeaderElectionRepository(_))
}
