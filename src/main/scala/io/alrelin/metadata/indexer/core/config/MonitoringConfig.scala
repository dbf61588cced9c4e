/*
 * Immutable monitoring settings: on/off flag, zio Duration interval, cluster parallelism and error
 * bound.
 */
package io.alrelin.metadata.indexer.core.config

import zio.Duration

final case class MonitoringConfig(enabled: Boolean, interval: Duration, clustersParallelism: Int, errBound: Double)
