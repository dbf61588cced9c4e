/*
 * String subtype for a Kafka Connect connector's name, with ExtendedSub codecs.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object kafkaconnect {
  object ConnectorName extends Subtype[String] with ExtendedSub[String]
  type ConnectorName = ConnectorName.Type
}
