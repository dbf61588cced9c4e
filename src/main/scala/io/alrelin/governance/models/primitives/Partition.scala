package io.alrelin.governance.models.primitives

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** A partition number; Kafka's Int partition numbers convert to it. */
object Partition extends Subtype[Int] with ExtendedSub[Int] {
  given Conversion[Int, Partition] = wrap(_)
}
type Partition = Partition.Type
