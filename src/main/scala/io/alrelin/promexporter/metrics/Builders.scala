/*
 * Builds Prometheus gauges and counters with the given label names, registers each in the supplied
 * registry and returns it.
 */
package io.alrelin.promexporter.metrics

import io.alrelin.metrics.MetricName
import io.prometheus.client.{CollectorRegistry, Counter, Gauge}

object Builders:
  /**
   * Without a description the help text defaults to a generic one naming the metric.
   */
  def gauge(name: MetricName, registry: CollectorRegistry, description: Option[String], labelsNames: String*): Gauge =
    Gauge
      .build()
      .name(name)
      .help(description.getOrElse(s"Gauge for $name metric"))
      .labelNames(labelsNames: _*)
      .register(registry)

  def counter(name: MetricName, registry: CollectorRegistry, description: Option[String], labelsNames: String*): Counter =
    Counter
      .build()
      .name(name)
      .help(description.getOrElse(s"Counter for $name metric"))
      .labelNames(labelsNames: _*)
      .register(registry)
