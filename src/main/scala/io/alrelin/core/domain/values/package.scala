/*
 * String subtypes for e-mail addresses and resource names. Wrapping checks no format, and
 * ExtendedSub supplies their codecs.
 */
package io.alrelin.core.domain

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object values {
  object Email extends Subtype[String] with ExtendedSub[String]
  type Email = Email.Type

  object ResourceName extends Subtype[String] with ExtendedSub[String]
  type ResourceName = ResourceName.Type
}
