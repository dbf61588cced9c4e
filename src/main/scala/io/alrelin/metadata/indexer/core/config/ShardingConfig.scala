/*
 * Sharding mode: Standalone with no settings, or EtcdSharding with endpoints and lease seconds.
 */
package io.alrelin.metadata.indexer.core.config

/**
 * Sealed, so the compiler checks that matches cover both cases.
 */
sealed trait ShardingConfig {}
object ShardingConfig {
  object Standalone                                                               extends ShardingConfig
  final case class EtcdSharding(endpoints: List[String], leaseSlotInSeconds: Int) extends ShardingConfig
}
