/*
 * Int subtype for controllerCount's result, with codecs carried over by ExtendedSub.
 */
package io.alrelin.common.model.kafka

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object ControllerCount extends Subtype[Int] with ExtendedSub[Int]
type ControllerCount = ControllerCount.Type
