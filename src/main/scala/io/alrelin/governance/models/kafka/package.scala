/*
 * Defines separate compile-time types over Int, String and Double for Kafka broker, partition,
 * log-directory and topic-health values, using zio-prelude Subtype so each wrapped value still
 * passes wherever its base type is expected, while a plain base value must be wrapped before it
 * fits one of these types.
 */
package io.alrelin.governance.models

import io.alrelin.devtools.api.common.types.extensions._
import zio.prelude._
package object kafka {
  object BrokerId extends Subtype[Int] with ExtendedSub[Int]
  /**
   * Every pair follows one pattern: the object builds values, for example BrokerId(3), and the
   * alias names the resulting type.
   */
  type BrokerId = BrokerId.Type
  
  object BrokerHost extends Subtype[String] with ExtendedSub[String]
  type BrokerHost = BrokerHost.Type

  /**
   * PartitionId wraps String rather than Int, so a numeric partition number has to be turned into
   * a String before wrapping.
   */
  object PartitionId extends Subtype[String] with ExtendedSub[String]
  type PartitionId = PartitionId.Type

  object LogDir extends Subtype[String] with ExtendedSub[String]
  type LogDir = LogDir.Type

  object TopicMinISR extends Subtype[Int] with ExtendedSub[Int]
  type TopicMinISR = TopicMinISR.Type

  object PartitionsCount extends Subtype[Int] with ExtendedSub[Int]
  type PartitionsCount = PartitionsCount.Type

  object BrokersCount extends Subtype[Int] with ExtendedSub[Int]
  type BrokersCount = BrokersCount.Type

  object UncleanLeaderElectionCount extends Subtype[Int] with ExtendedSub[Int]
  type UncleanLeaderElectionCount = UncleanLeaderElectionCount.Type

  object OfflinePartitionsCount extends Subtype[Int] with ExtendedSub[Int]
  type OfflinePartitionsCount = OfflinePartitionsCount.Type

  object IsURP extends Subtype[Double] with ExtendedSub[Double]
  type IsURP = IsURP.Type

  object IsUnderMinISR extends Subtype[Double] with ExtendedSub[Double]
  type IsUnderMinISR = IsUnderMinISR.Type

  object LogSize extends Subtype[Double] with ExtendedSub[Double]
  type LogSize = LogSize.Type

}
