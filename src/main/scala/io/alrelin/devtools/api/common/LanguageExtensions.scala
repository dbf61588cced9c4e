package io.alrelin.devtools.api.common

import zio.ZIO

import scala.annotation.targetName

object LanguageExtensions {

  /** Maps every element of the list an effect yields. */
  def mapC[R, E, A, B](effect: ZIO[R, E, List[A]])(f: A => B): ZIO[R, E, List[B]] = effect.map(_.map(f))

  extension [R, E, A](effect: ZIO[R, E, List[A]])
    @targetName("mapCOnEffect") def mapC[B](f: A => B): ZIO[R, E, List[B]] = effect.map(_.map(f))
}
