/*
 * Records one cluster's topic, partition and group counts, plus Long totals of end and committed
 * offsets.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values._

case class IndexedKafkaClusterStats(
  clusterId: ClusterId,
  topics: Int,
  partitions: Int,
  endOffsetsTotal: Long,
  groups: Int,
  committedOffsetsTotal: Long,
  consumerGroupsTopicsConsumedTotal: Int
)
