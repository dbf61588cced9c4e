/*
 * Keeps one LookupTable per topic partition in a mutable, key-ordered map, creating each table
 * lazily from a shared config and removing tables for evicted partitions.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.Domain.TopicPartition
import io.alrelin.metadata.lag.LookupTable.MemoryTableConfig
import zio.ZIO

import scala.collection.mutable

class TopicPartitionTable(
    tableConfig: MemoryTableConfig,
    tables: mutable.TreeMap[TopicPartition, LookupTable]
) {

  def apply(tp: TopicPartition): LookupTable =
    // The first lookup for a partition creates and stores a new table; later lookups return that
    // same instance.
    tables.getOrElseUpdate(tp, LookupTable(tableConfig))

  def clear(evictedTps: List[TopicPartition]): Unit =
    // Partitions that have no table are skipped without error.
    evictedTps.foreach { tp =>
      tables.remove(tp)
    }
}

object TopicPartitionTable {
  final case class PartitionKey(partition: TopicPartition)

  def inMemoryZIO(tables: Map[TopicPartition, LookupTable] = Map.empty): ZIO[MemoryTableConfig, Nothing, TopicPartitionTable] = {
    ZIO.service[MemoryTableConfig].map(config => make(config, tables))
  }

  def make(config: MemoryTableConfig, tables: Map[TopicPartition, LookupTable] = Map.empty): TopicPartitionTable = {
    new TopicPartitionTable(
      config,
      mutable.TreeMap.from(tables)
    )
  }
}
