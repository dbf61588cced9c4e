/*
 * Immutable summary of one consumer group: its state, member count, optional lag figures and topic
 * names.
 */
package io.alrelin.metadata.db.models

import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.ConsumerGroupState

import scala.collection.immutable.TreeSet

/**
 * TreeSet keeps topic names sorted and without duplicates.
 */
final case class ConsumerGroupInfo(
  name: ConsumerGroupName,
  state: ConsumerGroupState,
  totalLag: Option[Long],
  members: Int,
  topics: TreeSet[TopicName],
  maxLagTime: Option[Long]
)
