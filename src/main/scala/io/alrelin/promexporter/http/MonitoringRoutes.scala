/*
 * Serves the stored Prometheus metrics text as a plain-text body, reading it from the repository
 * in the ZIO environment.
 */
package io.alrelin.promexporter.http

import io.alrelin.metadata.db.repository.PrometheusMetricRepository
import sttp.tapir.ztapir.*
import zio.ZIO

object MonitoringRoutes:

  import MonitoringApiDefinitions.*

  type Env = PrometheusMetricRepository

  private val monitoringMetricsLogic: ZServerEndpoint[Env, Any] =
    monitoringEndpoint
      .out(plainBody[String])
      .zServerLogic(_ => ZIO.serviceWithZIO[PrometheusMetricRepository](_.get.map(_.getOrElse(""))))

  /**
   * widen lets servers whose environment includes the repository combine these endpoints.
   */
  def endpoints[E <: Env]: List[ZServerEndpoint[E, Any]] = List(
    monitoringMetricsLogic.widen
  )
