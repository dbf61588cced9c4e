/*
 * Serves the monitoring endpoints through zio-http against an in-memory metric repository. It
 * checks that GET /monitoring/metrics returns an empty body until a registry is stored, then that
 * registry's text.
 */
package io.alrelin.promexporter

import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import io.alrelin.promexporter.http.MonitoringRoutes
import io.prometheus.client.{CollectorRegistry, Gauge}
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.{Request, URL}
import zio.test.*
import zio.test.junit.ZTestJUnitRunner

@RunWith(classOf[ZTestJUnitRunner])
class MonitoringRoutesSpec extends ZIOSpecDefault {
  private val routes = ZioHttpInterpreter().toHttp(MonitoringRoutes.endpoints[PrometheusMetricRepository])
  /**
   * An effect value, so each time it is sequenced it sends a new request; before and after are
   * separate calls.
   */
  private val get    = ZIO.scoped(routes.runZIO(Request.get(URL.root / "monitoring" / "metrics"))).flatMap(_.body.asString)

  def spec = suite("GET /monitoring/metrics")(
    test("returns an empty body before any report, then the stored report") {
      // A private registry with one gauge set to 3; the stored report is expected to contain it as
      // some_gauge 3.0.
      val registry = new CollectorRegistry()
      Gauge.build().name("some_gauge").help("help").register(registry).set(3)
      for {
        before <- get
        _      <- ZIO.serviceWithZIO[PrometheusMetricRepository](_.update(registry))
        after  <- get
      } yield assertTrue(before.isEmpty, after.contains("some_gauge 3.0"))
    }
  ).provide(PrometheusMetricRepository.inMemory)
}
