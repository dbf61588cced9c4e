/*
 * Defines the closed set of consumer group states and the doobie mapping that stores each state as
 * text. Reading text that is not one of these names fails to decode.
 */
package io.alrelin.devtools.api.core.model

import doobie.Meta
import enumeratum.{Enum, EnumEntry}

/**
 * A consumer group's state, named as Kafka names it (the stored text is Kafka's state name).
 */
sealed trait ConsumerGroupState extends EnumEntry

object ConsumerGroupState extends Enum[ConsumerGroupState] {
  case object Unknown             extends ConsumerGroupState
  case object PreparingRebalance  extends ConsumerGroupState
  case object CompletingRebalance extends ConsumerGroupState
  case object Stable              extends ConsumerGroupState
  case object Dead                extends ConsumerGroupState
  case object Empty               extends ConsumerGroupState
  case object Assigning           extends ConsumerGroupState
  case object Reconciling         extends ConsumerGroupState
  case object NotReady            extends ConsumerGroupState

  /**
   * findValues collects the nine case objects in declaration order, and withNameOption matches
   * only these names, case-sensitively.
   */
  override val values: IndexedSeq[ConsumerGroupState] = findValues

  implicit val doobieMeta: Meta[ConsumerGroupState] =
    // Text outside the values becomes a Left such as "Unknown ConsumerGroupState Foo", which
    // doobie raises as a decoding failure; writing stores entryName.
    Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown ConsumerGroupState $s"))(_.entryName)
}
