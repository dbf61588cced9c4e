/*
 * Publishes lag metric values as Prometheus gauges. make registers one gauge per metric definition
 * in the given registry and keys them by definition; report sets the gauge child for a label set,
 * and remove deletes that child.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.Metrics.{MetricValue, Metrics, RemoveMetric, definitions}
import io.alrelin.promexporter.metrics.KafkaMetrics
import io.prometheus.client.{CollectorRegistry, Gauge}
import zio.{UIO, ZIO, ZLayer}

class PrometheusMetricsReporter(metrics: Metrics) extends MetricsReporter {

  override def report(m: MetricValue): UIO[Unit] = {
    // An unregistered definition throws here, while report is being called, not as a failure
    // inside the returned effect.
    val metric = metrics.getOrElse(
      m.definition,
      throw new IllegalArgumentException(s"No metric with definition ${m.definition.name} registered")
    )
    ZIO.succeed(metric.labels(m.labels: _*).set(m.value))
  }

  override def remove(m: RemoveMetric): UIO[Unit] = {
    // Definitions without a registered gauge are ignored.
    ZIO.succeed(metrics.get(m.definition).map(_.remove(m.labels: _*))).unit
  }
}

object PrometheusMetricsReporter {
  final case class LagExporterRegistry(registry: CollectorRegistry)

  def make(registry: LagExporterRegistry): UIO[MetricsReporter] =
    ZIO
      .succeed {
        definitions.map { d =>
          d -> Gauge
            .build()
            .name(d.name)
            .help(d.help)
            .labelNames(d.labels: _*)
            .register(registry.registry)
        }.toMap
      }
      .map(new PrometheusMetricsReporter(_))

  val layer = ZLayer(make(LagExporterRegistry(KafkaMetrics.kafkaMetricsRegistry)))
}
