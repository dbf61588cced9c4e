/*
 * Keeps the latest Prometheus text-format snapshot of a CollectorRegistry so it can be read back
 * later without collecting again. update renders the registry through
 * PrometheusReport.fromRegistry and stores the text in a Ref that get reads, so get yields None
 * until the first update. Each construction of the inMemory layer gets its own Ref.
 */
package io.alrelin.metadata.db.repository

import doobie.Meta
import io.prometheus.client.CollectorRegistry
import io.prometheus.client.exporter.common.TextFormat
import zio.*

import java.io.StringWriter

trait PrometheusMetricRepository {
  def update(registry: CollectorRegistry): UIO[Unit]
  def get: UIO[Option[PrometheusMetricRepository.PrometheusReport]]
}

object PrometheusMetricRepository {
  /**
   * Opaque subtype of String: outside this object it can be used as a String, but only apply or
   * fromRegistry produce one.
   */
  opaque type PrometheusReport <: String = String

  object PrometheusReport {
    /**
     * Any exception while collecting or writing samples becomes a defect through orDie, so the
     * returned effect has no error channel.
     */
    def fromRegistry(registry: CollectorRegistry): UIO[PrometheusReport] = {
      ZIO
        .attempt {
          val output = new StringWriter()
          TextFormat.write004(output, registry.metricFamilySamples())
          output.close()
          PrometheusReport.apply(output.toString)
        }
        .orDie
    }

    def apply(value: String): PrometheusReport         = value
    given Meta[PrometheusMetricRepository.PrometheusReport] = Meta.StringMeta
  }

  def inMemory: ULayer[PrometheusMetricRepository] = ZLayer(
    for {
      ref <- Ref.make[Option[PrometheusReport]](None)
    } yield new PrometheusMetricRepository {
      override def update(registry: CollectorRegistry): UIO[Unit] = for {
        content <- PrometheusReport.fromRegistry(registry)
        _       <- ref.set(Some(content))
      } yield ()

      override def get: UIO[Option[PrometheusReport]] = ref.get
    }
  )
}
