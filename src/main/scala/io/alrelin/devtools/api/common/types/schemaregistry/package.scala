/*
 * String subtype for a schema registry subject name, with ExtendedSub codecs.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object schemaregistry {
  object SubjectName extends Subtype[String] with ExtendedSub[String]
  type SubjectName = SubjectName.Type
}
