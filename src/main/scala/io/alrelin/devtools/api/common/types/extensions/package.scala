package io.alrelin.devtools.api.common.types

import doobie.Meta
import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import zio.prelude.Newtype

package object extensions {

  /**
   * Mixed into a zio-prelude Subtype or Newtype: `.value` unwraps it, and the doobie and circe codecs of
   * the base type carry over to it.
   */
  trait ExtendedSub[A] { self: Newtype[A] =>
    def unsafe(value: A): Type = wrap(value)

    extension (t: Type) def value: A = unwrap(t)

    given meta(using m: Meta[A]): Meta[Type]                = m.imap(wrap)(unwrap)
    given encoder(using e: Encoder[A]): Encoder[Type]       = e.contramap(unwrap)
    given decoder(using d: Decoder[A]): Decoder[Type]       = d.map(wrap)
    given keyEncoder(using e: KeyEncoder[A]): KeyEncoder[Type] = e.contramap(unwrap)
    given keyDecoder(using d: KeyDecoder[A]): KeyDecoder[Type] = d.map(wrap)
  }
}
