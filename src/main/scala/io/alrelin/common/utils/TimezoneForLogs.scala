package io.alrelin.common.utils

import zio.{UIO, ZIO}

import java.time.ZoneId

object TimezoneForLogs {
  /** The zone in which times are written to the logs: the system's. */
  val zoneId: UIO[ZoneId] = ZIO.succeed(ZoneId.systemDefault())
}
