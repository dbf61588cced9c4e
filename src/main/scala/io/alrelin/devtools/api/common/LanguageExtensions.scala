package io.alrelin.devtools.api.common

import zio.ZIO

object LanguageExtensions {

  /** Maps every element of the list an effect yields. */
  def mapC[R, E, A, B](effect: ZIO[R, E, List[A]])(f: A => B): ZIO[R, E, List[B]] = effect.map(_.map(f))

  implicit class MapCOps[R, E, A](effect: ZIO[R, E, List[A]]) {
    def mapC[B](f: A => B): ZIO[R, E, List[B]] = LanguageExtensions.mapC(effect)(f)
  }
}
