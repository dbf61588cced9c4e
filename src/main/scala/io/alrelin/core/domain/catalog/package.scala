package io.alrelin.core.domain

import io.circe.KeyEncoder
import zio.prelude.Subtype

package object catalog {

  object LabelKey extends Subtype[String] {
    def extractLabelKey(key: String): Either[String, LabelKey] =
      Either.cond(key.trim.nonEmpty, wrap(key), s"Invalid label key '$key'")

    given KeyEncoder[LabelKey] = KeyEncoder.encodeKeyString.contramap(unwrap)
  }
  type LabelKey = LabelKey.Type

  /** A label key set by users, as opposed to the console's own labels. */
  object UserDefinedLabelKey extends Subtype[LabelKey]
  type UserDefinedLabelKey = UserDefinedLabelKey.Type

  /** Labels the console itself puts on resources. */
  enum AlrelinLabel(val label: LabelKey) {
    case Application         extends AlrelinLabel(LabelKey("alrelin.io/application"))
    case ApplicationInstance extends AlrelinLabel(LabelKey("alrelin.io/application-instance"))
  }
}
