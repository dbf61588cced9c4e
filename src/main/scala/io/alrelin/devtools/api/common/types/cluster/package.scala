/*
 * Subtypes naming Kafka topics, partition and replication counts, topic config entries, consumer
 * groups and nodes. Wrapping does no range or format check, so a negative count is accepted.
 * ExtendedSub supplies each one's doobie and circe codecs.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object cluster {
  object TopicName extends Subtype[String] with ExtendedSub[String]
  type TopicName = TopicName.Type

  object PartitionsCount extends Subtype[Int] with ExtendedSub[Int]
  type PartitionsCount = PartitionsCount.Type

  object ReplicationFactor extends Subtype[Int] with ExtendedSub[Int]
  type ReplicationFactor = ReplicationFactor.Type

  object TopicConfigKey extends Subtype[String] with ExtendedSub[String]
  type TopicConfigKey = TopicConfigKey.Type

  object TopicConfigValue extends Subtype[String] with ExtendedSub[String]
  type TopicConfigValue = TopicConfigValue.Type

  object ConsumerGroupName extends Subtype[String] with ExtendedSub[String]
  type ConsumerGroupName = ConsumerGroupName.Type

  /**
   * ZioAdminClientCentraliser.apiVersion compares this value with broker ids.
   */
  object NodeId extends Subtype[Int] with ExtendedSub[Int]
  type NodeId = NodeId.Type
}
