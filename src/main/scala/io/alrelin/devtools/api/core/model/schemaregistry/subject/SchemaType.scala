/*
 * Lists the three schema formats a registry subject can hold, and maps each to and from its stored
 * name through doobie.
 */
package io.alrelin.devtools.api.core.model.schemaregistry.subject

import doobie.Meta
import enumeratum.{Enum, EnumEntry}

sealed trait SchemaType extends EnumEntry

object SchemaType extends Enum[SchemaType] {
  case object AVRO     extends SchemaType
  case object JSON     extends SchemaType
  case object PROTOBUF extends SchemaType

  override val values: IndexedSeq[SchemaType] = findValues

  implicit val doobieMeta: Meta[SchemaType] =
    // Text that matches no name, such as lowercase "avro", fails to decode.
    Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown SchemaType $s"))(_.entryName)
}
