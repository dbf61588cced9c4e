package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.circe.{KeyDecoder, KeyEncoder}

/** Codecs of label maps: keys are read back only when they are valid label keys. */
object CommonTapirSchemaAndCirceCodec {
  given KeyDecoder[LabelKey]            = KeyDecoder.instance(LabelKey.extractLabelKey(_).toOption)
  given KeyEncoder[UserDefinedLabelKey] = KeyEncoder.encodeKeyString.contramap(identity)
}
