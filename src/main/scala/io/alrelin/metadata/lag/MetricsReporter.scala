/*
 * Declares a reporter for metric values and removals, with a live layer backed by Prometheus and
 * an in-memory variant that records calls for later inspection.
 */
package io.alrelin.metadata.lag

import io.alrelin.metadata.lag.Metrics.{MetricValue, RemoveMetric}
import zio.{Ref, UIO, ZLayer}

trait MetricsReporter {
  def report(m: MetricValue): UIO[Unit]
  def remove(m: RemoveMetric): UIO[Unit]
}

object MetricsReporter {
  trait InMemoryReporter extends MetricsReporter {
    def getMetricValues: UIO[List[MetricValue]]
    def getRemovedMetric: UIO[List[RemoveMetric]]
  }

  def live: ZLayer[Any, Nothing, MetricsReporter] = PrometheusMetricsReporter.layer

  /**
   * Both lists share one Ref and new entries are prepended; the getters reverse them so results
   * come back in call order.
   */
  val inMemory: UIO[InMemoryReporter] = Ref.make((List.empty[MetricValue], List.empty[RemoveMetric])).map { ref =>
    new InMemoryReporter {
      override def report(m: MetricValue): UIO[Unit] = ref.update(t => (m :: t._1, t._2))

      override def remove(m: RemoveMetric): UIO[Unit] = ref.update(t => (t._1, m :: t._2))

      override def getMetricValues: UIO[List[MetricValue]] = ref.get.map(_._1.reverse)

      override def getRemovedMetric: UIO[List[RemoveMetric]] = ref.get.map(_._2.reverse)
    }
  }
}
