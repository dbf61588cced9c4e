/*
 * Immutable scheduler settings: an on/off flag and a zio Duration interval.
 */
package io.alrelin.metadata.indexer.core.config

import zio.Duration

final case class SchedulerConfig(enabled: Boolean, interval: Duration)
