/*
 * Subtypes for a tag's UUID id and its string name; ExtendedSub supplies their codecs.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.util.UUID

package object tag {
  object TagId extends Subtype[UUID] with ExtendedSub[UUID]
  type TagId = TagId.Type

  object TagName extends Subtype[String] with ExtendedSub[String]
  type TagName = TagName.Type
}
