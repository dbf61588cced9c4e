/*
 * Computes consumer lag for one cluster on each call. run reads the time, the groups' committed
 * offsets and their partitions' earliest and latest offsets through a KafkaContract. It feeds each
 * latest offset into that partition's lookup table and reports offset lag for every committed
 * group partition. Time lag is reported only where the table can answer. It then reports per-group
 * maxima, compares the new snapshot with the previous one to remove gauges and clear table points
 * for what vanished, and returns the snapshot for the next call. KafkaContract.live backs all this
 * with an admin client and a consumer.
 */
package io.alrelin.metadata.lag

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import io.alrelin.metadata.lag.Domain.*
import io.alrelin.metadata.lag.LookupTable.{LookupResult, Point}
import io.alrelin.metadata.lag.Metrics.*
import zio.*
import zio.kafka.consumer.Consumer

import java.util.concurrent.TimeUnit

/** Exports the consumer groups' offset lag and time lag of one cluster. */
object LagExporter {

  /** What the exporter needs from Kafka, and where a computed time lag goes. */
  trait KafkaContract {
    def groups: Task[List[String]]
    /**
     * Each key is a group partition. Its value is the committed offset stamped with now, or None
     * when the group has no commit for that partition.
     */
    def groupOffsets(groups: List[String], now: Long): Task[GroupOffsets]
    def earliestOffsets(partitions: Set[TopicPartition], now: Long): Task[PartitionOffsets]
    def latestOffsets(partitions: Set[TopicPartition], now: Long): Task[PartitionOffsets]
    def onLagTime(partition: GroupTopicPartition, clusterId: ClusterId, lagInMs: Long): UIO[Unit]
  }

  object KafkaContract {
    def live(
        admin: ZioAdminClientCentraliser,
        consumer: Consumer,
        lagTime: (GroupTopicPartition, ClusterId, Long) => UIO[Unit]
    ): KafkaContract = new KafkaContract {
      override def groups: Task[List[String]] = admin.listConsumerGroups().map(_.map(_.groupId))

      override def groupOffsets(groups: List[String], now: Long): Task[GroupOffsets] =
        (admin.describeConsumerGroups(groups) <&> admin.listConsumerGroupOffsets(groups.toSet)).map { (descriptions, committed) =>
          groups.flatMap { group =>
            // Maps each assigned partition to its member; if two members list the same partition,
            // toMap keeps the later one.
            val members = descriptions.get(group).toList.flatMap(_.members).flatMap(m => m.assignment.map(_ -> m)).toMap
            val offsets = committed.getOrElse(group, Map.empty)
            (members.keySet ++ offsets.keySet).map { tp =>
              val member = members.get(tp)
              GroupTopicPartition(
                group,
                member.fold("")(_.clientId),
                member.fold("")(_.consumerId),
                member.fold("")(_.host),
                tp.name,
                tp.partition
              ) -> offsets.get(tp).map(committed => Point(committed.offset, now))
            }
          }.toMap
        }

      private def offsets(partitions: Set[TopicPartition], now: Long)(
          get: Set[org.apache.kafka.common.TopicPartition] => Task[Map[org.apache.kafka.common.TopicPartition, Long]]
      ) =
        // Converts to Kafka's TopicPartition for the consumer call and back again, stamping every
        // returned offset with the same now.
        get(partitions.map(_.asKafka)).map(_.map((tp, offset) => TopicPartition(tp.topic, tp.partition) -> Point(offset, now)))

      override def earliestOffsets(partitions: Set[TopicPartition], now: Long): Task[PartitionOffsets] =
        offsets(partitions, now)(consumer.beginningOffsets(_))

      override def latestOffsets(partitions: Set[TopicPartition], now: Long): Task[PartitionOffsets] =
        offsets(partitions, now)(consumer.endOffsets(_))

      override def onLagTime(partition: GroupTopicPartition, clusterId: ClusterId, lagInMs: Long): UIO[Unit] =
        lagTime(partition, clusterId, lagInMs)
    }
  }

  /**
   * Reads the groups' committed offsets and their partitions' offsets, adds the latest offsets to the lookup tables,
   * reports each group partition's offset lag and time lag, removes the gauges of what is gone since `previous`, and
   * returns the new snapshot.
   */
  def run[R](
      reporter: MetricsReporter,
      kafka: KafkaContract,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      tables: TopicPartitionTable,
      previous: Option[OffsetsSnapshot]
  ): ZIO[R, Throwable, OffsetsSnapshot] = {
    // Cluster id then slug start every label list, matching the label name order declared in
    // Metrics.
    val cluster = List(clusterId.toString, clusterSlug)
    def tpLabels(tp: TopicPartition)         = cluster ++ List(tp.topic, tp.partition.toString)
    def gtpLabels(gtp: GroupTopicPartition)  = cluster ++ List(gtp.id, gtp.topic, gtp.partition.toString, gtp.host, gtp.consumerId, gtp.clientId)

    for {
      now          <- Clock.currentTime(TimeUnit.MILLISECONDS)
      groups       <- kafka.groups
      groupOffsets <- kafka.groupOffsets(groups, now)
      // Only partitions that some group touches get their earliest and latest offsets fetched.
      partitions    = groupOffsets.keySet.map(_.tp)
      earliest     <- kafka.earliestOffsets(partitions, now)
      latest       <- kafka.latestOffsets(partitions, now)
      // Latest points go into the tables before any lookup below, so each lookup already sees the
      // point taken at this same now.
      _ <- ZIO.foreachDiscard(latest) { (tp, point) =>
             tables(tp).addPoint(point) *>
               reporter.report(MetricValue(LatestOffset, tpLabels(tp), point.offset.toDouble)) *>
               ZIO.foreachDiscard(earliest.get(tp))(e => reporter.report(MetricValue(EarliestOffset, tpLabels(tp), e.offset.toDouble)))
           }
      // Only partitions with a committed offset get a lag; group partitions without one report
      // nothing.
      lags <- ZIO.foreach(groupOffsets.toList.collect { case (gtp, Some(committed)) => gtp -> committed }) { (gtp, committed) =>
                // Lag is latest minus committed, floored at 0. Latest 120 with committed 100 gives
                // 20, committed 130 gives 0, and no latest offset gives 0.
                val offsetLag = latest.get(gtp.tp).fold(0L)(last => Math.max(last.offset - committed.offset, 0L))
                // A zero-lag answer gives 0 ms. A finite predicted time t gives now − t floored at
                // 0, so now 10000 with t 7500 gives 2500 ms. Any other answer becomes NaN.
                tables(gtp.tp).lookup(committed.offset).map {
                  case LookupResult.LagIsZero                                 => Some(0L)
                  // points all at one offset predict no time
                  case LookupResult.Prediction(time) if !time.isInfinite && !time.isNaN => Some(Math.max(now - time.toLong, 0L))
                  case _                                                       => None
                }.map(timeLag => GroupPartitionLag(gtp, offsetLag.toDouble, timeLag.fold(Double.NaN)(_.toDouble)))
              }
      _ <- ZIO.foreachDiscard(lags) { lag =>
             reporter.report(MetricValue(GroupOffsetLag, gtpLabels(lag.gtp), lag.offsetLag)) *>
               ZIO.unless(lag.timeLag.isNaN)(
                 reporter.report(MetricValue(GroupTimeLag, gtpLabels(lag.gtp), lag.timeLag / 1000)) *>
                   kafka.onLagTime(lag.gtp, clusterId, lag.timeLag.toLong)
               )
           }
      // Each group key has at least one lag, so max has a value. The time maximum ignores NaN and
      // is not reported when every time lag is NaN.
      _ <- ZIO.foreachDiscard(lags.groupBy(_.gtp.id)) { (group, groupLags) =>
             reporter.report(MetricValue(GroupMaxLag, cluster :+ group, groupLags.map(_.offsetLag).max)) *>
               ZIO.foreachDiscard(groupLags.map(_.timeLag).filterNot(_.isNaN).maxOption)(max =>
                 reporter.report(MetricValue(GroupMaxLagTime, cluster :+ group, max / 1000))
               )
           }
      snapshot = OffsetsSnapshot(now, groups, earliest, latest, groupOffsets)
      // With no previous snapshot nothing is removed. Otherwise, for the partitions, groups and
      // group partitions that diff reports as evicted, the matching gauges are removed and the
      // partitions' table points cleared.
      _ <- ZIO.foreachDiscard(previous.map(_.diff(snapshot))) { evicted =>
             ZIO.foreachDiscard(evicted.tps)(tp => ZIO.foreachDiscard(List(LatestOffset, EarliestOffset))(d => reporter.remove(RemoveMetric(d, tpLabels(tp))))) *>
               ZIO.foreachDiscard(evicted.groups)(g => ZIO.foreachDiscard(List(GroupMaxLag, GroupMaxLagTime))(d => reporter.remove(RemoveMetric(d, cluster :+ g)))) *>
               ZIO.foreachDiscard(evicted.gtps)(gtp => ZIO.foreachDiscard(List(GroupOffsetLag, GroupTimeLag))(d => reporter.remove(RemoveMetric(d, gtpLabels(gtp))))) *>
               ZIO.succeed(tables.clear(evicted.tps))
           }
    } yield snapshot
  }
}
