/*
 * A String subtype naming a metric, with the shared ExtendedSub helpers.
 */
package io.alrelin.metrics

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object MetricName extends Subtype[String] with ExtendedSub[String]
type MetricName = MetricName.Type
