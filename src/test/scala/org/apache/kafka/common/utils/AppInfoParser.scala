// Test-only bridge: connect-file 4.3.1 (the newest one served) calls AppInfoParser.getVersion in this package,
// which kafka-clients 4.4.0 moved to `internals`.
package org.apache.kafka.common.utils

object AppInfoParser {
  def getVersion(): String = internals.AppInfoParser.getVersion()
}
