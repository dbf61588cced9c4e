/*
 * Declares the tapir endpoint at path monitoring/metrics, tagged monitoring, answering with status
 * 200.
 */
package io.alrelin.promexporter.http

import sttp.model.StatusCode
import sttp.tapir.*

object MonitoringApiDefinitions:
  val monitoringBaseEndpoint = endpoint
    .in("monitoring")
    .in("metrics")
    .tag("monitoring")

  val monitoringEndpoint = monitoringBaseEndpoint
    .out(statusCode(StatusCode.Ok))
